/*
 * Each test gets a fresh flow and event list from setUp and drives a runtime through prepare,
 * resume, signal and terminate. It then checks the runtime's state flags and the events the
 * listeners recorded. Runtimes are also round-tripped through JSON text to show that a waiting or
 * suspended instance carries on after a restart.
 */
package kd.isc.iscb.util.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * start → calc (x = a + 1) → [x > 10] wait → check (fails unless ok) → end, or [x < 11] → end.
 */
public class FlowRuntimeTest {
	/**
	 * Listeners for every Event append here. JUnit makes a new instance per test, so each test
	 * sees only its own events.
	 */
	private final List<Event> events = new ArrayList<Event>();
	private Flow flow;

	@Before
	public void setUp() {
		FlowBuilder b = new FlowBuilder(1L);
		b.addVariable("a", null).setInput(true);
		b.addVariable("x", null);
		// ok defaults to false, so check throws unless ok is set before the signal.
		b.addVariable("ok", null).setDefaultValue(Boolean.FALSE);
		b.addNode("s", "start");
		b.addNode("calc", "calc").biz(app(e -> e.set("x", ((Number) e.get("a")).intValue() + 1)));
		b.addNode("wait", "wait").setWaiting(true);
		b.addNode("check", "check").biz(app(e -> {
			if (!Boolean.TRUE.equals(e.get("ok"))) {
				throw new IllegalStateException("not ok");
			}
		}));
		b.addNode("end", "end");
		b.addTransition("s", "calc", null);
		// For an integer x the two conditions never overlap. For example, a = 1 gives x = 2 and
		// ends, while a = 20 gives x = 21 and waits.
		b.addTransition("calc", "wait", Script.compile("x > 10"));
		b.addTransition("calc", "end", Script.compile("x < 11"));
		b.addTransition("wait", "check", null);
		b.addTransition("check", "end", null);
		for (Event event : Event.values()) {
			b.addListener(event, (ev, e, err) -> events.add(ev));
		}
		flow = b.build();
	}

	@Test
	public void runsToTheEnd() {
		FlowRuntime rt = start(1);
		assertTrue(rt.isClosed());
		assertFalse(rt.isTerminated());
		assertEquals(2, ((Number) rt.get("x")).intValue());
		assertEquals(Collections.singletonList(Event.ON_COMPLETED), events);
	}

	@Test
	public void waitsFailsAndResumesAcrossRestarts() {
		FlowRuntime rt = restore(start(20));
		assertFalse(rt.isClosed());
		String waiting = waitingExecution(rt);
		assertEquals("wait", rt.getExecution(waiting).getDefine().getTitle());
		assertFalse(rt.prepare("no such execution", null));
		// prepare returns false for an unknown execution id. For the waiting execution it returns
		// true after taking the given variables.
		assertTrue(rt.prepare(waiting, Collections.singletonMap("ok", Boolean.FALSE)));
		try {
			rt.signal(waiting);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("not ok", e.getMessage());
		}
		// The exception from check propagates out of signal, but the runtime is left suspended,
		// not closed, and ON_SUSPENED is its only event.
		assertTrue(rt.isSuspended());
		assertEquals(Collections.singletonList(Event.ON_SUSPENED), events);

		rt = restore(rt);
		assertTrue(rt.isSuspended());
		rt.set("ok", Boolean.TRUE);
		// After the restore, ok is now true, so resuming reruns check and reaches end; x is still
		// 21 from before the restart.
		rt.resume();
		assertTrue(rt.isClosed());
		assertEquals(21, ((Number) rt.get("x")).intValue());
		assertEquals(Event.ON_COMPLETED, events.get(1));
	}

	@Test
	public void terminateEndsAWaitingRuntime() {
		FlowRuntime rt = start(20);
		String waiting = waitingExecution(rt);
		rt.terminate();
		assertTrue(rt.isTerminated());
		assertTrue(rt.isClosed());
		assertEquals(Collections.singletonList(Event.ON_TERMINATED), events);
		assertFalse(rt.prepare(waiting, null));
	}

	private FlowRuntime start(int a) {
		FlowRuntime rt = flow.newInstance("7");
		// The array fills the input variables in order; here that is only a, the one marked as
		// input.
		rt.prepare(new Object[] { a });
		rt.resume();
		return rt;
	}

	@SuppressWarnings("unchecked")
	private FlowRuntime restore(FlowRuntime rt) {
		// The runtime goes through JSON text and back, so the restored runtime shares no objects
		// with the old one.
		return flow.fromJson((Map<String, Object>) Json.toObject(Json.toString(rt.toJson())));
	}

	@SuppressWarnings("unchecked")
	private static String waitingExecution(FlowRuntime rt) {
		// Exactly one execution is expected, and prepare and signal take its id.
		List<Map<String, Object>> executions = (List<Map<String, Object>>) rt.toJson().get("executions");
		assertEquals(1, executions.size());
		return (String) executions.get(0).get("id");
	}

	private static Application app(final Consumer<Execution> body) {
		return new Application() {
			@Override
			public void compile(VariableScope scope) {
			}

			@Override
			public void invoke(Execution e) {
				body.accept(e);
			}
		};
	}
}
