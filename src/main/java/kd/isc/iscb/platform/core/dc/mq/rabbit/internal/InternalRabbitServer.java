/*
 * Publishes messages to the platform's internal queue through MQFactory, creating and closing one
 * publisher per publish call; listening is refused. The config object is kept only to answer
 * getConfig and getId.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit.internal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

public class InternalRabbitServer implements MessageQueueServer {

	private final DynamicObject cfg;

	public InternalRabbitServer(DynamicObject cfg) {
		this.cfg = cfg;
	}

	@Override
	public DynamicObject getConfig() {
		return this.cfg;
	}

	@Override
	public long getId() {
		return D.l(this.cfg.getPkValue());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// Every attempt to listen fails with a localized message that includes the topic.
		throw new UnsupportedOperationException(
				String.format(ResManager.loadKDString("集成云不支持监听内部消息队列（%s）。", "InternalRabbitServer_1", "isc-iscb-platform-core"), topic));
	}

	@Override
	public synchronized void detachListeners() {
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		MessagePublisher publisher = null;
		try {
			// The topic splits at its first dot, so "a.b.c" gives "a" and "b.c" as the two
			// publisher arguments; a topic with no dot makes topics[1] throw, and that error is
			// recorded on msg and rethrown.
			String[] topics = topic.split("\\.", 2);
			publisher = MQFactory.get().createSimplePublisher(topics[0], topics[1]);
			publisher.publish(msg.getData());
			msg.setSuccess();
		} catch (Throwable e) {
			msg.setFailed(e);
			throw e;
		} finally {
			if(publisher != null) {
				publisher.close();
			}
		}
	}


}
