/*
 * Differs from WebApiConnectionFactory only in reporting event support as true.
 */
package kd.isc.iscb.platform.core.connector.webapi;

/**
 * 支持Webhook的WebAPI连接器：对方系统通过Webhook把事件推送到本平台，因此支持事件触发。
 */
public class SupportWebhookWebApiFactory extends WebApiConnectionFactory {

	@Override
	public boolean supportsEvent() {
		return true;
	}
}
