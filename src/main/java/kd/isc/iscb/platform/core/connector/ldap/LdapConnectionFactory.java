/*
 * Creates LDAP connection wrappers from a stored connection config and runs their connection test.
 */
package kd.isc.iscb.platform.core.connector.ldap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * LDAP目录服务的连接工厂。
 */
public class LdapConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject config) {
		return new LdapConnectionWrapper(this, config);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		((LdapConnectionWrapper) cn).test();
	}
}
