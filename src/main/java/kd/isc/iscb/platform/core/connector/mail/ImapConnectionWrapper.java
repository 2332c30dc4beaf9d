/*
 * Reads the INBOX of an IMAP server. Each public call opens a fresh logged-in session with INBOX
 * selected, runs SEARCH to get message sequence numbers, FETCHes what it needs for each number,
 * and always logs out and disconnects in finally. search returns the Message-IDs of seen or unseen
 * mail sent within a day range, reading them with BODY.PEEK so flags stay unchanged. receive looks
 * a message up by its Message-ID header and fetches BODY[], which the server marks as seen.
 * Fetched text is cut out of the reply's literal and handed to MailMessage.
 */
package kd.isc.iscb.platform.core.connector.mail;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.imap.IMAPClient;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.util.dt.D;

/**
 * IMAP 连接（收件箱）：邮件以 Message-ID 标识；接收后邮件为已读。
 */
public class ImapConnectionWrapper extends MailConnectionWrapper implements IMapOperations {
	/**
	 * Matches untagged "* SEARCH 3 7 12" lines; group 1 holds the space-separated sequence numbers
	 * and may be empty.
	 */
	private static final Pattern SEARCH = Pattern.compile("^\\* SEARCH([ 0-9]*)$", Pattern.MULTILINE);
	/**
	 * IMAP literal marker {n} followed by CRLF, where n is the length of the data that follows.
	 */
	private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)\\}\r\n");

	public ImapConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	/**
	 * @return 邮件内容，没有该邮件时为 null
	 */
	@Override
	public Map<String, Object> receive(String messageId) {
		ensureFluidControl();
		IMAPClient client = open();
		try {
			// Double quotes are removed so the id stays inside the quoted search string; only the
			// first matching message is used.
			List<String> found = search(client, "HEADER Message-ID \"" + messageId.replace("\"", "") + "\"");
			if (found.isEmpty()) {
				return null;
			}
			return MailMessage.parse(fetch(client, found.get(0), "BODY[]"));
		} finally {
			close(client);
		}
	}

	@Deprecated
	@Override
	public List<String> search(Object seen, Object from, Object to) {
		// Bridge for the Object signature: the dates are cast, so a non-Date value fails with
		// ClassCastException.
		return search(D.x(seen), (Date) from, (Date) to);
	}

	/**
	 * @param seen 已读（true）或未读（false）的邮件
	 * @return 发送日期在 [from, to] 内的邮件的 Message-ID
	 */
	@Override
	public List<String> search(boolean seen, Date from, Date to) {
		ensureFluidControl();
		IMAPClient client = open();
		try {
			// IMAP dates need English month abbreviations whatever the JVM's default locale is.
			SimpleDateFormat f = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
			List<String> ids = new ArrayList<String>();
			// SENTBEFORE excludes its own day, so the day after to is sent, which keeps mail from
			// the last day in range; for example, a to on the 5th becomes SENTBEFORE the 6th.
			for (String n : search(client, (seen ? "SEEN" : "UNSEEN") + " SENTSINCE " + f.format(from) + " SENTBEFORE "
					+ f.format(nextDay(to)))) {
				// PEEK reads only the Message-ID header without setting \Seen; messages without
				// one are left out.
				String id = MailMessage.messageId(fetch(client, n, "BODY.PEEK[HEADER.FIELDS (MESSAGE-ID)]"));
				if (id != null) {
					ids.add(id);
				}
			}
			return ids;
		} finally {
			close(client);
		}
	}

	@Override
	void test() {
		// The test passes when both login and SELECT INBOX succeed; close then ends the session.
		close(open());
	}

	private IMAPClient open() {
		IMAPClient client = new IMAPClient();
		try {
			client.connect(host(), port());
			if (!client.login(user(), password())) {
				throw refused("LOGIN", client.getReplyString());
			}
			if (!client.select("INBOX")) {
				throw refused("SELECT INBOX", client.getReplyString());
			}
			return client;
		} catch (IOException e) {
			// Any failure during open disconnects first so no half-open socket is left;
			// IOExceptions become business exceptions.
			disconnect(client);
			throw failed(e);
		} catch (RuntimeException e) {
			disconnect(client);
			throw e;
		}
	}

	private void close(IMAPClient client) {
		try {
			// Logout errors are ignored because the socket is disconnected next in any case.
			client.logout();
		} catch (IOException e) {
			// 已断开
		}
		disconnect(client);
	}

	/**
	 * @return 符合条件的邮件序号
	 */
	private List<String> search(IMAPClient client, String criteria) {
		List<String> numbers = new ArrayList<String>();
		try {
			if (!client.search(criteria)) {
				throw refused("SEARCH " + criteria, client.getReplyString());
			}
		} catch (IOException e) {
			throw failed(e);
		}
		// CRs are removed so the MULTILINE "$" anchor matches at each line end.
		Matcher m = SEARCH.matcher(client.getReplyString().replace("\r", ""));
		while (m.find()) {
			// For example, group " 3 7" trims to "3 7" and splits into 3 and 7; an empty group
			// splits into one empty string, which is skipped.
			for (String n : m.group(1).trim().split(" +")) {
				if (!n.isEmpty()) {
					numbers.add(n);
				}
			}
		}
		return numbers;
	}

	/**
	 * 取一封邮件的一项内容（服务器答复中的字面量）
	 */
	private String fetch(IMAPClient client, String number, String item) {
		try {
			if (!client.fetch(number, "(" + item + ")")) {
				throw refused("FETCH " + number, client.getReplyString());
			}
		} catch (IOException e) {
			throw failed(e);
		}
		String reply = client.getReplyString();
		Matcher m = LITERAL.matcher(reply);
		if (!m.find()) {
			throw refused("FETCH " + number, reply);
		}
		int start = m.end();
		// Takes the n characters after the marker, capped at the reply length when the reply is
		// shorter.
		return reply.substring(start, Math.min(reply.length(), start + Integer.parseInt(m.group(1))));
	}
}
