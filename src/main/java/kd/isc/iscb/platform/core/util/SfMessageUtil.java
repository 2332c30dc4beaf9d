/*
 * Loads the active notification settings of a service flow and turns them into messages sent when
 * a flow run completes, fails or is terminated. getServiceFlowMessage reads the flow's enabled
 * notification records and groups one MessageInfo per matching run event. A caller wraps each
 * MessageInfo in a CompiledMessageInfo, which compiles the recipient variables and the title and
 * content templates once against a context map. It then calls buildMessageAndSend for each
 * Execution to fill in the text, resolve recipients and send through the channel named by
 * target_system.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.dc.e.MessageSendUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;

public class SfMessageUtil implements Const {

	private static final Log logger = LogFactory.getLog(SfMessageUtil.class);

	/**
	 * Only records with status "1" for the given flow are loaded; a flow with none yields an empty
	 * map, not null.
	 */
	public static Map<Event, List<MessageInfo>> getServiceFlowMessage(long flowId) {
		QFilter[] qFilters = QFilterUtil.builder()
				.put("flow", "=", flowId)
				.put("status", "=", "1").build();
		DynamicObject[] msgObjs = BusinessDataServiceHelper.load("isc_flow_notification",
				"id,flow,execute,target_system,notice_method,recipient,recipient_noterp,recipientvar_erp,recipientvar_noterp,title,content,position,notifytype",
				qFilters);
		Map<Event, List<MessageInfo>> msgMap = new HashMap<>();
		for (DynamicObject msg : msgObjs) {
			parseEvent(msg, msgMap);
		}
		return msgMap;
	}

	/**
	 * The match is a substring test on the enum constant names, so one record whose execute text
	 * names several states is added under each matching event, as a separate MessageInfo instance
	 * each time; renaming a MessageProcessState constant changes which records match.
	 */
	private static void parseEvent(DynamicObject msg, Map<Event, List<MessageInfo>> msgMap) {
		String execute = msg.getString("execute");
		if (execute.contains(MessageProcessState.Complete.name())) {
			createAndAdd(msg, msgMap, Event.ON_COMPLETED);
		}
		if (execute.contains(MessageProcessState.Failed.name())) {
			// The Failed state is delivered on the suspended event, matching the pairing in
			// MessageProcessState.
			createAndAdd(msg, msgMap, Event.ON_SUSPENED);
		}
		if (execute.contains(MessageProcessState.Terminated.name())) {
			createAndAdd(msg, msgMap, Event.ON_TERMINATED);
		}
	}

	private static void createAndAdd(DynamicObject msg, Map<Event,List<MessageInfo>> msgMap,Event event ) {
		List<MessageInfo> msgObjList = msgMap.computeIfAbsent(event, k -> new ArrayList<>());
		msgObjList.add(new MessageInfo(msg));
	}

	/**
	 * Merges fixed user ids, the ids kept from recipient_noterp, persons found for the position,
	 * and persons from evaluating the compiled variables against this execution, then passes the
	 * combined list through MessageSendUtil's filtering and length check.
	 */
	public static List<Long> getMessagePerson(CompiledMessageInfo compiledInfo, Execution e) {
		MessageInfo info = compiledInfo.messageInfo;
		List<Long> recipients = new ArrayList<>();
		if(info.recipient != null){
			recipients.addAll(info.recipient);
		}
		if(info.recipient_noterp != null){
			recipients.addAll(info.recipient_noterp);
		}
		if(info.position != null){
			recipients.addAll(MessageSendUtil.getPersonByPosition(info.position));
		}
		if(!compiledInfo.innerRecipientVariableFormats.isEmpty()){
			List<Long> inner_person = parsePerson(compiledInfo.innerRecipientVariableFormats,e);
			// A warning is logged, but sending continues, when no variable resolved or fewer
			// persons came back than variables were configured, for example two variables yielding
			// one id.
			if(inner_person.isEmpty() || info.recipientvar_erp.size() > inner_person.size()){
				logger.warn(String.format("根据苍穹用户（变量）:%s,获取到的实际变量值为：%s",info.recipientvar_erp.toString(),inner_person.toString()));
			}
			recipients.addAll(inner_person);
		}
		if(info.recipientvar_noterp != null && !info.recipientvar_noterp.isEmpty()){
			List<Long> outer_person = parsePerson(compiledInfo.outerRecipientVariableFormats,e);
			if(outer_person.isEmpty() || info.recipientvar_noterp.size() > outer_person.size()){
				logger.warn(String.format("根据非苍穹用户（变量）:%s,获取到的实际变量值为：%s",info.recipientvar_noterp.toString(),outer_person.toString()));
			}
			recipients.addAll(outer_person);
		}
		Set<Long> desiredRecipients = MessageSendUtil.getDesiredRecipients(recipients);
		MessageSendUtil.checkRecipientsLength(desiredRecipients);
		return new ArrayList<>(desiredRecipients);
	}

	/**
	 * A script that throws is logged and skipped, so one bad variable does not stop the others
	 * from being resolved; null results add nothing.
	 */
	private static List<Long> parsePerson(Set<Script> vars,Execution e){
		List<Long> ids = new ArrayList<>();
		Object id = null;
		for (Script script : vars) {
			try {
				id = script.eval(e);
				if(id != null){
					selectAndAddPersonIds(id,ids);
				}
			}catch (Exception err){
				logger.warn(String.format("人员变量解析错误，当前人员变量为：%s,解析之后人员为：%s",script.toString(),id),err);
			}
		}
		return ids;
	}
	/**
	 * Unwraps a script result: a map contributes its "id" entry unless that converts to 0, and a
	 * collection is walked recursively. For example, a list holding a map with id 5, a map with id
	 * 0 and the value 7 adds 5 and then the result of D.l(7).
	 */
	private static void selectAndAddPersonIds(Object id,List<Long> ids){
		if(id instanceof Map){
			Map map = (Map) id;
			long tmp = D.l(map.get("id"));
			if(tmp!=0){
				ids.add(tmp);
			}
		}else if(id instanceof Collection){
			Collection tmp = (Collection) id;
			for (Object o : tmp) {
				selectAndAddPersonIds(o,ids);
			}
		}
		else {
			ids.add(D.l(id));
		}
	}

	/**
	 * Holds one notification record with its delimited text fields already split into sets; its
	 * fields are read directly by the outer class and by CompiledMessageInfo.
	 */
	public static class MessageInfo {
		private String target_system;
		private String channel;
		private Set<Long> recipient;
		private Set<Long> recipient_noterp;
		private Set<String> recipientvar_erp;
		private Set<String> recipientvar_noterp;
		private String title;
		private String content;
		private String position;
		private String notifytype;

		MessageInfo(DynamicObject msg) {
			this(msg.getString("target_system"), msg.getString("notice_method"), msg.getString("recipient"), msg.getString("recipient_noterp"),
					msg.getString("recipientvar_erp"), msg.getString("recipientvar_noterp"),
					msg.getString("title"), msg.getString("content"), msg.getString("position"), msg.getString("notifytype"));
		}


		MessageInfo(String target_system,String channel,String recipient,String recipient_noterp,String recipientvar_erp,String recipientvar_noterp,
					String title, String content,String position,String notifytype){
			this.target_system = target_system;
			this.channel = channel;
			this.recipient = splitUserIds(recipient);
			this.recipient_noterp = splitUserPhone(recipient_noterp);
			this.recipientvar_erp = getVars(recipientvar_erp);
			this.recipientvar_noterp = getVars(recipientvar_noterp);
			this.title = title;
			this.content = content;
			this.position = position;
			this.notifytype = notifytype;
		}

		/**
		 * An empty or null string gives an empty set; otherwise the ids come from
		 * MessageSendUtil.matcher.
		 */
		private Set<Long> splitUserIds(String idListStr){
			Set<Long> ids = new HashSet<>();
			if(StringUtils.isEmpty(idListStr)){return ids;}
			ids.addAll(MessageSendUtil.matcher(idListStr));
			return ids;
		}

		/**
		 * Expects ";"-separated entries, each with at least two comma-separated fields; only the
		 * second field of each entry is kept, converted with D.l, so "a,5;b,6" gives the two
		 * values from "5" and "6".
		 */
		private Set<Long> splitUserPhone(String recipient_noterp) {
			Set<Long> phones = new HashSet<>();
			if(StringUtils.isEmpty(recipient_noterp)){return phones;}
			String[] userPhones = recipient_noterp.split(";");
			if(userPhones.length > 0){
				Arrays.asList(userPhones).forEach(person -> phones.add(D.l(person.split(",")[1])));
			}
			return phones;
		}

		/**
		 * Splits on ";" into a set, so a variable listed twice is compiled and evaluated once.
		 */
		private Set<String> getVars(String varStr){
			if(StringUtils.isEmpty(varStr)){return new HashSet<>();}
			String[] vars = varStr.split(";");
			return new HashSet<>(Arrays.asList(vars));
		}
	}

	/**
	 * Pairs each process property path used in message templates with a localized label; the paths
	 * are the same ones that appear as #{...} placeholders in the default title and content.
	 */
	public enum SfProperty{
		number("$process.flow.number",new MultiLangEnumBridge("编码", "SfMessageUtil_3", "isc-iscb-platform-core")),
		name("$process.flow.name",new MultiLangEnumBridge("名称", "SfMessageUtil_4", "isc-iscb-platform-core")),
		state("$process.state",new MultiLangEnumBridge("执行状态", "SfMessageUtil_5", "isc-iscb-platform-core")),
		version("$process.flow.version",new MultiLangEnumBridge("版本号", "SfMessageUtil_6", "isc-iscb-platform-core")),
		creator("$process.creator.name",new MultiLangEnumBridge("发起人", "SfMessageUtil_7", "isc-iscb-platform-core")),
		modifier("$process.modifier.name",new MultiLangEnumBridge("修改人", "SfMessageUtil_8", "isc-iscb-platform-core")),
		created_time("$process.created_time",new MultiLangEnumBridge("创建时间", "SfMessageUtil_9", "isc-iscb-platform-core"));


		private final String pro;
		private final MultiLangEnumBridge desc;

		SfProperty(String pro, MultiLangEnumBridge desc) {
			this.pro = pro;
			this.desc = desc;
		}

		public String getDesc() {
			return desc.loadKDString();
		}

		public String getPro() {
			return pro;
		}
	}


	/**
	 * Built once per notification and context, then reused: buildMessageAndSend evaluates the
	 * precompiled scripts and formats against each Execution instead of parsing again.
	 */
	public static class CompiledMessageInfo {
		private MessageInfo messageInfo;

		private Set<Script> innerRecipientVariableFormats;
		private Set<Script> outerRecipientVariableFormats;

		private Format titleFormat;
		private Format contentFormat;

		private static String getDefaultContent(){
			return ResManager.loadKDString("#{$process.flow.name}（#{$process.flow.number}）：状态 : #{$process.state}，由#{$process.creator.name} 在 #{$process.created_time} 发起。",
					"SfMessageUtil_0", "isc-iscb-platform-core");
		}

		private static String getDefaultTitle(){
			return ResManager.loadKDString("服务流程“#{$process.flow.name}”通知",
					"SfMessageUtil_1", "isc-iscb-platform-core");
		}

		public CompiledMessageInfo(MessageInfo messageInfo, Map<String, Object> ctx) {
			this.messageInfo = messageInfo;
			this.innerRecipientVariableFormats = compilePersons(this.messageInfo.recipientvar_erp, ctx);
			this.outerRecipientVariableFormats = compilePersons(this.messageInfo.recipientvar_noterp, ctx);
			// An empty title or content falls back to the localized default template, so every
			// message has text even when none was configured.
			this.titleFormat = Format.parse(StringUtils.isEmpty(messageInfo.title) ? getDefaultTitle() : messageInfo.title, ctx);
			this.contentFormat = Format.parse(StringUtils.isEmpty(messageInfo.content) ? getDefaultContent() : messageInfo.content, ctx);
		}

		private Set<Script> compilePersons(Set<String> recipientVars, Map<String, Object> ctx) {
			Set<Script> scripts = new HashSet<>(recipientVars.size());
			for (String person : recipientVars) {
				Script personFormat = Script.compile(person, ctx);
				scripts.add(personFormat);
			}
			return scripts;
		}

		/**
		 * The content gets an extra line naming the run's "number" property, and target_system
		 * must equal a MessageType constant name, since valueOf throws IllegalArgumentException
		 * for any other value.
		 */
		public void buildMessageAndSend(Execution e) {
			MessageType.Message message = new MessageType.Message();
			message.setFinalMsgTitle(titleFormat.translate(e));
			message.setFinalMsgContent(contentFormat.translate(e) + "\r\n"
					+ String.format(ResManager.loadKDString("请前往菜单“集成管理-服务编排-流程实例“查看编码是%s的流程实例进行分析处理。",
					"SfMessageUtil_2", "isc-iscb-platform-core"), e.getRuntime().getProperties().get("number")));
			message.setNoticeMethod(messageInfo.channel);
			message.setRecipients(SfMessageUtil.getMessagePerson(this, e));
			message.setContentUrl(getQuickUrl(e.getRuntime().getId()));
			message.setNotifyType(messageInfo.notifytype);
			MessageType.valueOf(messageInfo.target_system).send(message);
		}

		/**
		 * Builds a link that opens the process instance form for the given run id as a modal,
		 * relative to the current domain context URL.
		 */
		private String getQuickUrl(String id) {
			StringBuilder url = new StringBuilder();
			url.append(UrlService.getDomainContextUrl())
					.append("?formId=").append("isc_sf_proc_inst")
					.append("&pkId=").append(id)
					.append("&openStyle=modal");
			return url.toString();
		}
	}


	public enum MessageProcessState{
		Failed(Event.ON_SUSPENED,new MultiLangEnumBridge("已失败", "SfMessageUtil_10", "isc-iscb-platform-core")),
		Complete(Event.ON_COMPLETED,new MultiLangEnumBridge("已结束", "SfMessageUtil_11", "isc-iscb-platform-core")),
		Terminated(Event.ON_TERMINATED,new MultiLangEnumBridge("已撤销", "SfMessageUtil_12", "isc-iscb-platform-core"));

		private Event event;
		private MultiLangEnumBridge desc;

		MessageProcessState(Event event,MultiLangEnumBridge desc){
			this.event = event;
			this.desc = desc;
		}

		/**
		 * Returns the localized label of the state bound to the event, or null when no state uses
		 * that event.
		 */
		public static String getStateByEvent(Event event){
			for(MessageProcessState state : values()){
				if(state.event == event){
					return state.desc.loadKDString();
				}
			}
			return null;
		}
	}

}
