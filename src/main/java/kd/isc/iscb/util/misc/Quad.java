/*
 * A Triple with a fourth value d; equals and hashCode first use Triple's and Pair's checks and
 * then add d.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

public class Quad<A, B, C, D> extends Triple<A, B, C> {

	private final D d;

	public Quad(A a, B b, C c, D d) {
		super(a, b, c);
		this.d = d;
	}

	public D getD() {
		return d;
	}

	@Override
	public boolean equals(Object o) {
		// super.equals has already checked the exact class, so this cast cannot fail.
		return super.equals(o) && Objects.equals(d, ((Quad<?, ?, ?, ?>) o).d);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(d);
	}
}
