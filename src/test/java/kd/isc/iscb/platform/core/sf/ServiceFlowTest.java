/*
 * Builds service flows as diagram maps, saves them with their variables, releases them by id and
 * starts them through ServiceFlowEngine. It then polls the instance table until the job engine
 * brings each instance to an expected state and reads its outputs through the process service. The
 * tests cover scripts, resuming a failed run, timer and event waits, signals, termination, HTTP
 * calls to a local echo server, sub-flows, custom functions and the rules checked at release. The
 * builders node, scriptNode, diagram, var, newFlow, start, waitFor and column are package-visible
 * for ServiceFlowOutsideTest. setUp must save the variable types first, because newFlow looks them
 * up by number.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJobFactory;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Service flows released from their design, started, run by the job engine node by node, waiting, signalled,
 * failing and resumed, terminated; and the rules of the define they rest on.
 */
public class ServiceFlowTest {
	/**
	 * Answers /echo with the request method and whether the body contained flow-data, for example
	 * "POST:true", and never echoes the body itself.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		Functions.init();
		// Every type named in a var(...) row of this class must be saved here, because typeId
		// reads it by number.
		for (String type : new String[] { "STRING", "INTEGER", "VARIANT" }) {
			DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_type_simple_value");
			t.set("id", IDService.get().genLongId());
			t.set("number", type);
			t.set("name", type);
			SaveServiceHelper.save(new DynamicObject[] { t });
		}
		// Binds to loopback on a free port. scriptNodeCallsLocalWebApi builds its URL from the
		// port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] in = ex.getRequestBody().readAllBytes();
			String body = ex.getRequestMethod() + ":" + new String(in, StandardCharsets.UTF_8).contains("flow-data");
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	@Test
	public void scriptFlowCompletesWithItsVariables() throws Exception {
		// a is the only input and x the only output, so starting with 41 gives x = 42.
		long released = release("sf_calc", nodes(script("x = a + 1;")), var("a", "INTEGER", true, false, null),
				var("x", "INTEGER", false, true, null));
		long proc = start(released, 41);
		assertEquals("Complete", waitFor(proc, "Complete", "Failed"));
		assertEquals(42, D.i(outputs(proc).get("x")));
	}

	@Test
	public void failedScriptIsResumed() throws Exception {
		// n starts at "0". The first run makes n 1 and throws, so the instance fails. The resumed
		// run raises n to 2 and sets r to ok2.
		long released = release("sf_retry",
				nodes(script("n = n + 1; if (n < 2) { throw 'sf_boom_7'; } r = 'ok' + n;")),
				var("n", "INTEGER", false, false, "0"), var("r", "STRING", false, true, null));
		long proc = start(released);
		assertEquals("Failed", waitFor(proc, "Complete", "Failed"));
		assertTrue(column("SELECT ferror_message FROM t_isc_sf_proc_inst WHERE fid = ?", proc).contains("sf_boom_7"));
		// At least one ERROR log row must exist for the failed instance.
		assertTrue(count("SELECT COUNT(*) FROM t_isc_sf_proc_log WHERE fproc_inst = ? AND ftype = 'ERROR'", proc) > 0);
		// A redo job on the failed instance. The test then waits for Complete, with Terminated as
		// the other state it accepts.
		JobEngine.submit(new ProcessExecuteJob(proc, "redo", ProcessState.Failed, false, 0, 0));
		assertEquals("Complete", waitFor(proc, "Complete", "Terminated"));
		assertEquals("ok2", outputs(proc).get("r"));
	}

	@Test
	public void timerWaitingContinuesLater() throws Exception {
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", node("ManualStarter", "start"));
		Map<String, Object> wait = node("TimerWaiting", "wait");
		wait.put("waiting_schedule", "TimeSpan(0, 0, 1, 0)");
		nodes.put("w", wait);
		nodes.put("n", scriptNode("r = 'woke';"));
		nodes.put("e", node("End", "end"));
		long released = release("sf_timer", diagram(nodes, "s", "w", "n", "e"), var("r", "STRING", false, true, null));
		long proc = start(released);
		// The instance first shows Waiting and then reaches Complete with no further call, so the
		// timer resumes it on its own.
		assertEquals("Waiting", waitFor(proc, "Waiting", "Failed"));
		assertEquals("Complete", waitFor(proc, "Complete", "Failed"));
		assertEquals("woke", outputs(proc).get("r"));
	}

	@Test
	public void waitingFlowIsSignalledByEventAndByJob() throws Exception {
		long released = release("sf_event", eventWaiting("sf_evt_1"), var("v", "STRING", false, false, null),
				var("r", "STRING", false, true, null));
		long first = start(released);
		assertEquals("Waiting", waitFor(first, "Waiting", "Failed"));
		// raise returns how many waiting registrations it woke, here 1. The event name is the
		// user-defined prefix plus the node's event, and hi is assigned to v, giving r = "hi!".
		assertEquals(1, EventWaitingUtil.raise(Const.ISC_USER_DEFINED_EVENT_PREFIX + "sf_evt_1", "hi"));
		assertEquals("Complete", waitFor(first, "Complete", "Failed"));
		assertEquals("hi!", outputs(first).get("r"));
		// the registration is used up
		assertEquals(0, EventWaitingUtil.raise(Const.ISC_USER_DEFINED_EVENT_PREFIX + "sf_evt_1", "again"));

		long second = start(released);
		assertEquals("Waiting", waitFor(second, "Waiting", "Failed"));
		// The signal must name the execution that is waiting, which is read from the instance's
		// context JSON.
		String execution = waitingExecution(second);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("v", "job");
		// The signal data sets v to job, so the script then produces r = "job!".
		JobEngine.submit(new ProcessSignalJob(second, "signal", execution, data, 0, 0));
		assertEquals("Complete", waitFor(second, "Complete", "Failed"));
		assertEquals("job!", outputs(second).get("r"));
	}

	@Test
	public void waitingFlowIsTerminated() throws Exception {
		long released = release("sf_term", eventWaiting("sf_evt_2"), var("v", "STRING", false, false, null),
				var("r", "STRING", false, true, null));
		long proc = start(released);
		assertEquals("Waiting", waitFor(proc, "Waiting", "Failed"));
		// Returns true here because the instance is still waiting when terminate is called.
		assertTrue(AbstractProcessJobFactory.terminate(proc));
		// Waits on Terminated alone.
		assertEquals("Terminated", waitFor(proc, "Terminated"));
		// a closed instance is not terminated twice
		assertFalse(AbstractProcessJobFactory.terminate(proc));
	}

	@Test
	public void scriptNodeCallsLocalWebApi() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
		// The first call posts multipart and the second sends PATCH, both to u. The echo server
		// answers with the method and whether flow-data arrived.
		long released = release("sf_http",
				nodes(script("r = Http.sendMultipart(null, u, 'POST', {f: 'flow-data'}, 'UTF-8', null, {}, 5000).result;"
						+ "p = ApacheHttpPatch(u, 'flow-data').result;")),
				var("u", "STRING", true, false, null), var("r", "STRING", false, true, null),
				var("p", "STRING", false, true, null));
		long proc = start(released, url);
		assertEquals("Complete", waitFor(proc, "Complete", "Failed"));
		assertEquals("POST:true", outputs(proc).get("r"));
		assertEquals("PATCH:true", outputs(proc).get("p"));
	}

	@Test
	public void subFlowHandsBackItsOutputs() throws Exception {
		Map<String, Object> childNodes = new LinkedHashMap<String, Object>();
		childNodes.put("s", node("SubFlowStarter", "start"));
		childNodes.put("n", scriptNode("y = a * 2;"));
		childNodes.put("e", node("End", "end"));
		long childReleased = release("sf_child", diagram(childNodes, "s", "n", "e"), var("a", "INTEGER", true, false, null),
				var("y", "INTEGER", false, true, null));
		// The sub-flow resource must refer to the design flow (fflow of the released row), not the
		// released id.
		long child = D.l(column("SELECT fflow FROM t_isc_service_flow_r WHERE fid = ?", childReleased));

		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", node("ManualStarter", "start"));
		Map<String, Object> sub = node("SubFlow", "child");
		// child is the resource name given below. inputs is a list of expressions evaluated in the
		// parent: with a = 20 the child receives 21 and returns y = 42.
		sub.put("sub_flow", "child");
		sub.put("inputs", Arrays.asList("a + 1"));
		nodes.put("c", sub);
		// The parent's y receives the child's output y, so r = "got 42".
		nodes.put("n", scriptNode("r = 'got ' + y;"));
		nodes.put("e", node("End", "end"));
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("category", "ISC_SERVICE_FLOW");
		res.put("id", child);
		res.put("name", "child");
		res.put("title", "sf_child");
		// releaseWith writes the resource list straight into the define.
		long released = releaseWith("sf_parent", diagram(nodes, "s", "c", "n", "e"), Arrays.asList(res),
				var("a", "INTEGER", true, false, null), var("y", "INTEGER", false, false, null),
				var("r", "STRING", false, true, null));
		long proc = start(released, 20);
		assertEquals("Complete", waitFor(proc, "Complete", "Failed"));
		assertEquals("got 42", outputs(proc).get("r"));
		// Exactly one child instance, linked through the parent id, must have completed.
		assertEquals(1, count("SELECT COUNT(*) FROM t_isc_sf_proc_inst WHERE fparent_proc_id = ? AND fstate = 'Complete'", proc));
	}

	@Test
	public void functionNodeCallsCustomFunction() throws Exception {
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_custom_function");
		long fnId = IDService.get().genLongId();
		f.set("id", fnId);
		f.set("number", "sf_sum");
		f.set("params", "x,y");
		f.set("script", "return x + y;");
		SaveServiceHelper.save(new DynamicObject[] { f });
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", node("ManualStarter", "start"));
		Map<String, Object> call = node("Function", "sum");
		// The node names the resource name sum, not the function's number sf_sum.
		call.put("function", "sum");
		// Each parameter value is an expression: with a = 4, x = 40 and y = 2, so r = 42.
		call.put("params", Arrays.asList(param("x", "a * 10"), param("y", "2")));
		call.put("result_var", "r");
		nodes.put("f", call);
		nodes.put("e", node("End", "end"));
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("category", "ISC_CUSTOM_FUNCTION");
		res.put("id", fnId);
		res.put("name", "sum");
		res.put("title", "sf_sum");
		long released = releaseWith("sf_fn", diagram(nodes, "s", "f", "e"), Arrays.asList(res),
				var("a", "INTEGER", true, false, null), var("r", "INTEGER", false, true, null));
		long proc = start(released, 4);
		assertEquals("Complete", waitFor(proc, "Complete", "Failed"));
		assertEquals(42, D.i(outputs(proc).get("r")));
	}

	private static Map<String, Object> param(String name, String value) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("param_name", name);
		p.put("param_value", value);
		return p;
	}

	@Test
	public void defineRules() throws Exception {
		// an unreleased flow cannot be started
		try {
			// Id 0 has no released flow here, so starting it is refused with an IscBizException.
			ServiceFlowEngine.createAndStart(0L, new Object[0]);
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage().contains("未发布"));
		}
		// links may carry a condition; the define keeps the flow number, outputs and mutex
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", node("ManualStarter", "start"));
		nodes.put("y", scriptNode("r = 'yes';"));
		nodes.put("n", scriptNode("r = 'no';"));
		nodes.put("e", node("End", "end"));
		// diagram adds only the plain link y to e. The links s to y (a > 0), s to n (a <= 0) and n
		// to e are added below.
		Map<String, Object> diagram = diagram(nodes, "y", "e");
		link(diagram, "s", "y", "a > 0");
		link(diagram, "s", "n", "a <= 0");
		link(diagram, "n", "e", null);
		long released = release("sf_cond", diagram, var("a", "INTEGER", true, false, null),
				var("r", "STRING", false, true, null));
		// The released flow keeps the design number as flow_number, and a is its only input
		// variable.
		assertEquals("sf_cond", ServiceFlowParser.getFlow(released).getAttribute("flow_number"));
		assertEquals(1, ServiceFlowParser.getFlow(released).getInputVariables().size());
		// With a = -3 only the a <= 0 condition holds, so the flow takes n and r becomes "no".
		long minus = start(released, -3);
		assertEquals("Complete", waitFor(minus, "Complete", "Failed"));
		assertEquals("no", outputs(minus).get("r"));
		// a second starter, an unknown resource alias and an unsupported node are refused at release
		Map<String, Object> two = nodes(script("1;"));
		((Map<String, Object>) two.get("nodes")).put("s2", node("ManualStarter", "again"));
		assertReleaseFails("sf_two", two, "启动节点");
		Map<String, Object> call = new LinkedHashMap<String, Object>();
		call.put("s", node("ManualStarter", "start"));
		Map<String, Object> fn = node("Function", "call");
		fn.put("function", "no_such_alias");
		call.put("f", fn);
		// The Function node names an alias that no resource of the flow has, and the refusal must
		// name that alias.
		assertReleaseFails("sf_alias", diagram(call, "s", "f"), "no_such_alias");
		Map<String, Object> loop = new LinkedHashMap<String, Object>();
		loop.put("l", node("LoopBlock", "loop"));
		// A flow consisting only of a LoopBlock is refused, and the expected text loop matches the
		// node's title.
		assertReleaseFails("sf_loop", diagram(loop, "l"), "loop");
	}

	/**
	 * fail throws an AssertionError, which is not a RuntimeException, so a release that succeeds
	 * is not swallowed by the catch. The text may appear in the message or in the cause's string
	 * form.
	 */
	private static void assertReleaseFails(String number, Map<String, Object> diagram, String text) throws Exception {
		try {
			release(number, diagram);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(text)
					|| String.valueOf(e.getCause()).contains(text));
		}
	}

	// ---- building flows

	static Map<String, Object> node(String type, String title) {
		// Only type and title are set. Callers add the node-specific keys.
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("type", type);
		n.put("title", title);
		return n;
	}

	static Map<String, Object> scriptNode(String script) {
		// Every script node gets the title script.
		Map<String, Object> n = node("Script", "script");
		n.put("script", script);
		return n;
	}

	private static Map<String, Object> script(String script) {
		return scriptNode(script);
	}

	/**
	 * start → the given node → end
	 */
	private static Map<String, Object> nodes(Map<String, Object> middle) {
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", node("ManualStarter", "start"));
		nodes.put("n", middle);
		nodes.put("e", node("End", "end"));
		return diagram(nodes, "s", "n", "e");
	}

	private static Map<String, Object> eventWaiting(String event) {
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", node("ManualStarter", "start"));
		Map<String, Object> w = node("EventWaiting", "wait");
		w.put("event", event);
		w.put("assignment_var", "v");
		nodes.put("w", w);
		nodes.put("n", scriptNode("r = v + '!';"));
		nodes.put("e", node("End", "end"));
		return diagram(nodes, "s", "w", "n", "e");
	}

	/**
	 * nodes linked one after the other in the given order
	 */
	static Map<String, Object> diagram(Map<String, Object> nodes, String... chain) {
		// For example, the chain s, n, e adds links s_n and n_e without conditions. A chain of
		// fewer than two ids adds no links.
		Map<String, Object> diagram = new LinkedHashMap<String, Object>();
		diagram.put("nodes", nodes);
		diagram.put("links", new LinkedHashMap<String, Object>());
		for (int i = 1; i < chain.length; i++) {
			link(diagram, chain[i - 1], chain[i], null);
		}
		return diagram;
	}

	@SuppressWarnings("unchecked")
	private static void link(Map<String, Object> diagram, String from, String to, String condition) {
		// Links are keyed from_to, so a second link between the same two nodes replaces the first.
		Map<String, Object> links = (Map<String, Object>) diagram.get("links");
		Map<String, Object> link = new LinkedHashMap<String, Object>();
		link.put("type", "Transition");
		link.put("from", from);
		link.put("to", to);
		link.put("script", condition);
		links.put(from + "_" + to, link);
	}

	/**
	 * newFlow reads the fields by index in this order: name, type, input, output, default.
	 */
	static Object[] var(String name, String type, boolean input, boolean output, String defaultValue) {
		return new Object[] { name, type, input, output, defaultValue };
	}

	static DynamicObject newFlow(String number, Map<String, Object> diagram, Object[]... vars)
			throws SQLException {
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		flow.set("id", IDService.get().genLongId());
		flow.set("number", number);
		flow.set("name", number);
		flow.set("init_mode", "MANUAL");
		flow.set("log_record_count", 1000);
		// The diagram is stored as JSON on the flow record.
		flow.set("define_json_tag", Json.toString(diagram));
		DynamicObjectCollection entries = flow.getDynamicObjectCollection("variables");
		for (Object[] v : vars) {
			DynamicObject e = entries.addNew();
			e.set("var_name", v[0]);
			e.set("var_desc", v[0]);
			e.set("var_category", "isc_type_simple_value");
			// Each variable's type is loaded by the id typeId finds for its number.
			e.set("var_type", BusinessDataServiceHelper.loadSingle(typeId((String) v[1]), "isc_type_simple_value"));
			e.set("is_input_param", v[2]);
			e.set("is_output_param", v[3]);
			e.set("default_value", v[4]);
		}
		// Saved here already, so the release helpers can work from the id alone.
		SaveServiceHelper.save(new DynamicObject[] { flow });
		return flow;
	}

	/**
	 * Released through the designer's release.
	 */
	private static long release(String number, Map<String, Object> diagram, Object[]... vars) throws SQLException {
		// The assertion rejects a release that leaves no released flow (id 0).
		long id = newFlow(number, diagram, vars).getLong("id");
		ServiceFlowReleaser.releaseDefine(id);
		long released = ServiceFlowParser.findReleasedFlowId(id);
		assertTrue(released != 0);
		return released;
	}

	/**
	 * Released with resources (the host stand-in's design entity refers to one resource entity only, so the
	 * resource list is put into the define here).
	 */
	private static long releaseWith(String number, Map<String, Object> diagram, List<Map<String, Object>> resources,
			Object[]... vars) throws SQLException {
		DynamicObject flow = newFlow(number, diagram, vars);
		// Version and released flag are set by hand, because the define is generated and the
		// release row created here rather than through releaseDefine.
		flow.set("version", 1);
		flow.set("is_released", true);
		Map<String, Object> define = ServiceFlowReleaser.generateFlowDefine(flow);
		// The generated define's resources are replaced by the given list.
		define.put("resources", resources);
		DynamicObject released = ServiceFlowReleaser.createReleaseFlow(flow, define);
		// Saves the design and the released row together. findReleasedFlowId must then resolve to
		// the new release.
		SaveServiceHelper.save(new DynamicObject[] { flow, released });
		assertEquals(released.getLong("id"), ServiceFlowParser.findReleasedFlowId(flow.getLong("id")));
		return released.getLong("id");
	}

	@SuppressWarnings("unchecked")
	static long start(long released, Object... args) {
		// createAndStart returns at once with state Created. The job engine runs the instance
		// afterwards, which is why callers use waitFor.
		Map<String, Object> started = (Map<String, Object>) ServiceFlowEngine.createAndStart(released, args);
		assertEquals("Created", started.get("state"));
		assertNotNull(started.get("number"));
		return D.l(started.get("id"));
	}

	// ---- reading instances

	@SuppressWarnings("unchecked")
	private static Map<String, Object> outputs(long proc) {
		// The service is called with the instance id, and its outputs map is keyed by variable
		// name.
		Map<String, Object> info = (Map<String, Object>) ServiceFlowProcess.SERVICE_FLOW_PROCESS.call(null,
				new Object[] { proc });
		return (Map<String, Object>) info.get("outputs");
	}

	@SuppressWarnings("unchecked")
	private static String waitingExecution(long proc) throws SQLException {
		// The context tag holds JSON. The first execution is taken, because the waiting flows here
		// have only one path.
		Map<String, Object> json = (Map<String, Object>) Json
				.toObject(column("SELECT fcontext_tag FROM t_isc_sf_proc_inst WHERE fid = ?", proc));
		List<Map<String, Object>> executions = (List<Map<String, Object>>) json.get("executions");
		return D.s(executions.get(0).get("id"));
	}

	/**
	 * Polls the instance state until it is one of the given states and returns the state it
	 * reached.
	 */
	static String waitFor(long proc, String... states) throws Exception {
		return DcFixture.waitFor("SELECT fstate FROM t_isc_sf_proc_inst WHERE fid = ?", proc, states);
	}

	/**
	 * When no type has the number, rs.next() is false and getLong throws an SQLException.
	 */
	private static long typeId(String number) throws SQLException {
		try (Connection cn = TX.getConnection("ISCB", true);
				PreparedStatement ps = cn.prepareStatement("SELECT fid FROM t_isc_type_simple_value WHERE fnumber = ?")) {
			ps.setString(1, number);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * Binds the single long to the first parameter and returns the first column of the first row
	 * as a string, or null when there are no rows.
	 */
	static String column(String sql, long id) throws SQLException {
		try (Connection cn = TX.getConnection("ISCB", true); PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * The SQL must be a COUNT query, because its text result is converted to a long.
	 */
	private static long count(String sql, long id) throws SQLException {
		return D.l(column(sql, id));
	}
}
