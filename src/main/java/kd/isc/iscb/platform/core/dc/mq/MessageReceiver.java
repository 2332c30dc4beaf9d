/*
 * Callback that receives each raw message body.
 */
package kd.isc.iscb.platform.core.dc.mq;

/**
 * Handles the body of one message taken from a queue.
 */
public interface MessageReceiver {

	void handleMessage(byte[] body);
}
