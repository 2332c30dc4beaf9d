/*
 * Immutable pair of a lower and an upper bound of one type. Nothing here checks their order or
 * rejects null bounds.
 */
package kd.isc.iscb.util.script.data;

/**
 * 取值范围 [下界, 上界]，用作过滤条件的值。
 */
public class ValueRange<T> {

	private final T lBound;
	private final T uBound;

	public ValueRange(T lBound, T uBound) {
		this.lBound = lBound;
		this.uBound = uBound;
	}

	public T getLBound() {
		return lBound;
	}

	public T getUBound() {
		return uBound;
	}
}
