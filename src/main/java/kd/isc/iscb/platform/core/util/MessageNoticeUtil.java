/*
 * Pushes a warning-type message to the platform message center for a set of user ids, taking the
 * title and notify channels from a notice configuration. sendCosmicMessage builds the MessageInfo
 * through getMessageInfo, replaces the content with the trimmed form from MessageSendUtil, sends
 * it and logs the id that the service returns.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.isc.iscb.platform.core.dc.e.MessageSendUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 消息中心消息推送
 */
public class MessageNoticeUtil {

	private static final Log log = LogFactory.getLog(MessageSender.class);

	/**
	 * 消息推送
	 * @param ids
	 *            接收人ID
	 * @param content
	 *            消息内容
	 * @param notice
	 *            通知配置
	 */
	public static void sendCosmicMessage(Set<Long> ids, String content, DynamicObject notice) {// 整个消息的主体信息
		MessageInfo messageInfo = getMessageInfo(content, ids, notice);

		// This replaces the untrimmed content that getMessageInfo set, so the message center
		// receives the trimmed text.
		messageInfo.setContent(MessageSendUtil.getTrimContent(content));
		long id = ((IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class)).sendMessage(messageInfo);
		log.info("消息中心返回的消息id:" + id);
	}

	/**
	 * 获取 MessageInfo
	 * @param content
	 * @param ids
	 * @param notice
	 * @return
	 */
	private static MessageInfo getMessageInfo(String content, Set<Long> ids, DynamicObject notice) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setType("warning");
		messageInfo.setUserIds(new ArrayList<>(ids));
		messageInfo.setTag(ResManager.loadKDString("集成云", "MessageNoticeUtil_0", "isc-iscb-platform-core", new Object[0]));
		messageInfo.setTitle(notice.getString("msg_title"));
		messageInfo.setContent(content);
		String notifytype = D.s(notice.getString("notifytype"));
		// Only a value wrapped in commas is used, with the outer commas removed: ",a,b," becomes
		// "a,b". Any other form leaves the notify type unset.
		if (notifytype != null && notifytype.startsWith(",") && notifytype.endsWith(",")) {
			String substring = notifytype.substring(1, notifytype.length() - 1);
			messageInfo.setNotifyType(substring);
		}
		return messageInfo;
	}
}
