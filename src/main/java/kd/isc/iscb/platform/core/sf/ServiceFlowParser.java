/*
 * Compiles a released service flow definition map into a Flow and exposes the compiled pieces
 * through attribute getters. parse fills a FlowBuilder in a fixed order: top-level attributes,
 * variables, resources, diagram nodes, links, then notification listeners. For the whole call it
 * registers a Parsing record for the builder in PARSING. Node parsers receive only a NodeBuilder,
 * so they reach resources, the starter, triggers and script contexts through the static
 * builder-keyed methods, and these work only while parse runs. Compiled flows are cached by
 * released id in FLOWS.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.sf.parser.DataTypeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;

/**
 * 把发布的流程定义（isc_service_flow_r.define_json_tag）编译为流程：变量、资源、节点（由 NodeCategory 的解析器解析）和连线。
 * 连线在 diagram.links 中，每条为 {type, from, to, script}，script 为条件（为空时总是通过）。
 */
public class ServiceFlowParser implements Const {
	/**
	 * Attribute keys for the values that parse derives; the getters below read them back from the
	 * built Flow.
	 */
	private static final String STARTER = "$starter";
	private static final String RESOURCES_ATTR = "$resources";
	private static final String DIGEST = "$digest";
	private static final String OUTPUTS = "$outputs";
	private static final String TRIGGERS = "$triggers";

	private static final Log LOG = LogFactory.getLog(ServiceFlowParser.class);
	/**
	 * Compiled flows by released id; nothing in this class removes an entry once it is stored.
	 */
	private static final Map<Long, Flow> FLOWS = new ConcurrentHashMap<Long, Flow>();
	/**
	 * Per-builder parsing state, present only between the put and the remove in parse; the map is
	 * synchronized so concurrent parses of different builders can share it.
	 */
	private static final Map<FlowBuilder, Parsing> PARSING = Collections
			.synchronizedMap(new WeakHashMap<FlowBuilder, Parsing>());

	/**
	 * 解析中的流程定义、资源和启动节点
	 */
	private static class Parsing {
		final Map<String, Object> define;
		/**
		 * Resources by alias in definition order. They are also the second layer of every script
		 * context, so an alias hides a variable of the same name.
		 */
		final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
		/**
		 * Set at most once, through setStarter; stays null when no node registers a starter.
		 */
		FlowStarter starter;
		final List<FlowTrigger> triggers = new ArrayList<FlowTrigger>();

		Parsing(Map<String, Object> define) {
			this.define = define;
		}
	}

	/**
	 * 已发布流程（isc_service_flow_r 的 id）编译后的流程；发布的版本不再改变，编译结果按 id 缓存。
	 */
	public static Flow getFlow(long releasedId) {
		// On a miss the definition JSON for the id is loaded and compiled; later calls return the
		// same Flow instance.
		Flow flow = FLOWS.get(releasedId);
		if (flow == null) {
			flow = parse(ServiceFlowReleaser.getDefineJson(releasedId));
			FLOWS.put(releasedId, flow);
		}
		return flow;
	}

	/**
	 * 流程（isc_service_flow 的 id）当前发布的最新版本的 id，未发布时为 0。
	 */
	public static long findReleasedFlowId(long flowId) {
		// Picks the released row with the highest version, with ties broken by the highest row id,
		// and only when the flow itself is marked released (fis_released = '1').
		String sql = "SELECT TOP 1 r.fid FROM t_isc_service_flow_r r INNER JOIN t_isc_service_flow f ON f.fid = r.fflow "
				+ "WHERE r.fflow = ? AND f.fis_released = '1' ORDER BY r.fversion DESC, r.fid DESC";
		// The connection is closed in finally whether or not the query succeeds.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return D.l(DbUtil.executeScalar(cn, sql, D.asList(flowId), D.asList(Types.BIGINT)));
		} finally {
			DbUtil.close(cn);
		}
	}

	@SuppressWarnings("unchecked")
	public static Flow parse(Map<String, Object> define) {
		// PARSING must hold this builder before any node parser or script compile below runs,
		// because those look up their state by builder.
		FlowBuilder builder = new FlowBuilder(define.get(ID));
		Parsing parsing = new Parsing(define);
		PARSING.put(builder, parsing);
		try {
			// Every top-level key except variables, resources and diagram becomes a flow attribute
			// unchanged. This is how getServiceFlowId, getLogLevel, getMutex and getPriority later
			// find FLOW_ID, LOG_LEVEL, JOB_MUTEX_ID and PRIORITY.
			for (Entry<String, Object> e : define.entrySet()) {
				if (!VARIABLES.equals(e.getKey()) && !RESOURCES.equals(e.getKey()) && !DIAGRAM.equals(e.getKey())) {
					builder.setAttribute(e.getKey(), e.getValue());
				}
			}
			builder.setAttribute("flow_number", define.get(NAME));
			List<String> outputs = new ArrayList<String>();
			// Variables are added first so that node scripts and link conditions compiled later
			// see them in the script context; names flagged IS_OUTPUT are collected in definition
			// order.
			for (Map<String, Object> v : (List<Map<String, Object>>) define.get(VARIABLES)) {
				addVariable(builder, v);
				if (D.x(v.get(IS_OUTPUT))) {
					outputs.add(D.s(v.get(NAME)));
				}
			}
			builder.setAttribute(OUTPUTS, outputs);
			for (Map<String, Object> r : (List<Map<String, Object>>) define.get(RESOURCES)) {
				// Resources are registered before nodes for the same reason. An unknown category
				// makes valueOf throw and aborts the parse, and a repeated alias replaces the
				// earlier resource.
				ResourceCategory category = ResourceCategory.valueOf(D.s(r.get(CATEGORY)));
				String alias = D.s(r.get(NAME));
				parsing.resources.put(alias, category.create(D.l(r.get(ID)), alias, D.s(r.get(TITLE))));
			}
			Map<String, Object> diagram = (Map<String, Object>) define.get(DIAGRAM);
			Map<String, Object> nodes = (Map<String, Object>) diagram.get(NODES);
			for (Entry<String, Object> e : nodes.entrySet()) {
				Map<String, Object> item = (Map<String, Object>) e.getValue();
				// A node type unknown to NodeCategory throws; a known type whose parser is null is
				// skipped, and no node is added for it.
				NodeParser parser = NodeCategory.valueOf(D.s(item.get(TYPE))).getParser();
				if (parser != null) {
					parser.parse(builder.addNode(e.getKey(), D.s(item.get(TITLE))), item);
				}
			}
			// Links are added only after every node has been added. LINKS may be a map or a list,
			// and a missing LINKS means no links.
			for (Object o : values(diagram.get(LINKS))) {
				addTransition(builder, (Map<String, Object>) o);
			}
			// Listeners are added while PARSING still holds the builder, because notification
			// messages are compiled against its script context.
			addListeners(builder, D.l(define.get(FLOW_ID)));
			// The starter and triggers are read only here, after every node parser has had its
			// chance to register them.
			builder.setAttribute(STARTER, parsing.starter);
			builder.setAttribute(TRIGGERS, parsing.triggers);
			// The unmodifiable view keeps callers of getResources from changing the flow's
			// resource table.
			builder.setAttribute(RESOURCES_ATTR, Collections.unmodifiableMap(parsing.resources));
			String digest = D.s(define.get(PROC_DIGEST));
			// A null, empty or blank digest leaves DIGEST unset, so getProcessDigest returns null.
			if (digest != null && digest.trim().length() > 0) {
				builder.setAttribute(DIGEST, Format.parse(digest, getScriptContext(builder)));
			}
			return builder.build();
		} finally {
			// Removed even when parsing fails, so a failed parse leaves no state behind.
			PARSING.remove(builder);
		}
	}

	/**
	 * 子流程结束时继续父流程；流程结束、失败、撤销时按流程的通知设置发送通知（发送失败只记日志）。
	 */
	private static void addListeners(FlowBuilder builder, long flowId) {
		// Runs for every completed execution that has a non-null instance, handing it to
		// ServiceFlowEngine.onCompleted.
		builder.addListener(Event.ON_COMPLETED, (event, e, error) -> {
			if (e != null) {
				ServiceFlowEngine.onCompleted(e);
			}
		});
		// Adds one listener per configured message per event; each message is compiled once here,
		// not each time the event fires.
		for (Entry<Event, List<SfMessageUtil.MessageInfo>> entry : SfMessageUtil.getServiceFlowMessage(flowId).entrySet()) {
			for (SfMessageUtil.MessageInfo info : entry.getValue()) {
				SfMessageUtil.CompiledMessageInfo message = new SfMessageUtil.CompiledMessageInfo(info,
						getScriptContext(builder));
				builder.addListener(entry.getKey(), (event, e, error) -> {
					if (e != null) {
						try {
							message.buildMessageAndSend(e);
						} catch (RuntimeException ex) {
							LOG.warn("service flow notice failed", ex);
						}
					}
				});
			}
		}
	}

	/**
	 * Returns a map's values, a collection unchanged, or an empty list for null; any other type
	 * fails with ClassCastException.
	 */
	private static Collection<?> values(Object items) {
		if (items instanceof Map) {
			return ((Map<?, ?>) items).values();
		}
		return items == null ? Collections.emptyList() : (Collection<?>) items;
	}

	private static void addVariable(FlowBuilder builder, Map<String, Object> v) {
		// The category decides how the type string is read, and an unknown category or type name
		// throws from valueOf. IS_ARRAY wraps the element type, so a simple type marked as array
		// becomes a CollectionDataType of that type.
		DataType type = DataTypeCategory.valueOf(D.s(v.get(CATEGORY))).getType(D.s(v.get(TYPE)));
		if (D.x(v.get(IS_ARRAY))) {
			type = new CollectionDataType(type);
		}
		VariableBuilder var = builder.addVariable(D.s(v.get(NAME)), type);
		// The raw definition map is kept on the variable so that getDefine can return it to node
		// parsers.
		var.setAttribute(DEFINE, v);
		var.setInput(D.x(v.get(IS_INPUT)));
		String value = D.s(v.get(DEFAULT_VALUE));
		// A null or empty default string means the variable gets no default.
		if (value != null && value.length() > 0) {
			var.setDefaultValue(value);
		}
	}

	private static void addTransition(FlowBuilder builder, Map<String, Object> link) {
		String type = D.s(link.get(TYPE));
		// A missing type counts as an ordinary transition. Compensation links are rejected with an
		// error that names the from and to node ids, and an unknown type throws from valueOf.
		if (type != null && TransitionCategory.valueOf(type) == TransitionCategory.CompensationTransition) {
			throw new IscBizException(String.format(ResManager.loadKDString("不支持补偿连线（%1$s → %2$s）。",
					"ServiceFlowParser_0", "isc-iscb-platform-core", new Object[0]), link.get("from"), link.get("to")));
		}
		String script = D.s(link.get(SCRIPT));
		// A blank or missing script leaves the condition null; any other script is compiled once
		// here against the current variables and resources.
		Script condition = script == null || script.trim().isEmpty() ? null
				: Script.compile(script, getScriptContext(builder));
		builder.addTransition(D.s(link.get("from")), D.s(link.get("to")), condition);
	}

	/**
	 * Guards every builder-keyed helper: calling one outside parse, or with a builder whose parse
	 * has ended, throws IllegalStateException.
	 */
	private static Parsing parsing(FlowBuilder builder) {
		Parsing parsing = PARSING.get(builder);
		if (parsing == null) {
			throw new IllegalStateException("The flow builder is not being parsed.");
		}
		return parsing;
	}

	/**
	 * 节点脚本的编译上下文：流程变量和资源（按别名），可再放入节点自己的函数。
	 */
	public static Map<String, Object> getScriptContext(NodeBuilder node) {
		return getScriptContext(node.getFlowBuilder());
	}

	private static Map<String, Object> getScriptContext(FlowBuilder builder) {
		// A fresh map on every call, so a caller may add names, as parseExprSetter does, without
		// affecting anyone else. Resources are put after variables and so win on a name clash.
		Map<String, Object> ctx = new HashMap<String, Object>(builder.getVariables());
		ctx.putAll(parsing(builder).resources);
		return ctx;
	}

	public static ExprGetter parseExprGetter(FlowBuilder builder, String expr) {
		return new ExprGetter(Script.compile(expr, getScriptContext(builder)));
	}

	/**
	 * 赋值目标：路径上缺少的中间对象自动创建
	 */
	public static ExprSetter parseExprSetter(FlowBuilder builder, String expr) {
		Map<String, Object> ctx = getScriptContext(builder);
		// The "." accessor goes only into this copy of the context, so it applies to this setter
		// alone.
		ctx.put(".", new TestedBeforeNameAccessor());
		return new ExprSetter(Script.compile(expr, ctx).asSetter());
	}

	/**
	 * 别名（或 id）对应的资源；不存在时报错
	 */
	public static Resource getResource(FlowBuilder builder, String alias, String nodeTitle) {
		Map<String, Resource> resources = parsing(builder).resources;
		// Looks up by alias first. If no alias matches, ids are compared as decimal strings, so
		// "1001" finds the resource with id 1001 under any alias; the first such resource in
		// definition order wins.
		Resource res = resources.get(alias);
		if (res == null) {
			for (Resource r : resources.values()) {
				if (String.valueOf(r.getId()).equals(alias)) {
					return r;
				}
			}
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%1$s）引用的资源（%2$s）不存在。",
					"ServiceFlowParser_1", "isc-iscb-platform-core", new Object[0]), nodeTitle, alias));
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Resource> getResources(Flow flow) {
		return (Map<String, Resource>) flow.getAttribute(RESOURCES_ATTR);
	}

	/**
	 * 输出变量的名称
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getOutputVariables(Flow flow) {
		return (List<String>) flow.getAttribute(OUTPUTS);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDefine(VariableBuilder var) {
		return (Map<String, Object>) var.getAttribute(DEFINE);
	}

	public static void setStarter(FlowBuilder builder, FlowStarter starter) {
		Parsing parsing = parsing(builder);
		// A second starter in the same flow is rejected, so at most one node per parse may
		// register one.
		if (parsing.starter != null) {
			throw new IscBizException(ResManager.loadKDString("流程只能有一个启动节点。", "ServiceFlowParser_2",
					"isc-iscb-platform-core", new Object[0]));
		}
		parsing.starter = starter;
	}

	public static FlowStarter getStarter(Flow flow) {
		return (FlowStarter) flow.getAttribute(STARTER);
	}

	/**
	 * 节点的触发器，随流程启用、停用
	 */
	public static void addTrigger(FlowBuilder builder, FlowTrigger trigger) {
		parsing(builder).triggers.add(trigger);
	}

	/**
	 * 随流程启用、停用的触发器：启动节点和各节点的触发器
	 */
	@SuppressWarnings("unchecked")
	public static Iterable<FlowTrigger> getFlowTriggers(Flow flow) {
		// The stored list is copied so that inserting the starter never alters the flow attribute.
		// The starter, when present, always comes first: triggers [t1, t2] plus starter s give [s,
		// t1, t2].
		List<FlowTrigger> triggers = new ArrayList<FlowTrigger>((List<FlowTrigger>) flow.getAttribute(TRIGGERS));
		FlowStarter starter = getStarter(flow);
		if (starter != null) {
			triggers.add(0, starter);
		}
		return triggers;
	}

	/**
	 * 流程（isc_service_flow）的 id
	 */
	public static long getServiceFlowId(FlowBuilder builder) {
		return D.l(parsing(builder).define.get(FLOW_ID));
	}

	public static long getServiceFlowId(Flow flow) {
		return D.l(flow.getAttribute(FLOW_ID));
	}

	public static String getLogLevel(Flow flow) {
		return D.s(flow.getAttribute(LOG_LEVEL));
	}

	public static long getMutex(Flow flow) {
		return D.l(flow.getAttribute(JOB_MUTEX_ID));
	}

	public static int getPriority(Flow flow) {
		return D.i(flow.getAttribute(PRIORITY));
	}

	/**
	 * 流程实例摘要的格式，未设置时为 null
	 */
	public static Format getProcessDigest(Flow flow) {
		return (Format) flow.getAttribute(DIGEST);
	}
}
