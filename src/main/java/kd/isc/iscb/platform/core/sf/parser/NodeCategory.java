/*
 * Lists every kind of node a service flow can hold, and ties each kind to the ID of its editor
 * form and to a parser for its definition. Each constant overrides the two abstract methods, and
 * some also override getServiceFlowNodeTips to return localized performance advice. getParser
 * builds a new parser object on every call, so no parser instance is shared through the enum. The
 * tips method falls back to a localized "none" text. Lane returns null instead of a parser, so a
 * caller that asks for a parser must handle its absence.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.n.ApiInvokerParser;
import kd.isc.iscb.platform.core.sf.parser.n.BillSplittingParser;
import kd.isc.iscb.platform.core.sf.parser.n.BlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCompParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataConversionParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopyParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopySchemaParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataCopyTriggerParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataLoaderParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataRetrieverParser;
import kd.isc.iscb.platform.core.sf.parser.n.EmptyNodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.EndTerminationParser;
import kd.isc.iscb.platform.core.sf.parser.n.EpmJobInvokeParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventRaiserParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.ExternalWorkflowParser;
import kd.isc.iscb.platform.core.sf.parser.n.FieldMappingParser;
import kd.isc.iscb.platform.core.sf.parser.n.FunctionParser;
import kd.isc.iscb.platform.core.sf.parser.n.GetFileFromFtpParser;
import kd.isc.iscb.platform.core.sf.parser.n.GetFileFromIerpParser;
import kd.isc.iscb.platform.core.sf.parser.n.ImapReceiveParser;
import kd.isc.iscb.platform.core.sf.parser.n.ImapSearchParser;
import kd.isc.iscb.platform.core.sf.parser.n.LoopBlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.ManualStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessagePublisherParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.NoticeSenderParser;
import kd.isc.iscb.platform.core.sf.parser.n.OpenAPISdkInvokeParser;
import kd.isc.iscb.platform.core.sf.parser.n.Pop3ReceiveParser;
import kd.isc.iscb.platform.core.sf.parser.n.Pop3SearchParser;
import kd.isc.iscb.platform.core.sf.parser.n.RPANodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.ScriptNodeParser;
import kd.isc.iscb.platform.core.sf.parser.n.SmtpSendParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.UpFileToFtpParser;
import kd.isc.iscb.platform.core.sf.parser.n.UpFileToIerpParser;
import kd.isc.iscb.platform.core.sf.parser.n.ValueConversionParser;
import kd.isc.iscb.platform.core.sf.parser.n.WebApiInvokerNewParser;
import kd.isc.iscb.platform.core.sf.parser.n.WebApiInvokerParser;

/**
 * Each constant body must override getEditorForm and getParser, because both are abstract.
 * Renaming a constant changes name(), and reordering constants changes ordinal(); anything that
 * stores a category by name or position depends on both.
 */
public enum NodeCategory {

	/**
	 * ManualStarter's form ID is also returned by SubFlowStarter and End through the shared
	 * private constant. EndTermination returns the same text as a separate literal.
	 */
	ManualStarter {
		@Override
		public String getEditorForm() {
			// The private constant is declared below the enum constants. Reading it here is still
			// valid because the read happens inside a method at call time, not while the constants
			// are being initialized.
			return NodeCategory.ISC_SF_MANUAL_STARTER;
		}

		@Override
		public NodeParser getParser() {
			// A new parser is built on every call, so each caller gets its own instance rather
			// than one stored in the enum.
			return new ManualStarterParser();
		}

	},
	TimerStarter {
		@Override
		public String getEditorForm() {
			return "isc_sf_timer_starter";
		}

		@Override
		public NodeParser getParser() {
			return new TimerStarterParser();
		}
	},
	EventStarter {

		@Override
		public String getEditorForm() {
			return "isc_sf_event_starter";
		}

		@Override
		public NodeParser getParser() {
			return new EventStarterParser();
		}

	},
	MessageStarter {

		@Override
		public String getEditorForm() {
			return "isc_sf_message_starter";
		}

		@Override
		public NodeParser getParser() {
			return new MessageStarterParser();
		}

	},
	/**
	 * Only the editor form is shared with ManualStarter; parsing still goes through this
	 * constant's own SubFlowStarterParser.
	 */
	SubFlowStarter {
		/**
		 * 目前会采用“手动启动节点配置面板”直接配置子流程的基本信息
		 */
		@Override
		public String getEditorForm() {
			return ISC_SF_MANUAL_STARTER;
		}

		@Override
		public NodeParser getParser() {
			return new SubFlowStarterParser();
		}
	},
	/**
	 * End returns the manual starter form and an EmptyNodeParser, not a parser specific to its
	 * kind.
	 */
	End {

		@Override
		public String getEditorForm() {
			return ISC_SF_MANUAL_STARTER;
		}

		@Override
		public NodeParser getParser() {
			return new EmptyNodeParser();
		}

	},
	DataCopy {

		@Override
		public String getEditorForm() {
			return "isc_sf_dc_editor";
		}

		@Override
		public NodeParser getParser() {
			return new DataCopyParser();
		}

		// Joins two localized texts, each loaded through ResManager with its own key. The first
		// text ends in a newline, so the numbered items show on separate lines. Keys
		// NodeCategory_12 and NodeCategory_13 must stay in this order to match the numbering
		// written inside the texts.
		@Override
		public String getServiceFlowNodeTips() {
			String msg1 =	ResManager.loadKDString("1.如果是调用启动方案，可以找到启动方案对应的执行结果查看耗时分析。\n", "NodeCategory_12", "isc-iscb-platform-core");
			String msg2 =	ResManager.loadKDString("2.如果是调用集成方案，检查过滤条件是否添加了必要的索引，是否有存在大量转换逻辑，目标对象候选键是否添加了必要的索引。点击上方的性能优化指南，查看读取转换加载对应的优化建议。", "NodeCategory_13", "isc-iscb-platform-core");
			return msg1+msg2;
		}

	},
	/**
	 * Although deprecated, this constant still returns a working form ID and parser, so a flow
	 * that names it can still be resolved.
	 */
	@Deprecated
	DataCopySchema {

		@Override
		public String getEditorForm() {
			return "isc_sf_dc_schema_editer";
		}

		@Override
		public NodeParser getParser() {
			return new DataCopySchemaParser();
		}

	},
	/**
	 * Deprecated like DataCopySchema, but it still supplies its own form and
	 * DataCopyTriggerParser.
	 */
	@Deprecated
	DataCopyTrigger {
		@Override
		public String getEditorForm() {
			return "isc_sf_dc_trigger_editor";
		}

		@Override
		public NodeParser getParser() {
			return new DataCopyTriggerParser();
		}

	},
	DataRetriever {
		@Override
		public String getEditorForm() {
			return "isc_sf_data_retriever";
		}

		@Override
		public NodeParser getParser() {
			return new DataRetrieverParser();
		}

		// Returns three numbered tips, loaded by keys NodeCategory_4 to NodeCategory_6 and joined
		// in that order. Only the first two texts end in a newline, so the result has three lines
		// and no trailing line break.
		@Override
		public String getServiceFlowNodeTips() {
			String msg1 = ResManager.loadKDString("1.检查源系统本身是否有流量控制\n", "NodeCategory_4", "isc-iscb-platform-core");
			String msg2 = ResManager.loadKDString("2.检查对应绑定的源系统连接配置上是否设置了流量控制\n", "NodeCategory_5", "isc-iscb-platform-core");
			String msg3 = ResManager.loadKDString("3.确保源对象候选键、过滤条件添加了必要的索引", "NodeCategory_6", "isc-iscb-platform-core");
			return msg1+msg2+msg3;
		}

	},
	FieldMapping {
		@Override
		public String getEditorForm() {
			return "isc_sf_field_mapping";
		}

		@Override
		public NodeParser getParser() {
			return new FieldMappingParser();
		}

		// Same pattern, with keys NodeCategory_7 to NodeCategory_9. The first tip ranks the
		// value-conversion kinds by speed, and the third tells users to turn on result caching for
		// conversions with highly repeated values.
		@Override
		public String getServiceFlowNodeTips() {
			String msg1 = ResManager.loadKDString(
					"1.合理选择恰当的值转换类型，转换效率：常量转换 > 人工映射 > SQL 规则 = 脚本规则 > 候选键映射 > 组合映射\n", "NodeCategory_7", "isc-iscb-platform-core");
			String msg2 = ResManager.loadKDString(
					"2.值转换规则是否必须，如源/目标基础资料映射，如两边编码等一致，直接可用【.属性】配置即可完成映射，如目标字段 creator.number <— 源字段 creator.number\n", "NodeCategory_8", "isc-iscb-platform-core");
			String msg3 = ResManager.loadKDString(
					"3.对于数据重复度高的值转换，在值转换规则中打开“缓存转换结果”开关，可以将已转换的数据缓存起来，减少转换耗时", "NodeCategory_9", "isc-iscb-platform-core");
			return msg1 + msg2 + msg3;
		}
	},
	DataConversion {

		@Override
		public String getEditorForm() {
			return "isc_sf_data_conversion";
		}

		@Override
		public NodeParser getParser() {
			return new DataConversionParser();
		}

	},
	DataLoader {

		@Override
		public String getEditorForm() {
			return "isc_sf_data_loader_editor";
		}

		@Override
		public NodeParser getParser() {
			return new DataLoaderParser();
		}

		// Same pattern, with keys NodeCategory_1 to NodeCategory_3. The second tip advises batch
		// writes with a batch size kept under 1000.
		@Override
		public String getServiceFlowNodeTips() {
			String msg1 = ResManager.loadKDString("1. 建议为目标对象候选键添加必要的索引。在执行数据集成时，可根据候选键快速找到目标对象的那条数据\n", "NodeCategory_1", "isc-iscb-platform-core");
			String msg2 = ResManager.loadKDString("2. 数据表写入等操作建议批量进行写入，可以在数据加载组件上配置【批量大小】，批量大小的设置根据实际情况逐步增大调优，但不建议超过1000\n", "NodeCategory_2", "isc-iscb-platform-core");
			String msg3 = ResManager.loadKDString("3. 写数快慢一般取决于业务操作本身的耗时。建议先通过测试代码确定目标操作逻辑耗时，或借助jprofiler工具分析业务操作是否为性能耗时点", "NodeCategory_3", "isc-iscb-platform-core");
			return msg1+msg2+msg3;
		}
	},
	DataComp {
		@Override
		public String getEditorForm() {
			return "isc_sf_data_comp_editor";
		}

		@Override
		public NodeParser getParser() {
			return new DataCompParser();
		}

	},
	ValueConversion {

		@Override
		public String getEditorForm() {
			return "isc_sf_value_conversion";
		}

		@Override
		public NodeParser getParser() {
			return new ValueConversionParser();
		}

	},
	Function {
		@Override
		public String getEditorForm() {
			return "isc_sf_function_editor";
		}
		@Override
		public NodeParser getParser() {
			return new FunctionParser();
		}
	},
	Script {

		@Override
		public String getEditorForm() {
			return "isc_sf_script_node_editor";
		}

		@Override
		public NodeParser getParser() {
			return new ScriptNodeParser();
		}

		// Unlike the numbered multi-line tips, this returns a single unnumbered text under key
		// NodeCategory_10.
		@Override
		public String getServiceFlowNodeTips() {
			return ResManager.loadKDString("避免在for循环里做查询数据，写入数据，调用api,调用微服务等操作", "NodeCategory_10", "isc-iscb-platform-core");
		}
	},
	RPA {

		@Override
		public String getEditorForm() {
			return "isc_sf_rpa";
		}

		@Override
		public NodeParser getParser() {
			return new RPANodeParser();
		}

	},
	ApiInvoker {

		@Override
		public String getEditorForm() {
			return "isc_sf_api_function";
		}

		@Override
		public NodeParser getParser() {
			return new ApiInvokerParser();
		}

	},
	/**
	 * Kept alongside WebApiInvokerNew; the two have different form IDs and different parser
	 * classes, so they are separate node kinds.
	 */
	WebApiInvoker {

		@Override
		public String getEditorForm() {
			return "isc_sf_webapi";
		}

		@Override
		public NodeParser getParser() {
			return new WebApiInvokerParser();
		}
	},
	/**
	 * Uses the "isc_sf_webapi_tree" form and its own parser rather than reusing WebApiInvoker's.
	 */
	WebApiInvokerNew {
		@Override
		public String getEditorForm() {
			return "isc_sf_webapi_tree";
		}
		@Override
		public NodeParser getParser() {
			return new WebApiInvokerNewParser();
		}
	},
	OpenAPISDKInvoker {
		@Override
		public String getEditorForm() {
			return "isc_sf_openapi_sdk";
		}
		@Override
		public NodeParser getParser() {
			return new OpenAPISdkInvokeParser();
		}
	},
	EpmJobInvoke {

		@Override
		public String getEditorForm() {
			return "isc_sf_epm_job";
		}

		@Override
		public NodeParser getParser() {
			return new EpmJobInvokeParser();
		}

	},
	EventRaiser {
		@Override
		public String getEditorForm() {
			return "isc_sf_event_raiser";
		}

		@Override
		public NodeParser getParser() {
			return new EventRaiserParser();
		}
	},
	MessagePublisher {
		@Override
		public String getEditorForm() {
			return "isc_sf_mq_publisher";
		}

		@Override
		public NodeParser getParser() {
			return new MessagePublisherParser();
		}
	},
	NoticeSender {
		@Override
		public String getEditorForm() {
			return "isc_sf_notice_sender";
		}

		@Override
		public NodeParser getParser() {
			return new NoticeSenderParser();
		}
	},
	/**
	 * Returns the manual starter form ID as a literal instead of the shared constant, so changing
	 * the constant would not change this constant's form.
	 */
	EndTermination {

		@Override
		public String getEditorForm() {
			return "isc_sf_manual_starter";
		}

		@Override
		public NodeParser getParser() {
			return new EndTerminationParser();
		}

	},
	ExternalWorkflow {
		@Override
		public String getEditorForm() {
			return "isc_sf_external_workflow";
		}
		@Override
		public NodeParser getParser() {
			return new ExternalWorkflowParser();
		}
	},
	TimerWaiting {
		@Override
		public String getEditorForm() {
			return "isc_sf_timer_waiting";
		}

		@Override
		public NodeParser getParser() {
			return new TimerWaitingParser();
		}
	},
	EventWaiting {
		@Override
		public String getEditorForm() {
			return "isc_sf_event_waiting";
		}

		@Override
		public NodeParser getParser() {
			return new EventWaitingParser();
		}
	},
	MessageWaiting {

		@Override
		public String getEditorForm() {
			return "isc_sf_message_waiting";
		}

		@Override
		public NodeParser getParser() {
			return new MessageWaitingParser();
		}

	},
	BillSplitting {

		@Override
		public String getEditorForm() {
			return "isc_sf_bill_splitting";
		}

		@Override
		public NodeParser getParser() {
			return new BillSplittingParser();
		}
	},
	SubFlow {

		@Override
		public String getEditorForm() {
			return "isc_sf_subflow_editor";
		}

		@Override
		public NodeParser getParser() {
			return new SubFlowParser();
		}
	},
	DataFlowInvoke {
		@Override
		public String getEditorForm() {
			return "isc_sf_dataflow_invoke";
		}
		@Override
		public NodeParser getParser() {
			return new DataFlowInvokeParser();
		}
		// Returns a single tip under key NodeCategory_11 that points users to the matching
		// data-flow instance for timing analysis.
		@Override
		public String getServiceFlowNodeTips() {
			return ResManager.loadKDString("可找到对应的数据流实例,查看耗时分析。", "NodeCategory_11", "isc-iscb-platform-core");
		}

	},
	Block {
		@Override
		public String getEditorForm() {
			return "isc_sf_block";
		}

		@Override
		public NodeParser getParser() {
			return new BlockParser();
		}

	},
	LoopBlock {
		@Override
		public String getEditorForm() {
			return "isc_sf_loop_block";
		}
		@Override
		public NodeParser getParser() {
			return new LoopBlockParser();
		}
	},
	/**
	 * Lane has an editor form but no parser.
	 */
	Lane {
		@Override
		public String getEditorForm() {
			return "isc_sf_lane_editor";
		}

		@Override
		public NodeParser getParser() {
			// This is the only constant whose getParser returns null, so code that uses the result
			// must check for it first.
			return null;
		}

	},
	GetFileFromIerp{

		@Override
		public String getEditorForm() {
			return "isc_sf_get_file_from_ierp";
		}
		@Override
		public NodeParser getParser() {
			return new GetFileFromIerpParser();
		}
	},
	GetFileFromFtp{

		@Override
		public String getEditorForm() {
			return "isc_sf_get_file_from_ftp";
		}
		@Override
		public NodeParser getParser() {
			return new GetFileFromFtpParser();
		}
	},
	UpFileToIerp{
		@Override
		public String getEditorForm() {
			return "isc_sf_up_file_to_ierp";
		}
		@Override
		public NodeParser getParser() {
			return new UpFileToIerpParser();
		}
	},
	UpFileToFtp{
		@Override
		public String getEditorForm() {
			return "isc_sf_up_file_to_ftp";
		}
		@Override
		public NodeParser getParser() {
			return new UpFileToFtpParser();
		}
	},
	SmtpSend{
		@Override
		public String getEditorForm() {
			return "isc_sf_smtp_send";
		}
		@Override
		public NodeParser getParser() {
			return new SmtpSendParser();
		}
	},
	Pop3Receive{
		@Override
		public String getEditorForm() {
			return "isc_sf_pop3_receive";
		}
		@Override
		public NodeParser getParser() {
			return new Pop3ReceiveParser();
		}
	},
	ImapReceive{
		@Override
		public String getEditorForm() {
			return "isc_sf_imap_receive";
		}
		@Override
		public NodeParser getParser() {
			return new ImapReceiveParser();
		}
	},
	ImapSearch{
		@Override
		public String getEditorForm() {
			// The constant name says Search but the form ID says query; lookups must use the ID
			// exactly as written here.
			return "isc_sf_imap_query";
		}
		@Override
		public NodeParser getParser() {
			return new ImapSearchParser();
		}
	},
	Pop3Search{
		@Override
		public String getEditorForm() {
			// Like ImapSearch, this maps a Search constant to a "query" form ID.
			return "isc_sf_pop3_query";
		}
		@Override
		public NodeParser getParser() {
			return new Pop3SearchParser();
		}
	};

	/**
	 * Returns the ID of the form used to edit this node kind. Several kinds share the manual
	 * starter form.
	 */
	public abstract String getEditorForm();

	/**
	 * Returns a newly built parser for this node kind, or null for Lane.
	 */
	public abstract NodeParser getParser();

	/**
	 * The default for any constant without an override is a localized "none" text under key
	 * NodeCategory_0, so this method returns a text rather than null.
	 */
	public String getServiceFlowNodeTips() {
		return ResManager.loadKDString("无", "NodeCategory_0", "isc-iscb-platform-core");
	}

	/**
	 * Shared by ManualStarter, SubFlowStarter and End. It is declared after the constants, which
	 * works only because those constants read it from method bodies.
	 */
	private static final String ISC_SF_MANUAL_STARTER = "isc_sf_manual_starter";
}
