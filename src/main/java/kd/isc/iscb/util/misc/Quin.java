/*
 * A Quad with a fifth value e, compared and hashed like its parents, plus e.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

public class Quin<A, B, C, D, E> extends Quad<A, B, C, D> {

	private final E e;

	public Quin(A a, B b, C c, D d, E e) {
		super(a, b, c, d);
		this.e = e;
	}

	public E getE() {
		return e;
	}

	@Override
	public boolean equals(Object o) {
		// The cast is reached only after Pair's exact-class check has passed.
		return super.equals(o) && Objects.equals(e, ((Quin<?, ?, ?, ?, ?>) o).e);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(e);
	}
}
