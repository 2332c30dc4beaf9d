/*
 * Implemented by AccountEvent, which returns a one-element list describing the event service.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.List;
import java.util.Map;

/**
 * 可作为服务同步的业务事件。
 */
public interface ServiceEvent {

	List<Map<String, Object>> getServiceInfo();
}
