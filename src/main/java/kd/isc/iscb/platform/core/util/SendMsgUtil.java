/*
 * Builds the text and links for execution notifications and sends short messages.
 * getStrContainData fills a template by finding delimited keys and resolving each one through
 * contentRevert. contentRevert formats dates, the state description and the run time, and builds
 * up to two failed log lines through getErrorMessage; for any other key it reads the field from
 * the execution record. The URL builders link to the execution form by primary key, and
 * sendShortMesagge turns a person list into phone numbers.
 */
package kd.isc.iscb.platform.core.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 发送消息util
 */
public class SendMsgUtil {
	private static final String FIELD_MODIFYTIME = "modifytime";

	private static final String FIELD_CREATETIME = "createtime";

	private static final String FIELD_END_TIME = "end_time";

	private static final String FIELD_START_TIME = "start_time";

	private static Log log = LogFactory.getLog(SendMsgUtil.class);

	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

	
	private static final String DATE_FORMAT_STR = "yyyy-MM-dd HH:mm:ss:SSS";// 日期格式

	
	/**
	 * This is used when no template is configured; contentRevert computes total_time, and the
	 * count keys are read directly from the record.
	 */
	private static String getDefaultContent() {
		return ResManager.loadKDString(
		    "{name}：{number}，执行状态：{state}，总数：{total_count}；其中 成功 {success_count}，失败 {failed_count}，"
		    + " 忽略 {ignored_count}；共执行{execute_count}次，最后一次执行从{start_time} 至 {end_time}，"
		    + "耗时：{total_time}；",
		    "SendMsgUtil_0", "isc-iscb-platform-core", new Object[0]);
	}

	
	/**
	 * 方法内容说明
	 * @param log
	 * @param template
	 *            需要替换的字符
	 * @param start
	 *            开始符 eg:"$["
	 * @param end
	 *            结束符 eg:"]"
	 * @param isSpecial
	 *            开始字符、结束字符是否是正则切不是开始符结束符是同一个字符 eg:"$",true
	 * @return
	 */
	public static String getStrContainData(DynamicObject log, String template, String start, String end,
	    boolean isSpecial) {
		if(StringUtils.isEmpty(template)){
			template = getDefaultContent();
		}
		String result = "";
		if (isSpecial) {
			// With isSpecial set, the delimiters are escaped for the regex, so "{" and "}" give
			// \{(.*?)\}; the lazy group takes the shortest key between a pair.
			start = "\\" + start;
			end = "\\" + end;
		}
		String regex = start + "(.*?)" + end;// 正则 参数parms regex = "\\$\\[(.*?)\\]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(template);
		String value = "";

		// The matcher keeps scanning the original template while template is reassigned, so a key
		// that appears twice is found twice, and the second replaceAll finds nothing left to
		// replace.
		while (matcher.find()) {
			String key = matcher.group(1);
			if (!key.contains(start) && !key.contains(end)) {// 要替换的参数value
				value = contentRevert(key, log);
				value = value == null ? ResManager.loadKDString("未填写", "SendMsgUtil_1", "isc-iscb-platform-core", new Object[0]) : value;
				// The search pattern always uses braces, whatever the delimiters. quoteReplacement
				// keeps any $ or \ in a value literal. Example: "{name} done" with name Job1 gives
				// "Job1 done".
				template = template.replaceAll("\\{"+key+"\\}", Matcher.quoteReplacement(value)); // 匹配到的数据替换成value
			}

		}
		result = template.trim();
		if (result.length() > 2000) {// 做点兼容处理
			result = result.substring(0, 2000);
		}
		return result;
	}

	public static String getUrlInfo(String pkId) {
		StringBuilder url = new StringBuilder();
		String domain = UrlService.getDomainContextUrl();
		url.append(domain).append("formId=").append(ISC_DATA_COPY_EXECUTION).append("&formId=").append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId).append("#/dform?formId=").append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId);
		return url.toString();
	}

	public static String getUrlInfoWithModal(String pkId) {
		StringBuilder url = new StringBuilder();
		String domain = UrlService.getDomainContextUrl();
		// Same link as getUrlInfo, with openStyle=modal appended after the hash route; the
		// execution notifications use this variant.
		url.append(domain).append("formId=").append(ISC_DATA_COPY_EXECUTION).append("&formId=").append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId).append("#/dform?formId=").append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId).append("&openStyle=modal");
		return url.toString();
	}

	public static void sendShortMesagge(String personInfo, String content){
		if (StringUtils.isEmpty(personInfo)) {
			return;
		}
		try {
			 ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
			 shortMessageInfo.setMessage(content);
			 List<String> phones = new ArrayList<>();
			 // Entries are separated by semicolons, and the phone is the part after the comma:
			 // "a,123;b,456" gives [123, 456]. An entry without a comma throws inside the try, so
			 // a warning is logged and nothing is sent.
			 String[] persons = personInfo.split(";");
			 Arrays.asList(persons).forEach(person->{
				 phones.add(person.split(",")[1]);
			 });
			 shortMessageInfo.setPhone(phones);
			 log.info(String.format("短信服务：发送消息:message:%s,phones:%s", content,phones));
			 // The log line above records the full content; the service receives the content
			 // passed through StringUtil.trim with a limit of 400.
			 shortMessageInfo.setMessage(StringUtil.trim(content,400));
			 ((IMessageService) ServiceFactory.getService(IMessageService.class)).sendShortMessage(shortMessageInfo);
			 log.info(String.format("[%s-%s]发送短信消息成功",RequestContext.get().getTraceId(),shortMessageInfo.getMessage()));
		} catch (Throwable e) {
			log.warn("短信服务发送短信失败!", e);
		}
	}
	private static String getErrorMessage(Long exeId) {
		QFilter qf = new QFilter("state", "=", "F");
		qf.and(new QFilter("data_copy_execution", "=", exeId));
		// Only failed logs (state F) of this execution are read, at most two. Each is written as
		// "{n}." followed by an optional candidate-key part and the message, one per line.
		DynamicObject[] logs = BusinessDataServiceHelper.load("isc_data_copy_exec_log", "id,message,judgefields", new QFilter[] {qf}, null, 0, 2);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < logs.length; i++) {
			DynamicObject log = logs[i];
			sb.append('{');
			sb.append(i + 1);
			sb.append("}.");
			if (StringUtils.isNotEmpty(log.getString("judgefields"))) {
				sb.append(String.format(ResManager.loadKDString("{源单候选键值 : %1$s}.", "SendMsgUtil_3", "isc-iscb-platform-core", new Object[0]), log.get("judgefields")));
			}
			sb.append(log.getString("message"));
			sb.append('\n');
		}
		return sb.toString();
	}

	
	/**
	 * 发送信息的内容处理
	 * 
	 * @param property
	 * @param exe
	 * @return
	 */
	private static String contentRevert(String property, DynamicObject exe) {
		switch (property) {
			case "error_message":
				return getErrorMessage(Long.valueOf(exe.getPkValue().toString()));
			case "state":
				return ExecutionStatus.getDescByStatus(exe.getString(property));
			case FIELD_MODIFYTIME:
			case FIELD_CREATETIME:
			case FIELD_START_TIME:
			case FIELD_END_TIME:
				Date date = exe.getDate(property);
				// A missing date returns null, which getStrContainData replaces with the
				// not-filled text.
				if (date != null) {
					return new SimpleDateFormat(DATE_FORMAT_STR).format(date);
				}
				return null;
			case "total_time":
				if (exe.getDate(FIELD_END_TIME) != null && exe.getDate(FIELD_START_TIME) != null) {

					// Whole seconds by integer division: a 3500 ms run gives "3" plus the seconds
					// suffix. If either time is missing, the result is a bare "0".
					return (exe.getDate(FIELD_END_TIME).getTime() - exe.getDate(FIELD_START_TIME).getTime()) / 1000 + String.format(ResManager.loadKDString("秒", "SendMsgUtil_4", "isc-iscb-platform-core", new Object[0]));
				}
				return "0";
		}
		// Any other key, such as total_count, is read as a string field of the execution record.
		return exe.getString(property);
	}
}
