/*
 * RabbitMQ confirm listener for one channel. A message is tracked under its publish sequence
 * number in pending, commit moves it to sent, and rollback drops it. Acks and nacks then remove
 * the matching entries and mark them S or F.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.rabbitmq.client.ConfirmListener;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Matches the broker's confirms to the messages of one channel by their sequence numbers.
 */
class MessageConfirmListener implements ConfirmListener {

	/**
	 * Both maps are sorted and concurrent, because confirms arrive on a different thread from the
	 * one publishing.
	 */
	private final Map<Long, PublishedMessage> pending = new ConcurrentSkipListMap<Long, PublishedMessage>();
	private final Map<Long, PublishedMessage> sent = new ConcurrentSkipListMap<Long, PublishedMessage>();

	void monitor(long tag, PublishedMessage msg) {
		pending.put(tag, msg);
	}

	/**
	 * The message left; its confirm is awaited.
	 */
	void commit(long tag) {
		PublishedMessage msg = pending.remove(tag);
		if (msg != null) {
			sent.put(tag, msg);
		}
	}

	void rollback(long tag) {
		// A rolled-back tag is dropped without marking its PublishedMessage, so its row keeps
		// state C.
		pending.remove(tag);
	}

	@Override
	public void handleAck(long deliveryTag, boolean multiple) {
		for (PublishedMessage msg : take(deliveryTag, multiple)) {
			msg.setSuccess();
		}
	}

	@Override
	public void handleNack(long deliveryTag, boolean multiple) {
		for (PublishedMessage msg : take(deliveryTag, multiple)) {
			// Each nacked message is stored as failed with a rejection error.
			msg.setFailed(new IscBizException(ResManager.loadKDString("消息队列服务器拒收了消息。", "MessageConfirmListener_0",
					"isc-iscb-platform-core", new Object[0])));
		}
	}

	/**
	 * The confirm may arrive before commit has moved its message to sent, so both are searched.
	 */
	private java.util.List<PublishedMessage> take(long deliveryTag, boolean multiple) {
		java.util.List<PublishedMessage> list = new java.util.ArrayList<PublishedMessage>();
		for (Map<Long, PublishedMessage> messages : java.util.Arrays.asList(sent, pending)) {
			for (Iterator<Map.Entry<Long, PublishedMessage>> it = messages.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Long, PublishedMessage> e = it.next();
				// With multiple, every tag up to and including deliveryTag is confirmed. For
				// example, with tags 5, 6 and 7 tracked, an ack of 6 with multiple set takes 5 and
				// 6 and leaves 7.
				if (e.getKey() == deliveryTag || (multiple && e.getKey() < deliveryTag)) {
					list.add(e.getValue());
					// The entry is removed through the iterator, which these maps support, so each
					// message is confirmed at most once.
					it.remove();
				}
			}
		}
		return list;
	}
}
