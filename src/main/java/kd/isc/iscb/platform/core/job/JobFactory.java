package kd.isc.iscb.platform.core.job;

/**
 * Implementations create and restore jobs of one type. getType is the registry key.
 */
public interface JobFactory {
	
	/**
	 * Null by default, meaning no owner entity.
	 */
	default String getOwnerEntity() {
		return null;
	}

	/**
	 * 工厂类标识号
	 * 
	 * @return 工厂类标识号
	 */
	String getType();

	/**
	 * 还原Job实例
	 * 
	 * @param type
	 *            作业类型
	 * @param param
	 *            作业参数
	 * @return Job作业实例
	 */
	Job restore(String type, String param);

	/**
	 * 作业被取消时回调接口
	 *
	 * @param jobOwnerId 作业所属单据的标识
	 */
	default void cancel(long jobOwnerId) {}

	/**
	 * 作业运行时错误回调接口
	 * 
	 * @param billId 作业所属单据的标识
	 * @param e 捕捉到的错误。
	 */
	default void onError(long billId, Throwable e) {
	}
}
