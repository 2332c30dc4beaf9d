/*
 * A stateless singleton; the private constructor leaves INSTANCE as the only instance.
 */
package kd.isc.iscb.platform.core.connector.self;

/**
 * 查询提示：按主实体ID去重。按分录字段过滤时，同一单据会因多条分录出现多次。
 */
public final class DistinctChecker {

	public static final DistinctChecker INSTANCE = new DistinctChecker();

	private DistinctChecker() {
	}
}
