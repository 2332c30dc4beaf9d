/*
 * Registers UpdateCloudCnTypeJob under the type name UpdateCloudCnTypeJob and restores it through
 * its constructor.
 */
package kd.isc.iscb.platform.core.solution;

/**
 * 更新云端共享连接类型作业的工厂。
 */
public class UpdateCloudCnTypeJobFactory extends SimpleJobFactory {

	public UpdateCloudCnTypeJobFactory() {
		super("UpdateCloudCnTypeJob", UpdateCloudCnTypeJob::new);
	}
}
