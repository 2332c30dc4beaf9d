/*
 * Reads a POP3 mailbox by scanning every listed message. Each call opens a session, fetches each
 * header with TOP n 0, matches or filters on it, and logs out and disconnects in finally. receive
 * retrieves the full text only of the first message whose Message-ID matches. search keeps the ids
 * whose Date header falls within the day range, and its unseenOnly flag is not used.
 */
package kd.isc.iscb.platform.core.connector.mail;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.Pop3Operations;

/**
 * POP3 连接：邮件以 Message-ID 标识；POP3 没有已读标记，查询只按发送日期。
 */
public class Pop3ConnectionWrapper extends MailConnectionWrapper implements Pop3Operations {

	public Pop3ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	/**
	 * @return 邮件内容，没有该邮件时为 null
	 */
	@Override
	public Map<String, Object> receive(String messageId) {
		ensureFluidControl();
		POP3Client client = open();
		try {
			for (POP3MessageInfo info : list(client)) {
				// TOP with 0 lines returns only the header, so matching needs no message bodies;
				// messageId must not be null, and the comparison is exact.
				if (messageId.equals(MailMessage.messageId(read(client, client.retrieveMessageTop(info.number, 0))))) {
					return MailMessage.parse(read(client, client.retrieveMessage(info.number)));
				}
			}
			return null;
		} catch (IOException e) {
			throw failed(e);
		} finally {
			close(client);
		}
	}

	@Deprecated
	@Override
	public List<String> search(Object ignoredCheckNew, Object startTime, Object stopTime) {
		// The first argument is ignored, and the Objects are cast to Date.
		return search(false, (Date) startTime, (Date) stopTime);
	}

	/**
	 * @return 发送日期在 [startTime, endTime] 内的邮件的 Message-ID
	 */
	@Override
	public List<String> search(boolean unseenOnly, Date startTime, Date endTime) {
		ensureFluidControl();
		POP3Client client = open();
		try {
			List<String> ids = new ArrayList<String>();
			for (POP3MessageInfo info : list(client)) {
				String head = read(client, client.retrieveMessageTop(info.number, 0));
				String id = MailMessage.messageId(head);
				// Mail without a Message-ID, or with a missing or unparsable Date, is left out.
				if (id != null && inRange(MailMessage.sentDate(head), startTime, endTime)) {
					ids.add(id);
				}
			}
			return ids;
		} catch (IOException e) {
			throw failed(e);
		} finally {
			close(client);
		}
	}

	@Override
	void test() {
		close(open());
	}

	private POP3Client open() {
		POP3Client client = new POP3Client();
		try {
			client.connect(host(), port());
			// A rejected login is thrown as refused, and the RuntimeException catch below
			// disconnects before passing it on.
			if (!client.login(user(), password())) {
				throw refused("USER/PASS", client.getReplyString());
			}
			return client;
		} catch (IOException e) {
			disconnect(client);
			throw failed(e);
		} catch (RuntimeException e) {
			disconnect(client);
			throw e;
		}
	}

	private void close(POP3Client client) {
		try {
			// Logout failure is ignored because the socket is disconnected next in any case.
			client.logout();
		} catch (IOException e) {
			// 已断开
		}
		disconnect(client);
	}

	private POP3MessageInfo[] list(POP3Client client) throws IOException {
		POP3MessageInfo[] infos = client.listMessages();
		// null means the server rejected LIST.
		if (infos == null) {
			throw refused("LIST", client.getReplyString());
		}
		return infos;
	}

	private String read(POP3Client client, Reader reader) throws IOException {
		// A null reader means the server rejected RETR or TOP.
		if (reader == null) {
			throw refused("RETR/TOP", client.getReplyString());
		}
		// The reader is drained fully and closed before the next command is sent on the same
		// connection.
		try (Reader r = reader) {
			StringBuilder s = new StringBuilder();
			char[] buf = new char[8192];
			// The loop ends when read returns -1 at end of stream.
			for (int n; (n = r.read(buf)) > 0;) {
				s.append(buf, 0, n);
			}
			return s.toString();
		}
	}
}
