/*
 * A connection factory that also accepts script texts for login, refresh, invoke, test and
 * extension.
 */
package kd.isc.iscb.platform.core.connector;

/**
 * 可由连接类型上的脚本扩展的连接工厂。
 */
public interface ExtensibleConnectionFactory extends ConnectionFactory {

	void bindScript(String login, String refresh, String invoke, String test, String scriptExtension);
}
