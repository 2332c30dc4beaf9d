// Stand-in for the host platform's MQ publisher: hands each message to the in-process queue of its region/queue.
package kd.bos.mq;

public class MessagePublisher {
	private final MQFactory.Queue queue;

	MessagePublisher(MQFactory.Queue queue) {
		this.queue = queue;
	}

	public void publish(Object message) {
		queue.put(message);
	}

	public void close() {
		// the queue belongs to the factory and stays open for other publishers
	}
}
