/*
 * Defines the ways a message can be delivered, each an enum constant with a display name, a map of
 * the notice methods it supports and its own send implementation. Message carries what send needs:
 * the notice method, the recipient ids, the already built title and content, a context label for
 * logging, a content URL and a notify type. The COSMIC constant handles only "system_message". It
 * splits recipients by whether an id's decimal text looks like a mobile number. Those ids get a
 * short message through IMessageService, and the rest get a message-center message through
 * IMessageCenterService.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.isc.iscb.platform.core.dc.e.MessageSendUtil;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 枚举类MessageType 消息发送的方式
 */
public enum MessageType {
	
	/**
	 * 当前苍穹
	 */
	COSMIC(new Pair<>("COSMIC", new MultiLangEnumBridge("当前苍穹", "MessageType_0", "isc-iscb-platform-core")),
			new Pair[] {
			new Pair<>("system_message", new MultiLangEnumBridge("系统消息", "MessageType_1", "isc-iscb-platform-core")),
	}) {

		// Does nothing for any notice method other than "system_message". Both sends can happen in
		// one call when the recipients mix phone-like ids and user ids.
		@Override
		public void send(Message message) {
			if ("system_message".equals(message.noticeMethod)) {
				Set<Long> recipients = message.recipients;
				String msgContent = message.getFinalMsgContent();
				List<String>recipient_phone=new ArrayList<>(recipients.size());
				List<Long>recipient_sys=new ArrayList<>(recipients.size());
				// 手机号形式的接收人发短信，其余按系统用户发消息中心
				for(Long recipient:recipients) {
					// For example, the id 13812345678 matches PHONE_REGEX and goes to SMS, while
					// 1001 goes to the message center.
					if(String.valueOf(recipient).matches(PHONE_REGEX)) {
						recipient_phone.add(String.valueOf(recipient));
					}else {
						recipient_sys.add(recipient);
					}
				}
				if(recipient_phone.size()>0) {
					ShortMessageInfo shortMessageInfo=new ShortMessageInfo();
					shortMessageInfo.setMessage(msgContent);
					shortMessageInfo.setPhone(recipient_phone);
					// The log records the full content before it is replaced by the version passed
					// through StringUtil.trim with a limit of 400.
					log.info(message.getContext().text+" 待发送的短信消息体："+shortMessageInfo);
					shortMessageInfo.setMessage(StringUtil.trim(msgContent,400));
					IMessageService messageService = ServiceFactory.getService(IMessageService.class);
					messageService.sendShortMessage(shortMessageInfo);
				}
				if(recipient_sys.size()>0) {
					MessageInfo messageInfo = new MessageInfo();
					messageInfo.setType("message");
					messageInfo.setUserIds(recipient_sys);
					messageInfo.setTag(ResManager.loadKDString("集成云", "MessageType_2", "isc-iscb-platform-core",new Object[0]));
					messageInfo.setTitle(message.getFinalMsgTitle());
					messageInfo.setContent(msgContent);
					messageInfo.setContentUrl(message.getContentUrl());
					String notifyType = message.getNotifyType();
					// A value wrapped in commas, such as ",a,b,", is stripped to "a,b". Any other
					// non-null value, such as "a,b", is not set on the message at all.
					if (notifyType != null && notifyType.startsWith(",") && notifyType.endsWith(",")) {
					    String substring = notifyType.substring(1, notifyType.length() - 1);
					    messageInfo.setNotifyType(substring);
					}
					// Replaces the content set above, so the message center receives what
					// MessageSendUtil.getTrimContent returns.
					messageInfo.setContent(MessageSendUtil.getTrimContent(msgContent));
					long id = ServiceFactory.getService(IMessageCenterService.class).sendMessage(messageInfo);
					log.info(message.getContext().text+"消息中心返回的消息id:"+id);
				}
			}
		}
	} ;

	/**
	 * message“强”类型:名字/消息类型
	 * 类型名字 key:消息类型
	 */
	private Pair<String, MultiLangEnumBridge> name;
	/**
	 * Keyed by notice-method code, for example "system_message" for COSMIC.
	 */
	private Map<String,MultiLangEnumBridge> types;
	/**
	 * Matches 11 digits that start with 1, followed by a digit from 3 to 9.
	 */
	private static final String PHONE_REGEX="^1[3-9]\\d{9}$";
	
	public Pair<String, MultiLangEnumBridge> getName() {
		return name;
	}

	public Map<String, MultiLangEnumBridge> getTypes() {
		return types;
	}

	/**
	 * If two pairs share a key, the later pair's label wins because of HashMap.put.
	 */
	private MessageType(Pair<String, MultiLangEnumBridge> name, Pair<String, MultiLangEnumBridge>[] typeArray) {
		this.name = name;
		types = new HashMap<>(typeArray.length);
		for (Pair<String, MultiLangEnumBridge> type : typeArray) {
			types.put(type.getA(), type.getB());
		}
	}

	public static class Message {
		/**
		 * 通知方式 key:具体消息的方式
		 */
		private String noticeMethod;
		/**
		 * 通知用户
		 */
		private Set<Long> recipients;
		/**
		 * 通知用变量 变量一般是接口收集到的数据的表达式，需要让执行器事先算好，再取值放到recipients里 一个表达式会对应取到多个人，因此用list存放
		 */
		private List<ExprGetter> recipientsVar;
		/**
		 * 最终组成的消息标题
		 */
		private String finalMsgTitle;
		/**
		 * 最终组成的消息内容
		 */
		private String finalMsgContent;
		/**
		 * Defaults to FLOW_MESSAGE, so send's log lines are prefixed with that label unless a
		 * caller sets another context.
		 */
		private Context context= Context.FLOW_MESSAGE;
		private String contentUrl;
		private String notifyType;

		public String getNoticeMethod() {
			return noticeMethod;
		}

		public void setNoticeMethod(String method) {
			this.noticeMethod = method;
		}

		public Set<Long> getRecipients() {
			return recipients;
		}
		/**
		 * Merges into the existing set instead of replacing it, so repeated calls accumulate
		 * recipients and duplicate ids collapse. Use resetRecipients to replace them.
		 */
		public void setRecipients(List<Long> recipients) {
			if (this.recipients == null) {
				this.recipients = new HashSet<>();
			}
			this.recipients.addAll(recipients);
		}
		public void resetRecipients(List<Long> recipients){
			this.recipients=new HashSet<>(recipients);
		}
		public List<ExprGetter> getRecipientsVar() {
			return recipientsVar;
		}
		

		public void setRecipientsVar(List<ExprGetter> recipients_var) {
			this.recipientsVar = recipients_var;
		}

		public String getFinalMsgTitle() {
			return finalMsgTitle;
		}

		public void setFinalMsgTitle(String finalMsgTitle) {
			this.finalMsgTitle = finalMsgTitle;
		}

		public String getFinalMsgContent() {
			return finalMsgContent;
		}
		public Context getContext() {
			return context;
		}
		public void setContext(Context context) {
			this.context = context;
		}
		public void setFinalMsgContent(String finalMsgContent) {
			this.finalMsgContent = finalMsgContent;
		}

		public String getContentUrl() {
			return contentUrl;
		}

		public void setContentUrl(String contentUrl) {
			this.contentUrl = contentUrl;
		}

		public String getNotifyType() {
			return this.notifyType;
		}
		public void setNotifyType(String notifyType) {
			this.notifyType = notifyType;
		}


		private enum Context{
			ISC_MESSAGE(new MultiLangEnumBridge("启动方案", "MessageType_3", "isc-iscb-platform-core")),
			FLOW_MESSAGE(new MultiLangEnumBridge("服务流程", "MessageType_4", "isc-iscb-platform-core")),
			LINK_MESSAGE(new MultiLangEnumBridge("连接配置", "MessageType_5", "isc-iscb-platform-core"));
			private MultiLangEnumBridge text;

			Context(MultiLangEnumBridge text) {
				this.text = text;
			}
		}

		/**
		 * Both collections are copied, so changes to the clone's recipients do not reach this
		 * message. Both recipients and recipientsVar must be non-null, since the copy constructors
		 * need a source.
		 */
		@Override
		public Message clone() {
			Message message = new Message();
			message.noticeMethod = this.noticeMethod;
			message.recipients = new HashSet<>(this.recipients);
			message.recipientsVar = new ArrayList<>(this.recipientsVar);
			message.finalMsgTitle = this.finalMsgTitle;
			message.finalMsgContent = this.finalMsgContent;
			message.context = this.context;
			message.contentUrl = this.contentUrl;
			message.notifyType = this.notifyType;
			return message;
		}
	}

	/**
	 * Each constant supplies its own delivery, and COSMIC is the only one.
	 */
	public abstract void send(Message message);
	private static final Log log =LogFactory.getLog(MessageType.class);

}
