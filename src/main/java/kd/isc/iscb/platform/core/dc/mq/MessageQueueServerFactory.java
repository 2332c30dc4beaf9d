/*
 * Builds queue servers of one kind from configuration records.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Connects to one kind of message queue server.
 */
public interface MessageQueueServerFactory {

	MessageQueueServer create(DynamicObject cfg);

	boolean supportCustomParam();

	Map<String, Object> getDefaultConfig();
}
