package kd.isc.iscb.util.misc;

public class Quin<A, B, C, D, E> extends Quad<A, B, C, D> {

	private final E e;

	public Quin(A a, B b, C c, D d, E e) {
		super(a, b, c, d);
		this.e = e;
	}

	public E getE() {
		return e;
	}
}
