/*
 * Contract for one configured queue server. It attaches topic listeners, detaches all of them, and
 * publishes messages.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A message queue server (isc_mq_server): listeners on topics and publishing to topics.
 */
public interface MessageQueueServer {

	DynamicObject getConfig();

	long getId();

	void attachListener(String topic, MessageReceiver receiver);

	/**
	 * Servers without custom parameters ignore them.
	 */
	default void attachListener(String topic, MessageReceiver receiver, String customParam) {
		// The three-argument form exists so callers can always pass custom parameters, and servers
		// that ignore them only implement the two-argument form.
		attachListener(topic, receiver);
	}

	void detachListeners();

	void publish(String topic, PublishedMessage msg);

	default void publish(String topic, PublishedMessage msg, String customParam) {
		publish(topic, msg);
	}
}
