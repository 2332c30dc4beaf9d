package kd.isc.iscb.util.misc;

public class Quad<A, B, C, D> extends Triple<A, B, C> {

	private final D d;

	public Quad(A a, B b, C c, D d) {
		super(a, b, c);
		this.d = d;
	}

	public D getD() {
		return d;
	}
}
