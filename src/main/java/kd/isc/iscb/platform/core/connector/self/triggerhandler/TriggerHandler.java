/*
 * Contract only: triggerId identifies the trigger and events holds the data it received.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

/**
 * 一种触发类型的事件处理：收到触发器的事件数据后启动对应的集成资源。
 */
public interface TriggerHandler {

	Object handle(long triggerId, List<?> events);
}
