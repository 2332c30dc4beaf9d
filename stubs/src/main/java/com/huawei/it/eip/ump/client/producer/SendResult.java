// Stand-in for the Huawei MQS (UMP) client, which no registry serves: the result of a send.
package com.huawei.it.eip.ump.client.producer;

public class SendResult {
	private final boolean success;
	private final String msgId;

	SendResult(boolean success, String msgId) {
		this.success = success;
		this.msgId = msgId;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "SendResult[success=" + success + ", msgId=" + msgId + "]";
	}
}
