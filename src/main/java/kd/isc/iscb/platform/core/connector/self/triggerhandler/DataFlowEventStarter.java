/*
 * Contract for the data flow runtime that DataFlowHandler loads by reflection and calls for
 * triggers, parameters and data streams.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public interface DataFlowEventStarter {

    /**
     * Receives the trigger id and its events, which DataFlowHandler.handle has already cast to a
     * list of maps.
     */
    long[] start(long trigger_id, List<Map<String, Object>> eventArr);

    EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId);

    /**
     * Only start and findEventTriggerInfo are abstract. Every default method here throws
     * UnsupportedOperationException, so an implementation that does not override them, such as the
     * fallback in DataFlowHandler, fails when they are called.
     */
    default IscApiParam getParam(long dataFlowTriggerId) {
        throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
    }

    default DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params) {
        throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
    }

    default Map<String, Object> getDataFlowState(DynamicObject info) {
        throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
    }

    default Map<String, Object> executeDataStream(DynamicObject info) {
        throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
    }

    default long getDataFlowDefineId(long dataFlowTriggerId) {
        throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
    }
}
