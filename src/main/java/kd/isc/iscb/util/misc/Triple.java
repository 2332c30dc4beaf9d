/*
 * A Pair with a third value c; equals and hashCode extend Pair's by c.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

public class Triple<A, B, C> extends Pair<A, B> {

	private final C c;

	public Triple(A a, B b, C c) {
		super(a, b);
		this.c = c;
	}

	public C getC() {
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(c, ((Triple<?, ?, ?>) o).c);
	}

	@Override
	public int hashCode() {
		// Mixes c in with the multiplier 31, as Quad and Quin do for their own fields.
		return super.hashCode() * 31 + Objects.hashCode(c);
	}
}
