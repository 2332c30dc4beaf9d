// Stand-in for the Huawei MQS (UMP) client, which no registry serves: a message (topic, tags, business id, body).
package com.huawei.it.eip.ump.common.message;

public class Message {
	private String topic;
	private String tags;
	private String businessId;
	private byte[] body;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
