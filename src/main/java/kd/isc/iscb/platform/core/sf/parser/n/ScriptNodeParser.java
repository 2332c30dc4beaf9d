/*
 * Turns a script node's configuration into a runnable script application for the service flow.
 * parse reads the script text and hands it to innerParse. innerParse fills the node's script
 * context with callable helper objects, then attaches a ScriptProxyApplication built from the
 * script and that context as the node's business logic. The helpers held in static fields are
 * created once per class load, and the same instances go into the context of every script node
 * parsed. The ORM, privacy and business-flow-data toolkits are created fresh on each call. Any
 * failure while parsing is reported as an IscBizException that names the node.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.StartEventDataCopy;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.connector.self.bfdata.BusinessFlowDataToolKit;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.BusinessEventInvoke;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.GetPersonByPosition;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.fn.openapi.InvokeOpenApi;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.openapi.QueryOpenApi;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.fn.privacy.PrivacyToolKit;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.func.BatchInvokeAction;
import kd.isc.iscb.platform.core.sf.func.GetConnection;
import kd.isc.iscb.platform.core.sf.func.InvokeAction;
import kd.isc.iscb.platform.core.sf.func.InvokeActionWithParams;
import kd.isc.iscb.platform.core.sf.func.InvokeEasBotp;
import kd.isc.iscb.platform.core.sf.func.InvokeHandlerClass;
import kd.isc.iscb.platform.core.sf.func.InvokeService;
import kd.isc.iscb.platform.core.sf.func.NotifyDataCopyEventHandler;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ScriptProxyApplication;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class ScriptNodeParser implements NodeParser {

	/**
	 * Shared single instances, each registered in a script context under the key returned by its
	 * own name(). Every parse call reuses them, so any state one of them keeps is seen by all
	 * script nodes.
	 */
	private final static InvokeAPI INVOKE_API = new InvokeAPI();
	private final static ExecuteUpdate EXECUTE_UPDATE = new ExecuteUpdate(false);
	private final static ExecuteBatch EXECUTE_BATCH = new ExecuteBatch();
	private final static NotifyDataCopyEventHandler NOTIFY_DATACOPYEVENT_HANDLER = new NotifyDataCopyEventHandler();
	private final static MicroServiceInvoker MICRO_SERVICE_INVOKER = new MicroServiceInvoker();
	private final static MicroServiceInvoker2 MICRO_SERVICE_INVOKER2 = new MicroServiceInvoker2();
	private final static InvokeAction INVOKE_ACTION = new InvokeAction();
	private final static InvokeActionWithParams INVOKE_ACTION_WITH_PARAMS = new InvokeActionWithParams();
	private final static InvokeService INVOKE_SERVICE = new InvokeService();
	private final static GetConnection GET_CONNECTION = new GetConnection();
	private final static InvokeHandlerClass INVOKE_HANDLERCLASS = new InvokeHandlerClass();
	private final static FlatObjectToMapOrList FLATOBJECTTOMAPORLIST = new FlatObjectToMapOrList();
	private final static BotpServiceInvoker BOTP_SERVICE_INVOKER = new BotpServiceInvoker();
	private final static InvokeEasBotp INVOKE_EAS_BOTP = new InvokeEasBotp();
	private final static BatchInvokeAction BATCH_INVOKE_ACTION = new BatchInvokeAction();
	private final static BusinessEventInvoke BUSINESS_EVENT_INVOKE = new BusinessEventInvoke();
	private final static InvokeOpenApi CALL_OPEN_API_SDK_SERVICE = new InvokeOpenApi();
	private final static QueryOpenApi QUERY_OPEN_API_SDK_SERVICE = new QueryOpenApi();
	private final static OpenAPIToolKit OPEN_API = new OpenAPIToolKit();
	private final static ExecuteCall EXECUTE_CALL = new ExecuteCall();
	private final static StartEventServiceFlow START_EVENT_SERVICE_FLOW = new StartEventServiceFlow();
	private final static StartEventDataCopy START_EVENT_DATA_COPY = new StartEventDataCopy();
	private final static BizQueryFunction BIZ_QUERY = new BizQueryFunction();
	private final static GetPersonByPosition GET_PERSON_BY_POSITION = new GetPersonByPosition();

	/**
	 * The title is read before the try so the error message can still name the node when parsing
	 * fails. A null script value skips innerParse, so this parser attaches no business application
	 * to the node instead of failing.
	 */
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();
		try {
			String script = D.s(item.get("script"));
			if (script != null) {
				innerParse(node, script);
			}
		} catch (Exception e) {
			// Every exception from reading or parsing the script is rewrapped here with the node
			// title, including an IscBizException thrown inside, and the original is kept as the
			// cause.
			throw new IscBizException(String.format(ResManager.loadKDString("脚本节点［%s］解析失败，原因为：",
					"ScriptNodeParser_11", "isc-iscb-platform-core"), title), e);
		}
	}

	/**
	 * The context map comes from ServiceFlowParser.getScriptContext for this node, and the helpers
	 * are added to it before the application is created. The script therefore sees whatever that
	 * context already held plus the names registered here.
	 */
	public void innerParse(NodeBuilder node, String script) {
		Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);
		// Keys come from each helper's name(). Because Map.put replaces, a helper whose name
		// matches a key already in the context, or a key put earlier in this method, overrides it,
		// so the later line wins.
		ctx.put(INVOKE_API.name(), INVOKE_API);
		ctx.put(EXECUTE_UPDATE.name(), EXECUTE_UPDATE);
		ctx.put(EXECUTE_BATCH.name(), EXECUTE_BATCH);
		ctx.put(MICRO_SERVICE_INVOKER.name(), MICRO_SERVICE_INVOKER);
		ctx.put(MICRO_SERVICE_INVOKER2.name(), MICRO_SERVICE_INVOKER2);
		ctx.put(NOTIFY_DATACOPYEVENT_HANDLER.name(), NOTIFY_DATACOPYEVENT_HANDLER);
		ctx.put(INVOKE_ACTION.name(), INVOKE_ACTION);
		ctx.put(INVOKE_ACTION_WITH_PARAMS.name(), INVOKE_ACTION_WITH_PARAMS);
		ctx.put(INVOKE_SERVICE.name(), INVOKE_SERVICE);
		ctx.put(INVOKE_HANDLERCLASS.name(), INVOKE_HANDLERCLASS);
		ctx.put(FLATOBJECTTOMAPORLIST.name(), FLATOBJECTTOMAPORLIST);
		ctx.put(BOTP_SERVICE_INVOKER.name(), BOTP_SERVICE_INVOKER);
		ctx.put(INVOKE_EAS_BOTP.name(), INVOKE_EAS_BOTP);
		ctx.put(GET_CONNECTION.name(), GET_CONNECTION);
		ctx.put(BATCH_INVOKE_ACTION.name(), BATCH_INVOKE_ACTION);
		ctx.put(BUSINESS_EVENT_INVOKE.name(), BUSINESS_EVENT_INVOKE);
		ctx.put(CALL_OPEN_API_SDK_SERVICE.name(), CALL_OPEN_API_SDK_SERVICE);
		ctx.put(QUERY_OPEN_API_SDK_SERVICE.name(), QUERY_OPEN_API_SDK_SERVICE);
		ctx.put(OPEN_API.name(), OPEN_API);
		ctx.put(GET_PERSON_BY_POSITION.name(), GET_PERSON_BY_POSITION);
		ctx.put(EXECUTE_CALL.name(), EXECUTE_CALL);
		ctx.put(START_EVENT_SERVICE_FLOW.name(), START_EVENT_SERVICE_FLOW);
		ctx.put(START_EVENT_DATA_COPY.name(), START_EVENT_DATA_COPY);
		// These three toolkits use fixed keys instead of name(), and each parsed node gets new
		// instances of them, unlike the shared static helpers above.
		ctx.put("ORM", new ORMToolKit());
		ctx.put(BIZ_QUERY.name(), BIZ_QUERY);
		ctx.put("PrivacyTool", new PrivacyToolKit());
		// 业务流数据服务
		ctx.put("BusinessFlowDataService", new BusinessFlowDataToolKit());
		// Created only after every helper has been registered, then set as the node's business
		// logic through node.biz.
		ScriptProxyApplication biz = new ScriptProxyApplication(script, ctx);
		node.biz(biz);
	}
}
