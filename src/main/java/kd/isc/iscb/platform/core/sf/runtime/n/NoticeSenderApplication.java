/*
 * A flow node that sends a notice built from a template message. Each invoke clones the template
 * and fills title and content by translating the formats against the execution. It can append the
 * instance number, collects user ids from the message's recipient expressions, and hands the
 * message to its MessageType for sending.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.format.Format;

/**
 * 通知节点：按执行填好标题、内容和接收人（固定人员加变量中的人员），经接收系统发送。
 */
public class NoticeSenderApplication implements Application {
	private final MessageType type;
	private final Format title;
	private final Format content;
	private final MessageType.Message message;
	private final boolean sendFlowDetails;

	public NoticeSenderApplication(MessageType type, Format title, Format content, MessageType.Message message,
			boolean sendFlowDetails) {
		this.type = type;
		this.title = title;
		this.content = content;
		this.message = message;
		this.sendFlowDetails = sendFlowDetails;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// The template is cloned so the shared message is never modified by the title, content and
		// recipients of one run.
		MessageType.Message m = message.clone();
		m.setFinalMsgTitle(title.translate(e));
		String text = content.translate(e);
		if (sendFlowDetails) {
			// The localized label is appended after a CRLF, with the instance number formatted
			// into it.
			text = text + "\r\n" + String.format(ResManager.loadKDString("服务流程实例编码：%s", "NoticeSenderApplication_0",
					"isc-iscb-platform-core", new Object[0]), ProcessRuntime.getNumber(e.getRuntime()));
		}
		m.setFinalMsgContent(text);
		List<Long> ids = new ArrayList<Long>();
		for (ExprGetter getter : m.getRecipientsVar()) {
			addIds(getter.get(e), ids);
		}
		// The recipients are replaced with the ids gathered here; an empty list is still set when
		// no expression yields an id.
		m.setRecipients(ids);
		type.send(m);
	}

	/**
	 * 变量中的人员：id、含 id 的 Map，或它们的集合
	 */
	private static void addIds(Object value, List<Long> ids) {
		// This recurses through nested values; for example, [5, {id: 7}, [0, 9]] yields 5, 7 and
		// 9, because 0 is skipped.
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				addIds(o, ids);
			}
		} else if (value instanceof Map) {
			addIds(((Map<?, ?>) value).get("id"), ids);
		} else if (D.l(value) != 0L) {
			ids.add(D.l(value));
		}
	}
}
