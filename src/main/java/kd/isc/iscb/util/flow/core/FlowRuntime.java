/*
 * Drives one run of a Flow. prepare(Object[]) places executions on the start nodes. resume() then
 * repeatedly takes the oldest ready execution, invokes its node and leaves it, creating one
 * execution per transition whose condition holds. The runtime completes when no execution is left,
 * stays RUNNING while some wait for signal, and is suspended when a node throws.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution.State;
import kd.isc.iscb.util.flow.trace.FlowDebuggerTrace;
import kd.isc.iscb.util.script.context.Context;

/**
 * A running instance of a flow. Executions move node by node along the transitions; a waiting
 * node keeps its execution open until signal, a failing node suspends the runtime (ON_SUSPENED)
 * and resume runs it again. Variables, properties, status and open executions round-trip through
 * toJson / Flow.fromJson (values through their types' forJson / narrow); transient properties
 * do not.
 */
public class FlowRuntime implements Context {
	enum Status {
		RUNNING, SUSPENDED, COMPLETED, TERMINATED
	}

	private final Flow flow;
	private final String id;
	/**
	 * Holds only declared variables, because set() refuses every other name.
	 */
	private final Map<String, Object> variables = new HashMap<String, Object>();
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final Map<String, Object> transientProperties = new HashMap<String, Object>();
	/**
	 * Insertion order is run order. nextReady scans from the front and new executions are
	 * appended, so siblings forked by one node run before their successors.
	 */
	private final Map<String, Execution> executions = new LinkedHashMap<String, Execution>();
	private Status status = Status.RUNNING;
	/**
	 * Last execution id handed out. toJson saves it so that a restored runtime keeps numbering
	 * after it.
	 */
	private int seq;
	/**
	 * The execution that most recently left its node, reported by ON_COMPLETED and by terminate.
	 * It is null until some node is left, including after fromJson.
	 */
	private Execution last;
	private FlowDebuggerTrace trace;
	private Object loggerLevel;

	FlowRuntime(Flow flow, String id) {
		this.flow = flow;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Flow getFlow() {
		return flow;
	}

	/**
	 * A declared variable's value, else the transient property of that name.
	 */
	@Override
	public Object get(String name) {
		// A declared variable hides a transient property of the same name, even while the variable
		// has no value.
		if (flow.getVariables().containsKey(name)) {
			return variables.get(name);
		}
		return transientProperties.get(name);
	}

	/**
	 * Sets a declared variable, converted by its type; returns false for any other name.
	 */
	@Override
	public boolean set(String name, Object value) {
		Variable var = flow.getVariables().get(name);
		if (var == null) {
			return false;
		}
		variables.put(name, var.narrow(value));
		return true;
	}

	@Override
	public boolean contains(String name) {
		return flow.getVariables().containsKey(name) || transientProperties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Object getTransientProperty(String name) {
		return transientProperties.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transientProperties.put(name, value);
	}

	public void setFlowTrace(FlowDebuggerTrace trace) {
		this.trace = trace;
	}

	public void setLoggerLevel(Object loggerLevel) {
		this.loggerLevel = loggerLevel;
	}

	public Object getLoggerLevel() {
		return loggerLevel;
	}

	/**
	 * Completed or terminated: nothing is left to run.
	 */
	public boolean isClosed() {
		return status == Status.COMPLETED || status == Status.TERMINATED;
	}

	public boolean isSuspended() {
		return status == Status.SUSPENDED;
	}

	public boolean isTerminated() {
		return status == Status.TERMINATED;
	}

	public Execution getExecution(String executionId) {
		return executions.get(executionId);
	}

	/**
	 * Binds the inputs to the input variables in order and puts an execution on every start node;
	 * resume() runs them.
	 */
	public void prepare(Object[] inputs) {
		List<Variable> vars = flow.getInputVariables();
		// Inputs beyond the number of input variables make vars.get throw
		// IndexOutOfBoundsException; input variables with no matching input keep their defaults.
		for (int i = 0; i < inputs.length; i++) {
			set(vars.get(i).getName(), inputs[i]);
		}
		// Each call adds another execution on every start node; nothing runs until resume().
		for (Node node : flow.getStarts()) {
			newExecution(node);
		}
	}

	/**
	 * Hands data (a Map of variable values, or null) to a waiting execution. Returns false when
	 * the execution does not exist or is not waiting.
	 */
	@SuppressWarnings("unchecked")
	public boolean prepare(String executionId, Object data) {
		Execution e = executions.get(executionId);
		if (e == null || e.state != State.WAITING) {
			return false;
		}
		// Keys that are not declared variables are dropped because set returns false for them, and
		// data that is not a Map fails with ClassCastException. The execution stays WAITING until
		// signal.
		if (data != null) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
				set(entry.getKey(), entry.getValue());
			}
		}
		return true;
	}

	/**
	 * Continues a waiting execution along its node's transitions, then runs what is ready.
	 */
	public void signal(String executionId) {
		Execution e = executions.get(executionId);
		if (e == null || e.state != State.WAITING) {
			throw new IllegalStateException(String.format(ResManager.loadKDString("流程执行（%s）不存在或不在等待中。",
					"FlowRuntime_0", "isc-iscb-platform-core", new Object[0]), executionId));
		}
		// invoke=false because the application already ran before the wait, so the execution only
		// leaves along its transitions. On a suspended runtime the execution still moves on, but
		// run() starts nothing until resume().
		step(e, false);
		run();
	}

	/**
	 * Runs every ready execution, after putting failed ones back to ready. Does nothing on a
	 * closed runtime.
	 */
	public void resume() {
		if (isClosed()) {
			return;
		}
		// A failed execution is retried from the start of its node, application included. RUNNING
		// must be set before run(), which stops on any other status.
		for (Execution e : executions.values()) {
			if (e.state == State.FAILED) {
				e.state = State.READY;
			}
		}
		status = Status.RUNNING;
		run();
	}

	/**
	 * Drops every open execution and closes the runtime as terminated.
	 */
	public void terminate() {
		if (isClosed()) {
			return;
		}
		// The listener gets the first open execution in run order. When none is open it gets last,
		// which is null if no node was ever left.
		Execution e = executions.isEmpty() ? last : executions.values().iterator().next();
		executions.clear();
		status = Status.TERMINATED;
		flow.fire(Event.ON_TERMINATED, e, null);
	}

	private void run() {
		Execution e;
		// The status is read again before each step, so a terminate() during a step ends the loop.
		while (status == Status.RUNNING && (e = nextReady()) != null) {
			if (trace != null) {
				trace.enter(e);
			}
			step(e, true);
		}
		// Waiting executions keep the runtime RUNNING, and only an empty map completes it. For
		// example, if A's only successor B waits, the loop ends with B open and no event fires.
		if (status == Status.RUNNING && executions.isEmpty()) {
			status = Status.COMPLETED;
			flow.fire(Event.ON_COMPLETED, last, null);
		}
	}

	/**
	 * Invokes the node's application (when invoke is set) and leaves the node, unless it waits.
	 * A cancellation passes through with the execution still ready; any other failure suspends.
	 */
	private void step(Execution e, boolean invoke) {
		Node node = e.getDefine();
		try {
			if (invoke && node.getApplication() != null) {
				node.getApplication().invoke(e);
			}
			// Waiting is decided only when invoking, so the signal path always leaves the node.
			if (invoke && node.isWaiting()) {
				e.state = State.WAITING;
			} else {
				leave(e);
			}
		} catch (RuntimeException ex) {
			// Failures from leave, such as a throwing condition or no matching transition, are
			// caught here too. leave checks before it removes anything, so the execution stays in
			// place and resume invokes its node again.
			if (ex instanceof TaskCancelException) {
				throw ex;
			}
			fail(e, ex);
		}
	}

	private Execution nextReady() {
		for (Execution e : executions.values()) {
			if (e.state == State.READY) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Suspends the runtime at the failed execution and rethrows, so the caller records the
	 * error.
	 */
	private void fail(Execution e, RuntimeException ex) {
		e.state = State.FAILED;
		status = Status.SUSPENDED;
		flow.fire(Event.ON_SUSPENED, e, ex);
		// Listeners see the error before the caller does. The status is already SUSPENDED, so
		// resume() is needed to continue.
		throw ex;
	}

	private void leave(Execution e) {
		Node node = e.getDefine();
		List<Node> targets = new ArrayList<Node>(node.transitions.size());
		for (Node.Transition t : node.transitions) {
			// Every transition whose condition holds is taken, so two true conditions fork into
			// two executions. Each condition is evaluated with the execution as its script
			// context.
			if (t.condition == null || D.x(t.condition.eval(e))) {
				targets.add(t.target);
			}
		}
		// A node with no transitions is an end, and its execution simply disappears. Having
		// transitions with none true is an error.
		if (targets.isEmpty() && !node.transitions.isEmpty()) {
			throw new IllegalStateException(String.format(ResManager.loadKDString("节点（%s）没有满足条件的后续连线。",
					"FlowRuntime_1", "isc-iscb-platform-core", new Object[0]), node.getTitle()));
		}
		executions.remove(e.getId());
		last = e;
		for (Node target : targets) {
			newExecution(target);
		}
	}

	private void newExecution(Node node) {
		// The pre-increment makes the first id "1", and a restored seq keeps ids unique after
		// fromJson.
		Execution e = new Execution(this, String.valueOf(++seq), node);
		executions.put(e.getId(), e);
	}

	public Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("id", id);
		json.put("status", status.name());
		json.put("seq", seq);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> v : variables.entrySet()) {
			// Each value goes through its variable's forJson. Transient properties, the trace, the
			// logger level and last are not written.
			values.put(v.getKey(), flow.getVariables().get(v.getKey()).forJson(v.getValue()));
		}
		json.put("variables", values);
		json.put("properties", new LinkedHashMap<String, Object>(properties));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(executions.size());
		for (Execution e : executions.values()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>(4);
			m.put("id", e.getId());
			m.put("node", e.getDefine().getId());
			m.put("state", e.state.name());
			list.add(m);
		}
		json.put("executions", list);
		return json;
	}

	@SuppressWarnings("unchecked")
	static FlowRuntime fromJson(Flow flow, Map<String, Object> json) {
		// json must hold every key that toJson writes: a missing variables, properties or
		// executions entry throws NullPointerException. A status or state name outside its enum
		// makes valueOf throw.
		FlowRuntime runtime = new FlowRuntime(flow, D.s(json.get("id")));
		runtime.status = Status.valueOf(D.s(json.get("status")));
		runtime.seq = D.i(json.get("seq"));
		for (Map.Entry<String, Object> v : ((Map<String, Object>) json.get("variables")).entrySet()) {
			// Values pass back through set, so they are narrowed again, and names no longer
			// declared in the flow are dropped silently.
			runtime.set(v.getKey(), v.getValue());
		}
		runtime.properties.putAll((Map<String, Object>) json.get("properties"));
		for (Map<String, Object> m : (List<Map<String, Object>>) json.get("executions")) {
			Node node = flow.getNode(D.s(m.get("node")));
			if (node == null) {
				throw new IllegalStateException(String.format(ResManager.loadKDString("流程定义中不存在节点（%s）。",
						"FlowRuntime_2", "isc-iscb-platform-core", new Object[0]), m.get("node")));
			}
			// Executions keep their saved ids and states, so a WAITING one can still be signalled
			// by the id it had before saving.
			Execution e = new Execution(runtime, D.s(m.get("id")), node);
			e.state = State.valueOf(D.s(m.get("state")));
			runtime.executions.put(e.getId(), e);
		}
		return runtime;
	}
}
