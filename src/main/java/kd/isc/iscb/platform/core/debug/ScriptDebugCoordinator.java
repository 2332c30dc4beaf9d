/*
 * Connects the script runtime's debugging hooks to ScriptDebugCache. info turns a value into a log
 * entry and pushes it to the cache. handleBreakpoint registers a breakpoint record, hands control
 * to ScriptDebugSignal.handle for that id, and unregisters the record afterwards. Both kinds of
 * entry share a header built from the time, thread, line, nearby source and a program id.
 */
package kd.isc.iscb.platform.core.debug;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.instance.Instance;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hash;
import kd.isc.iscb.util.script.feature.control.loop.Throw;

public class ScriptDebugCoordinator implements DebugCoordinator {

	@Override
	public boolean isDebuggerEnabled() {
		return ScriptDebugCache.isDebugEnabled();
	}

	@Override
	public boolean isLoggerEnabled() {
		return ScriptDebugCache.isLogsEnabled();
	}

	@Override
	public void info(DebuggableRuntime runtime, int line, Object value) {
		Map<String, Object> log = getCommonLogInfo(runtime, line);
		String data = Throw.toMessage(value);
		// The message is cut to at most 32000 characters by StringUtil.trim before it is stored.
		log.put("data", StringUtil.trim(data, 32000));
		ScriptDebugCache.pushLog(log);
	}

	@Override
	public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
		String id = UUID.randomUUID().toString();
		Map<String, Object> log = buildBreakpointInfo(id, runtime, breakpoints, line);
		ScriptDebugCache.attachBreakpoint(log);

		// The finally block removes the record even if handle throws, so pollers never keep a
		// breakpoint whose script has moved on.
		try {
			ScriptDebugSignal.handle(runtime, id, line);
		} finally {
			ScriptDebugCache.removeBreakpoint(id);
		}
	}

	private static Map<String, Object> buildBreakpointInfo(String id, DebuggableRuntime runtime, Set<Integer> breakpoints, int line) {
		Map<String, Object> log = getCommonLogInfo(runtime, line);
		log.put("id", id);
		log.put("lines", getLines(runtime.getResource()));
		log.put("host", NetUtil.getServerId());
		log.put("breakpoints", transform(breakpoints, line));
		log.put("meta", runtime.getMeta());
		return log;
	}

	static List<Map<String, Object>> transform(Collection<Integer> breakpoints, int line) {
		ArrayList<Map<String, Object>> list = new ArrayList<>(breakpoints.size());
		for (Integer i : breakpoints) {
			Map<String, Object> p = new HashMap<>(4);// 一般不大于2
			p.put("line", i);
			p.put("is_current", line == i);// 一般不超过1个为true
			list.add(p);
		}
		return list;
	}

	private static Map<String, Object> getCommonLogInfo(DebuggableRuntime runtime, int line) {
		DebuggableResource res = runtime.getResource();
		// Created per call because SimpleDateFormat is not thread-safe. The fixed-width pattern is
		// what lets getBreakpoints sort these strings as times.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Map<String, Object> log = new HashMap<>(8);
		log.put("time", df.format(new Timestamp(System.currentTimeMillis())));
		log.put("thread", Thread.currentThread().getName());
		log.put("line", line);
		log.put("script_short", res.getLine(line));
		// Shows up to 7 lines on either side of the current line, then the server id.
		String script = getLines(res, line - 7, line + 7, line) + "\r\n\r\n\r\n// 节点：" + NetUtil.getServerId();
		log.put("script_long", script);
		log.put("program", getId());
		return log;
	}

	/**
	 * Hashes the instance id with the thread's string form, so the same thread on the same
	 * instance always yields the same id.
	 */
	public static String getId() {
		return Hash.md5(Instance.getInstanceId() + "\r\n" + Thread.currentThread());
	}

	private static List<String> getLines(DebuggableResource res) {
		int count = res.getLineCount();
		List<String> lines = new ArrayList<>(count);
		for (int i = 1; i <= count; i++) {
			lines.add(res.getLine(i));
		}
		return lines;
	}

	private static String getLines(DebuggableResource res, int from, int to, int current) {
		StringBuilder s = new StringBuilder();
		int i = Math.max(1, from);
		int j = Math.min(res.getLineCount(), to);
		if (i > 1) {
			s.append("...");
		}
		for (; i <= j; i++) {
			if (s.length() > 0) {
				s.append("\r\n");
			}

			if (i == current) {
				s.append(">> ");
			}
			s.append(res.getLine(i));
		}
		if (j < res.getLineCount()) {
			s.append("\r\n");
			s.append("...");
		}
		return s.toString();
	}
}
