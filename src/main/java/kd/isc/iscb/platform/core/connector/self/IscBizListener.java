/*
 * Operation plug-in that runs after an operation's transaction. It hands the operated bills to
 * RegisterOpActionQueue under the entity name of the first bill and the operation key. init marks
 * the current account set as listening.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 单据操作监听：单据操作完成后，把单据交给订阅该操作事件的集成资源（启动方案、服务流程）。
 */
public class IscBizListener extends AbstractOperationServicePlugIn {

	/**
	 * 当前账套开始监听单据事件。
	 */
	public static void init() {
		CacheManager.setInitialized(RequestContext.get());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objects = e.getDataEntities();
		// Null or empty entity arrays are ignored; the entity name is taken from the first bill
		// only.
		if (objects != null && objects.length > 0) {
			RegisterOpActionQueue.execute(objects[0].getDataEntityType().getName(), e.getOperationKey(), objects);
		}
	}
}
