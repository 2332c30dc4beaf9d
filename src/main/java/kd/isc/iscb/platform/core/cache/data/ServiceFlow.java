/*
 * Cached service flows, looked up by id for the raw row or by number for the wrapper. Both lookups
 * throw when the flow is missing.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 缓存的服务流程（isc_service_flow）。
 */
public class ServiceFlow extends DynamicObjectHolder {

	private ServiceFlow(DynamicObject cfg) {
		super(cfg);
	}

	public static DynamicObject get(long id) {
		return getConfig(ServiceFlow.class, id);
	}

	public static ServiceFlow getSchema(String number) {
		ServiceFlow flow = CacheableObjectManager.getByNumber(ServiceFlow.class, number);
		if (flow == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为（%s）的服务流程不存在。", "ServiceFlow_0",
					"isc-iscb-platform-core", new Object[0]), number));
		}
		return flow;
	}

	/**
	 * 当前已发布的流程版本的ID，没有发布时为0。
	 */
	public long getReleasedFlowId() {
		// Looked up through ServiceFlowParser on each call, using this flow's id; the result is
		// not kept in this object.
		return ServiceFlowParser.findReleasedFlowId(cfg.getLong("id"));
	}

	static {
		register(ServiceFlow.class, "isc_service_flow", ServiceFlow::new);
	}
}
