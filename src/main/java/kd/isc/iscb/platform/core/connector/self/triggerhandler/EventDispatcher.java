/*
 * Routes trigger events to TriggerHandler instances keyed by trigger type. The table is filled
 * once, in the class initializer, from the classpath resource iscb/event_handler.properties: each
 * key is a type and each value a handler class name instantiated by reflection. dispatch
 * normalizes the event data to a list, then passes it with the trigger id to the handler
 * registered for its type.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class EventDispatcher {

    private static final Log log = LogFactory.getLog(EventDispatcher.class);

    /**
     * Filled during class initialization and read by dispatch afterwards.
     */
    private static Map<String, TriggerHandler> eventHandlers = new HashMap<>(8);

    static {
        // A missing resource leaves the table empty, and a load failure is only logged; in both
        // cases dispatch throws UnsupportedOperationException for every type.
        try {
            InputStream in = JobEngine.class.getClassLoader().getResourceAsStream("iscb/event_handler.properties");
            try {
                if (in != null) {
                    Properties properties = new Properties();
                    properties.load(in);
                    registerExternalEventHandlers(properties);
                }
            } finally {
                DbUtil.close(in);
            }
        } catch (Throwable e) {
            log.warn("初始化外部事件处理类失败：", e);
        }
    }

    private static void registerExternalEventHandlers(Properties properties) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String type = D.s(entry.getKey());
            String className = D.s(entry.getValue());
            if ((type != null) && (className != null)) {
                innerRegister(type, className);
            }
        }
    }

    /**
     * Each entry is registered on its own. A duplicate type, or a class that cannot be
     * instantiated or is not a TriggerHandler, is logged and skipped without stopping the others.
     */
    private static void innerRegister(String type, String className) {
        try {
            if (eventHandlers.containsKey(type)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型（%s）已注册。", "EventDispatcher_5", "isc-iscb-platform-core", new Object[0]), type));
            }

            TriggerHandler triggerHandler = (TriggerHandler) ReflectionUtil.newInstance(className);
            eventHandlers.put(type, triggerHandler);
        } catch (Throwable e) {
            log.warn("注册事件处理类【" + className + "】失败：", e);
        }
    }

    public static Object dispatch(String trigger_type, long trigger_id, Object data) {
        // The data is checked before the handler lookup, so bad data throws
        // IllegalArgumentException even when the type is unknown.
        List<?> list = wrapList(data);
        TriggerHandler triggerHandler = eventHandlers.get(trigger_type);
        if (triggerHandler != null) {
            return triggerHandler.handle(trigger_id, list);
        }
        throw new UnsupportedOperationException("TODO-trigger_type=" + trigger_type);
    }

    /**
     * A Map becomes a one-element list, a List is passed on as is, and any other Collection is
     * copied into an ArrayList. Null and every other type throw IllegalArgumentException.
     */
    private static List<?> wrapList(Object data) {
        if (data == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("事件数据不允许为空", "EventDispatcher_2", "isc-iscb-platform-core", new Object[0]));
        }
        if (data instanceof Map) {
            return Collections.singletonList(data);
        }

        if (data instanceof List) {
            return (List<?>) data;
        }

        if (data instanceof Collection) {
            return new ArrayList<>((Collection<?>) data);
        }

        throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("事件数据仅支持Map或List类型，当前数据类型：%1$s，数据值：%2$s", "EventDispatcher_6", "isc-iscb-platform-core", new Object[0]),
                        data.getClass(), data));
    }

    private void clear() {
        eventHandlers.clear();
    }

}
