/*
 * Sends one mail per call over SMTP. The addresses are split and checked, and the message text is
 * built with the bill attachments loaded into memory before any session is opened. The session
 * then runs connect, EHLO, optional AUTH LOGIN, MAIL FROM, one RCPT TO per to and cc address, and
 * DATA. check turns every rejected reply into a refused exception carrying the server reply, and
 * the socket is always disconnected in finally.
 */
package kd.isc.iscb.platform.core.connector.mail;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.BillInfo;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.connector.self.FileByteStream;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * SMTP 连接：发件人为系统连接的用户；收件人、抄送人可用逗号或分号分隔多个；单据附件随邮件发出。
 */
public class SmtpConnectionWrapper extends MailConnectionWrapper implements SmtpSender {

	public SmtpConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	/**
	 * 参数依次为收件人、抄送人、主题、正文和单据（可为空）
	 */
	@Override
	public boolean send(String to, String cc, String subject, String content, BillInfo bill) {
		ensureFluidControl();
		List<String> toList = addresses(to);
		List<String> ccList = addresses(cc);
		// Checked before composing or connecting, so a mail without recipients never reaches the
		// network.
		if (toList.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("邮件没有收件人。", "SmtpConnectionWrapper_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		// Attachments are read before connecting, so a file failure aborts the send without
		// opening a session.
		String message = MailMessage.compose(user(), toList, ccList, subject, content, attachments(bill));
		AuthenticatingSMTPClient client = open();
		try {
			check(client, client.setSender(user()), "MAIL FROM");
			// Cc addresses are RCPT TO recipients too; the headers alone do not deliver the mail.
			List<String> all = new ArrayList<String>(toList);
			all.addAll(ccList);
			for (String address : all) {
				check(client, client.addRecipient(address), "RCPT TO " + address);
			}
			Writer w = client.sendMessageData();
			if (w == null) {
				throw refused("DATA", client.getReplyString());
			}
			// The composed text already uses CRLF line ends; closing the writer ends DATA, and
			// completePendingCommand reads the server's acceptance.
			w.write(message);
			w.close();
			check(client, client.completePendingCommand(), "DATA");
			// The logout result is not checked because the message was already accepted.
			client.logout();
			return true;
		} catch (IOException e) {
			throw failed(e);
		} finally {
			disconnect(client);
		}
	}

	@Deprecated
	@Override
	public boolean send(Map<String, Object> sender, Map<String, String> bill) {
		// Always throws; callers must use the overload that takes explicit recipients.
		throw new UnsupportedOperationException(ResManager.loadKDString("请使用指定收件人的发送方法。",
				"SmtpConnectionWrapper_1", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	void test() {
		AuthenticatingSMTPClient client = open();
		try {
			client.logout();
		} catch (IOException e) {
			throw failed(e);
		} finally {
			disconnect(client);
		}
	}

	/**
	 * 连接、问候，有用户时登录
	 */
	private AuthenticatingSMTPClient open() {
		AuthenticatingSMTPClient client = new AuthenticatingSMTPClient();
		try {
			client.connect(host(), port());
			// A connect greeting that is not 2xx counts as refused.
			check(client, SMTPReply.isPositiveCompletion(client.getReplyCode()), "CONNECT");
			// EHLO comes before AUTH because the server lists its AUTH methods in the EHLO reply.
			check(client, SMTPReply.isPositiveCompletion(client.ehlo("localhost")), "EHLO");
			// Authentication is skipped when no user is returned.
			if (user() != null) {
				check(client, client.auth(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, user(), password()), "AUTH");
			}
			return client;
		} catch (IOException | java.security.GeneralSecurityException e) {
			disconnect(client);
			throw rewriteAndReturn(new IscBizException(e));
		} catch (RuntimeException e) {
			disconnect(client);
			throw e;
		}
	}

	private void check(AuthenticatingSMTPClient client, boolean ok, String command) {
		if (!ok) {
			throw refused(command, client.getReplyString());
		}
	}

	private static List<String> addresses(String text) {
		List<String> list = new ArrayList<String>();
		if (!StringUtil.isEmpty(text)) {
			// For example, "a@x; b@y,," gives [a@x, b@y]; blank entries are dropped.
			for (String a : text.split("[,;]")) {
				if (!a.trim().isEmpty()) {
					list.add(a.trim());
				}
			}
		}
		return list;
	}

	/**
	 * 单据在附件面板或附件字段中的附件
	 */
	private static List<Pair<String, byte[]>> attachments(BillInfo bill) {
		List<Pair<String, byte[]>> list = new ArrayList<Pair<String, byte[]>>();
		if (bill == null) {
			return list;
		}
		for (Map<String, Object> a : AttachmentUtil.getAttachmentList(bill.getEntityName(), bill.getId())) {
			String key = D.s(a.get("srcAttachKey"));
			// Only attachments from the bill's configured panel or field are sent; others are
			// skipped.
			if (!StringUtil.equals(bill.getAttPanel(), key) && !StringUtil.equals(bill.getAttField(), key)) {
				continue;
			}
			// Each file is read fully into memory, and its stream is closed before the next file
			// is opened.
			try (FileByteStream in = new FileByteStream(D.s(a.get("srcUrl")), a, 4 << 20, false)) {
				list.add(new Pair<String, byte[]>(in.getFileName(), in.readAllBytes()));
			} catch (IOException e) {
				// A read failure aborts the whole send before any connection is made.
				throw new IscBizException(e);
			}
		}
		return list;
	}
}
