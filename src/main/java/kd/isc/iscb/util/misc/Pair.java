/*
 * An immutable pair of two values, compared and hashed by both values.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * Two values; getKey/getValue are the same as getA/getB.
 */
public class Pair<A, B> {

	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public A getKey() {
		return a;
	}

	public B getValue() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		// The classes must match exactly, so a Pair never equals a Triple with the same first two
		// values; the subclasses' casts rely on this check.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(a, p.a) && Objects.equals(b, p.b);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b);
	}
}
