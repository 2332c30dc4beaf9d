/*
 * Shift helpers: firstIdAt(5) is 5120, and timeOf returns 5 for every id from 5120 to 6143.
 */
package kd.isc.iscb.platform.core.fn.ext;

/**
 * 平台 id 与其生成时间：id 的低 10 位为同一毫秒内的序号，其上为生成时的毫秒数。
 */
class IdTime {
	private static final int SEQUENCE_BITS = 10;

	static long timeOf(long id) {
		return id >>> SEQUENCE_BITS;
	}

	static long firstIdAt(long millis) {
		return millis << SEQUENCE_BITS;
	}
}
