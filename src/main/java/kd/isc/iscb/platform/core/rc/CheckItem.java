/*
 * Lists the health check items. Each item belongs to a group and owns an ordered list of risk
 * items. The constructor wraps each handler in a RiskItem numbered by the simple class name of the
 * handler. check runs the handlers in that order and merges every resource they flag into one
 * list, each result pointing back to its risk item. The constant name is the item number, so
 * Util.getCheckItem resolves a stored number through valueOf, and renaming a constant leaves saved
 * numbers unresolvable. getDesc gives the localized description of each item.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.apic.ApicDcSchemaAuthCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicDcSchemaPublishCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicDcSchemaTraceCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicDcTriggerAuthCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicDcTriggerPublishCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicDcTriggerTraceCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicLogCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicMetaAuthCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicMetaPublishCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicMetaTraceCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicSFAuthCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicSFPublishCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicSFTraceCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicScriptAuthCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicScriptPublishCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicScriptTraceCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicVCAuthCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicVCPublishCheck;
import kd.isc.iscb.platform.core.rc.apic.ApicVCTraceCheck;
import kd.isc.iscb.platform.core.rc.cn.DataSourceLinkCheck;
import kd.isc.iscb.platform.core.rc.cn.DataSourceLinkStateCheck;
import kd.isc.iscb.platform.core.rc.cn.DatabaseLinkCheck;
import kd.isc.iscb.platform.core.rc.cn.LinkLicenseExpiredCheck;
import kd.isc.iscb.platform.core.rc.cn.LinkMessageStateCheck;
import kd.isc.iscb.platform.core.rc.cn.LinkNoLicenseCheck;
import kd.isc.iscb.platform.core.rc.cn.LinkNoMessageCheck;
import kd.isc.iscb.platform.core.rc.cn.LinkSourceCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyExecLogCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyExecutionCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyLogOnOffCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyMapOnOffCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyTriggerMsgStateCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyTriggerNoMsgCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyTriggerOffAllCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyTriggerOffTraceCheck;
import kd.isc.iscb.platform.core.rc.datacopy.DataCopyTriggerThreadCheck;
import kd.isc.iscb.platform.core.rc.message.MqLicenseExpiredCheck;
import kd.isc.iscb.platform.core.rc.message.MqNoLicenseCheck;
import kd.isc.iscb.platform.core.rc.message.MqServerStateCheck;
import kd.isc.iscb.platform.core.rc.other.EnableControlCheck;
import kd.isc.iscb.platform.core.rc.other.EnableHttpTraceCheck;
import kd.isc.iscb.platform.core.rc.other.EnableTraceCheck;
import kd.isc.iscb.platform.core.rc.other.EventPushTypeCheck;
import kd.isc.iscb.platform.core.rc.other.LicenseInfoCheck;

/**
 * 健康度检测的检测项：所属组别、编号（即常量名）、说明，以及它的风险项（编号为处理器的类名）。
 */
public enum CheckItem {

	/**
	 * The handlers are created once, when the enum class initializes, and are shared by every call
	 * to check. Any state a handler keeps therefore carries over between runs and between threads.
	 */
	apic_auth(Group.apic, new ApicDcSchemaAuthCheck(), new ApicDcTriggerAuthCheck(), new ApicMetaAuthCheck(), new ApicSFAuthCheck(),
			new ApicScriptAuthCheck(), new ApicVCAuthCheck()),
	apic_publish(Group.apic, new ApicDcSchemaPublishCheck(), new ApicDcTriggerPublishCheck(), new ApicMetaPublishCheck(),
			new ApicSFPublishCheck(), new ApicScriptPublishCheck(), new ApicVCPublishCheck()),
	apic_trace(Group.apic, new ApicDcSchemaTraceCheck(), new ApicDcTriggerTraceCheck(), new ApicMetaTraceCheck(),
			new ApicSFTraceCheck(), new ApicScriptTraceCheck(), new ApicVCTraceCheck()),
	/**
	 * An item may hold a single risk item, whose number is then the handler class name, here
	 * ApicLogCheck.
	 */
	apic_log(Group.apic, new ApicLogCheck()),
	/**
	 * The results of the four handlers are concatenated without merging, so a resource flagged by
	 * two of them appears twice, once per risk item.
	 */
	cn_state(Group.cn, new DatabaseLinkCheck(), new DataSourceLinkCheck(), new DataSourceLinkStateCheck(), new LinkSourceCheck()),
	cn_license(Group.cn, new LinkNoLicenseCheck(), new LinkLicenseExpiredCheck()),
	cn_message(Group.cn, new LinkNoMessageCheck(), new LinkMessageStateCheck()),
	dc_execlog(Group.datacopy, new DataCopyExecLogCheck()),
	dc_execution(Group.datacopy, new DataCopyExecutionCheck()),
	dc_log(Group.datacopy, new DataCopyLogOnOffCheck(), new DataCopyMapOnOffCheck()),
	dc_trigger(Group.datacopy, new DataCopyTriggerOffAllCheck(), new DataCopyTriggerOffTraceCheck(), new DataCopyTriggerThreadCheck()),
	dc_message(Group.datacopy, new DataCopyTriggerNoMsgCheck(), new DataCopyTriggerMsgStateCheck()),
	mq_state(Group.message, new MqServerStateCheck()),
	mq_license(Group.message, new MqNoLicenseCheck(), new MqLicenseExpiredCheck()),
	app_params(Group.other, new EnableTraceCheck(), new EnableHttpTraceCheck(), new EnableControlCheck(), new EventPushTypeCheck()),
	/**
	 * The last constant. getDesc has no case for it and reaches it through default.
	 */
	license(Group.other, new LicenseInfoCheck());

	/**
	 * 检测项的组别
	 */
	public enum Group {
		/**
		 * The constant names themselves serve as group names.
		 */
		apic, cn, datacopy, message, other
	}

	/**
	 * Each item belongs to one group. getGroupName returns this constant, not a localized text.
	 */
	private final Group group;
	/**
	 * Filled once in the constructor and never changed afterward. The order of the handlers
	 * argument is the order in which check runs them.
	 */
	private final List<RiskItem> riskItems = new ArrayList<>();

	/**
	 * Varargs lets each constant list any number of handlers. An item with none would have no risk
	 * items, and check would always return an empty list for it.
	 */
	private CheckItem(Group group, RiskHandler... handlers) {
		this.group = group;
		for (RiskHandler handler : handlers) {
			// Because the number is the class name, numbers are unique across all items only while
			// no handler class appears twice. None does in the list above.
			riskItems.add(new RiskItem(handler.getClass().getSimpleName(), handler));
		}
	}

	public Group getGroupName() {
		return group;
	}

	/**
	 * The number is the constant name, for example cn_license, which Util.getCheckItem turns back
	 * into the constant.
	 */
	public String getNumber() {
		return name();
	}

	/**
	 * Loads a localized description by resource keys CheckItem_0 to CheckItem_15 in declaration
	 * order. A new constant added without its own case falls to default and is described as
	 * license usage.
	 */
	public String getDesc() {
		switch (this) {
			case apic_auth:
				return ResManager.loadKDString("API授权校验", "CheckItem_0", "isc-iscb-platform-core", new Object[0]);
			case apic_publish:
				return ResManager.loadKDString("API发布到开放平台", "CheckItem_1", "isc-iscb-platform-core", new Object[0]);
			case apic_trace:
				return ResManager.loadKDString("API业务调用跟踪", "CheckItem_2", "isc-iscb-platform-core", new Object[0]);
			case apic_log:
				return ResManager.loadKDString("API调用日志存量", "CheckItem_3", "isc-iscb-platform-core", new Object[0]);
			case cn_state:
				return ResManager.loadKDString("连接配置与数据源的连接状态", "CheckItem_4", "isc-iscb-platform-core", new Object[0]);
			case cn_license:
				return ResManager.loadKDString("连接配置的许可", "CheckItem_5", "isc-iscb-platform-core", new Object[0]);
			case cn_message:
				return ResManager.loadKDString("连接异常通知", "CheckItem_6", "isc-iscb-platform-core", new Object[0]);
			case dc_execlog:
				return ResManager.loadKDString("集成方案执行日志存量", "CheckItem_7", "isc-iscb-platform-core", new Object[0]);
			case dc_execution:
				return ResManager.loadKDString("集成方案执行结果存量", "CheckItem_8", "isc-iscb-platform-core", new Object[0]);
			case dc_log:
				return ResManager.loadKDString("集成方案的日志与ID映射记录", "CheckItem_9", "isc-iscb-platform-core", new Object[0]);
			case dc_trigger:
				return ResManager.loadKDString("启动方案的跟踪与线程配置", "CheckItem_10", "isc-iscb-platform-core", new Object[0]);
			case dc_message:
				return ResManager.loadKDString("启动方案的消息通知", "CheckItem_11", "isc-iscb-platform-core", new Object[0]);
			case mq_state:
				return ResManager.loadKDString("消息服务器状态", "CheckItem_12", "isc-iscb-platform-core", new Object[0]);
			case mq_license:
				return ResManager.loadKDString("消息服务器的许可", "CheckItem_13", "isc-iscb-platform-core", new Object[0]);
			case app_params:
				return ResManager.loadKDString("应用参数配置", "CheckItem_14", "isc-iscb-platform-core", new Object[0]);
			default:
				return ResManager.loadKDString("许可使用情况", "CheckItem_15", "isc-iscb-platform-core", new Object[0]);
		}
	}

	/**
	 * 依次执行各风险项，返回所有有风险的资源。
	 */
	public List<CheckResult> check() {
		// Results keep handler order, and a handler returning an empty list adds nothing. An
		// exception from any handler ends the whole check, and the results gathered so far are
		// lost.
		List<CheckResult> results = new ArrayList<>();
		for (RiskItem item : riskItems) {
			// The risk item is passed in so the handler can attach it to each CheckResult it
			// builds, as RiskHandler.query does.
			results.addAll(item.handler.check(item));
		}
		return results;
	}
}
