// Stand-in for the Huawei MQS (UMP) client, which no registry serves. A started consumer receives, on its own thread,
// every message a producer of this JVM sends to its topic with a matching tag ("*" = all, or "a||b"); each
// subscription group gets a message once. RECONSUME_LATER or an exception delivers it again, up to 3 more times.
package com.huawei.it.eip.ump.client.consumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.huawei.it.eip.ump.client.Endpoint;
import com.huawei.it.eip.ump.client.listener.ConsumeStatus;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

public class Consumer extends Endpoint {
	private static final Logger LOG = Logger.getLogger(Consumer.class.getName());
	private static final Map<String, List<Consumer>> BY_TOPIC = new ConcurrentHashMap<>();
	private String tags = "*";
	private String subGroup;
	private MessageListener listener;
	private ExecutorService thread;

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setSubGroup(String subGroup) {
		this.subGroup = subGroup;
	}

	public void subscribe(MessageListener listener) {
		this.listener = listener;
	}

	public synchronized void start() throws UmpException {
		checkSettings();
		if (listener == null) {
			throw new UmpException("no listener subscribed (" + instanceName + ")");
		}
		thread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "mqs-" + instanceName);
			t.setDaemon(true);
			return t;
		});
		started = true;
		BY_TOPIC.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(this);
	}

	public synchronized void shutdown() {
		started = false;
		List<Consumer> list = BY_TOPIC.get(topic);
		if (list != null) {
			list.remove(this);
		}
		if (thread != null) {
			thread.shutdown();
		}
	}

	/** Hands the message to one started consumer of each subscription group whose tags match; returns how many. */
	public static int dispatch(Message message) {
		List<Consumer> list = BY_TOPIC.get(message.getTopic());
		if (list == null) {
			return 0;
		}
		Map<String, Consumer> groups = new ConcurrentHashMap<>();
		for (Consumer c : list) {
			if (c.started && c.matches(message.getTags())) {
				groups.putIfAbsent(String.valueOf(c.subGroup), c);
			}
		}
		for (Consumer c : groups.values()) {
			c.thread.execute(() -> c.deliver(message));
		}
		return groups.size();
	}

	private boolean matches(String tag) {
		if (tags == null || "*".equals(tags)) {
			return true;
		}
		for (String t : tags.split("\\|\\|")) {
			if (t.trim().equals(tag)) {
				return true;
			}
		}
		return false;
	}

	private void deliver(Message message) {
		for (int attempt = 0; attempt < 4; attempt++) {
			try {
				if (listener.consume(message) == ConsumeStatus.CONSUME_SUCCESS) {
					return;
				}
			} catch (Exception e) {
				LOG.log(Level.WARNING, "MQS listener failed: " + this, e);
			}
		}
		LOG.warning("MQS message " + message.getBusinessId() + " dropped after 4 deliveries: " + this);
	}
}
