/*
 * Routes data flow triggers and data stream calls to one DataFlowEventStarter, held in static
 * state and shared by all callers. The class initializer tries to instantiate the runtime
 * implementation by class name. If that fails for any reason, it logs a warning and installs a
 * fallback whose methods all throw UnsupportedOperationException, and dataFlowReady records which
 * path was taken. Every method, static or instance, only delegates to that starter, so callers can
 * check isDataFlowReady first to avoid the exception.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public class DataFlowHandler implements TriggerHandler {

    private static DataFlowEventStarter dataFlowEventStarter;
    private static Log logger = LogFactory.getLog(DataFlowHandler.class);
    private static boolean dataFlowReady;

    static {
        try {
            Class<?> dataFlowClass = Class.forName("kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl");
            // Class.newInstance needs an accessible no-argument constructor, and the cast fails if
            // the class is not a DataFlowEventStarter; both failures land in the catch below.
            dataFlowEventStarter = (DataFlowEventStarter) dataFlowClass.newInstance();
            dataFlowReady = true;
        } catch (Throwable e) {
            logger.warn("数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl实例化异常：", e);
            dataFlowEventStarter = defaultStarter();
            dataFlowReady = false;
        }
    }

    /**
     * Overrides the two abstract methods with throwing bodies; since the defaults throw too, this
     * starter has no working method.
     */
    private static DataFlowEventStarter defaultStarter() {
        return new DataFlowEventStarter() {
            @Override
            public long[] start(long trigger_id, List<Map<String, Object>> eventArr) {
                throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
            }

            @Override
            public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
                throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
            }
        };
    }

    public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
        return dataFlowEventStarter.findEventTriggerInfo(dbLinkId, dataFlowTriggerId);
    }

    public static List<IscApiParam.Field> getDataFlowParam(long dataFlowTriggerId) {
        // getFields is called on whatever getParam returns; with the fallback starter, getParam
        // throws first.
        return dataFlowEventStarter.getParam(dataFlowTriggerId).getFields();
    }

    public static DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params) {
        return dataFlowEventStarter.createDataStream(dataFlowTriggerId, params);
    }

    public static long getDataFlowDefineId(long dataFlowTriggerId) {
        return dataFlowEventStarter.getDataFlowDefineId(dataFlowTriggerId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object handle(long trigger_id, List<?> eventArr) {
        // The cast is unchecked, so elements that are not maps fail only when the starter reads
        // them.
        return dataFlowEventStarter.start(trigger_id, (List<Map<String, Object>>) eventArr);
    }

    public static boolean isDataFlowReady() {
        return dataFlowReady;
    }

    public static DataFlowEventStarter getDataFlowEventStarter() {
        return dataFlowEventStarter;
    }

    public static Map<String, Object> getDataFlowState(DynamicObject info) {
        return dataFlowEventStarter.getDataFlowState(info);
    }

    public static Map<String, Object> executeDataStream(DynamicObject info) {
        return dataFlowEventStarter.executeDataStream(info);
    }
}
