// Stand-in for the host platform's MQ acknowledgement: records whether the message was acked or discarded.
package kd.bos.mq;

public class MessageAcker {
	private volatile String state;

	public void ack(String messageId) {
		state = "acked " + messageId;
	}

	public void discard(String messageId) {
		state = "discarded " + messageId;
	}

	public boolean isSettled() {
		return state != null;
	}

	@Override
	public String toString() {
		return state == null ? "not acked" : state;
	}
}
