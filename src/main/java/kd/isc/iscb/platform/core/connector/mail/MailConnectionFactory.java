/*
 * Selects the mail protocol by factory subclass. Smtp, Pop3 and Imap each create their own wrapper
 * from the same config, while the shared test calls that wrapper's own login-and-logout check.
 */
package kd.isc.iscb.platform.core.connector.mail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 邮件服务器的连接工厂：连接类型 SMTP（发送）、POP3、IMAP（接收）各用一个嵌套类作工厂类。
 */
public abstract class MailConnectionFactory implements ConnectionFactory {

	/**
	 * The cast requires a wrapper created by one of the nested factories.
	 */
	@Override
	public void test(ConnectionWrapper cn) {
		((MailConnectionWrapper) cn).test();
	}

	public static class Smtp extends MailConnectionFactory {
		@Override
		public ConnectionWrapper create(DynamicObject config) {
			return new SmtpConnectionWrapper(this, config);
		}
	}

	public static class Pop3 extends MailConnectionFactory {
		@Override
		public ConnectionWrapper create(DynamicObject config) {
			return new Pop3ConnectionWrapper(this, config);
		}
	}

	public static class Imap extends MailConnectionFactory {
		@Override
		public ConnectionWrapper create(DynamicObject config) {
			return new ImapConnectionWrapper(this, config);
		}
	}
}
