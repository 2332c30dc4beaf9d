/*
 * Shared base for the SMTP, POP3 and IMAP wrappers. It reads the server, port, user and password
 * from the connection config, builds the exceptions that every protocol raises, and provides
 * day-based date range helpers. Subclasses open a session per operation and call disconnect in
 * finally, so no socket outlives a call.
 */
package kd.isc.iscb.platform.core.connector.mail;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.SocketClient;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 邮件服务器连接：服务器地址、端口、用户（即邮箱地址）和密码取自系统连接；每次操作新开一个会话，用完即断开。
 */
abstract class MailConnectionWrapper extends ConnectionWrapper {

	MailConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	/**
	 * 连接测试：登录后退出
	 */
	abstract void test();

	String host() {
		return D.s(getConfig().get("server_ip"));
	}

	int port() {
		return D.i(getConfig().get("server_port"));
	}

	String user() {
		return D.s(getConfig().get("user"));
	}

	String password() {
		return D.s(getConfig().get("newpwd"));
	}

	/**
	 * 服务器拒绝了命令：带上命令和服务器的答复
	 */
	IscBizException refused(String command, String reply) {
		// The localised message receives the command and the trimmed server reply; the exception
		// is only returned, and callers write throw refused(...).
		return (IscBizException) rewriteAndReturn(new IscBizException(String.format(ResManager.loadKDString(
				"邮件服务器拒绝了命令%1$s：%2$s", "MailConnectionWrapper_0", "isc-iscb-platform-core", new Object[0]),
				command, D.s(reply) == null ? "" : reply.trim())));
	}

	RuntimeException failed(IOException e) {
		return rewriteAndReturn(new IscBizException(e));
	}

	/**
	 * Disconnects only a connected client and swallows its IOException, so it can run in finally
	 * or catch blocks without masking the original error.
	 */
	static void disconnect(SocketClient client) {
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (IOException e) {
			// 断开失败不影响已完成的操作
		}
	}

	/**
	 * 日期范围 [start, end] 按天：end 当天的邮件也在范围内
	 */
	static boolean inRange(Date date, Date start, Date end) {
		// A null date is outside every range. For example, with start at 00:00 on the 1st and end
		// at 00:00 on the 3rd, anything before 00:00 on the 4th is included.
		return date != null && !date.before(start) && date.before(nextDay(end));
	}

	static Date nextDay(Date date) {
		// Uses the default time zone and keeps the wall-clock time, so across a daylight-saving
		// change the next day can be 23 or 25 hours later.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}
}
