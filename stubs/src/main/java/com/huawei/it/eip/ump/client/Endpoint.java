// Stand-in for the Huawei MQS (UMP) client, which no registry serves: the settings producers and consumers share.
// This replacement reaches no broker: messages stay in this JVM (see Consumer), so the name-server addresses and
// credentials are only kept.
package com.huawei.it.eip.ump.client;

import com.huawei.it.eip.ump.common.exception.UmpException;

public abstract class Endpoint {
	protected String namesrvUrls;
	protected String appId;
	protected String appSecret;
	protected String instanceName;
	protected String topic;
	protected boolean encryptTransport;
	protected volatile boolean started;

	public void setUmpNamesrvUrls(String urls) {
		this.namesrvUrls = urls;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setEncryptTransport(boolean encryptTransport) {
		this.encryptTransport = encryptTransport;
	}

	protected void checkSettings() throws UmpException {
		if (topic == null || topic.isEmpty()) {
			throw new UmpException("topic is not set (" + instanceName + ")");
		}
		if (appId == null || appId.isEmpty()) {
			throw new UmpException("app id is not set (" + instanceName + ")");
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + instanceName + ", topic=" + topic + ", app=" + appId + "]";
	}
}
