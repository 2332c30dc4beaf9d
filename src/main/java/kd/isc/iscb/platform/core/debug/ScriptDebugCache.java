/*
 * Keeps the state of script-debugging sessions, keyed by account and then by user. Each session
 * records whether it is live, whether it covers every user's scripts, its captured log entries,
 * its open breakpoints and the last expression evaluated at a breakpoint. Each mutating entry
 * point reads the current RequestContext, applies the change to this node's map through the
 * matching mq* method, and broadcasts that class, method name and arguments under the "iscb" app.
 * Readers poll with a timestamp and get null when nothing has changed since it. A
 * self-rescheduling daemon task drops sessions that mqEnableDebug has not refreshed within 10000
 * ms.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.Buffer;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.SimpleFC;

public class ScriptDebugCache {

	/**
	 * Counts accounts that have at least one session, not users. It is refreshed on enable, on
	 * disable when an account loses its last session, and by the daemon task.
	 */
	public static int getDebuggerCount() {
		return debuggerCount;
	}

	/**
	 * The zero check skips the map lookup when no account has any session. Otherwise this is true
	 * when any session in the caller's account is not killed and either covers all users or
	 * belongs to the caller.
	 */
	public static boolean isDebugEnabled() {
		if (debuggerCount == 0) {
			return false;
		}

		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return false;
		}

		String currentUserId = ctx.getUserId();
		for (Item item : items.values()) {
			if (item.isDebugEnabled(currentUserId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as isDebugEnabled, but also skips sessions whose logs are ignored, so breakpoints can
	 * still apply while logging is off.
	 */
	public static boolean isLogsEnabled() {
		if (debuggerCount == 0) {
			return false;
		}

		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return false;
		}

		String currentUserId = ctx.getUserId();
		for (Item item : items.values()) {
			if (item.isLogsEnabled(currentUserId)) {
				return true;
			}
		}
		return false;
	}

	public static void enableDebug() {
		enableDebug(true);
	}

	/**
	 * Returns false once the caller's session has been terminated, because mqEnableDebug reports
	 * !is_killed. This is also the only call that refreshes lastAccessTime, so a client must
	 * repeat it within 10000 ms or the daemon task drops the session.
	 */
	public static boolean enableDebug(boolean debug_all) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String userName = ctx.getUserName();
		String accountId = ctx.getAccountId();
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqEnableDebug", new Object[] { userId, userName, debug_all, accountId });
		return mqEnableDebug(userId, userName, debug_all, accountId);
	}

	public static void clearLogs() {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqClearLogs(userId, accountId);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqClearLogs", new Object[] { userId, accountId });
	}

	public static void setLogsIgnored(boolean ignored) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqSetLogsIgnored(userId, accountId, ignored);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqSetLogsIgnored", new Object[] { userId, accountId, ignored });
	}

	public static void disableDebug() {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqDisableDebug(userId, accountId);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqDisableDebug", new Object[] { userId, accountId });
	}

	/**
	 * Marks every session of the caller's account as killed, not only the caller's own, first on
	 * this node and then on the others.
	 */
	public static void terminateAllDebug() {
		RequestContext ctx = RequestContext.get();
		String userName = ctx.getUserName();
		String accountId = ctx.getAccountId();
		mqTerminateAllDebug(userName, accountId);// 杀自己
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqTerminateAllDebug", new Object[] { userName, accountId });// 广播杀别人
	}

	/**
	 * The flags are set before ScriptDebugSignal.resumeAll runs, so isDebugEnabled already returns
	 * false for these sessions when waiting scripts are released. Killed sessions stay in the map,
	 * and mqEnableDebug never clears the flag, so they remain killed until they are disabled or
	 * time out.
	 */
	public static void mqTerminateAllDebug(String userName, String accountId) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		for (Item item : items.values()) {
			item.is_killed = true;
			item.killerName = userName;
		}

		ScriptDebugSignal.resumeAll(accountId);
	}

	/**
	 * Runs in the script's thread. The entry passes through the SimpleFC flow control keyed
	 * SCRIPT_DEBUG_LOG, whose limit the daemon task sets to 5. It then gets an id hashed from a
	 * random UUID, plus the producing user's name.
	 */
	static void pushLog(Map<String, Object> log) {
		SimpleFC.visitByKey("SCRIPT_DEBUG_LOG");
		RequestContext ctx = RequestContext.get();
		log.put("id", Hash.mur16(new Object[] { UUID.randomUUID() }));
		log.put("username", ctx.getUserName());
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqPushLog(userId, accountId, log);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqPushLog", new Object[] { userId, accountId, log });
	}

	/**
	 * The entry already carries the id set by the coordinator. Every session that isDebugEnabled
	 * for the producing user stores it under that id.
	 */
	static void attachBreakpoint(Map<String, Object> log) {
		RequestContext ctx = RequestContext.get();
		log.put("username", ctx.getUserName());
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqAttachBreakpoint(userId, accountId, log);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqAttachBreakpoint", new Object[] { userId, accountId, log });
	}

	static void refreshBreakpoints(String breakpointId, List<Map<String, Object>> breakpoints) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqRefreshBreakpoints(userId, accountId, breakpointId, breakpoints);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqRefreshBreakpoints", new Object[] { userId, accountId, breakpointId, breakpoints });
	}

	/**
	 * Replaces the "breakpoints" list inside the stored breakpoint record and bumps breakpointsTs,
	 * so the next getBreakpoints poll returns the new line set.
	 */
	public static void mqRefreshBreakpoints(String userId, String accountId, String breakpointId,
			List<Map<String, Object>> breakpoints) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		// Every item holding this breakpoint is updated, matching how breakpoints are stored.
		long now = System.currentTimeMillis();
		for (Item item : items.values()) {
			Map<String, Object> log = item.breakpoints.get(breakpointId);
			if (log != null) {
				log.put("breakpoints", breakpoints);
				item.breakpointsTs = now;
			}
		}
	}

	static void removeBreakpoint(String id) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqRemoveBreakpoint(userId, accountId, id);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqRemoveBreakpoint",
				new Object[] { userId, accountId, id });
	}

	static void setExprResult(String id, String expr, String result) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqSetExprResult(userId, accountId, id, expr, result);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqSetExprResult",
				new Object[] { userId, accountId, id, expr, result });
	}

	/**
	 * Returns the stored result only when both the breakpoint id and the expression match the pair
	 * last recorded for the caller's session; any other pair yields null.
	 */
	public static String getExprResult(String id, String expr) {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return null;
		}

		Item item = items.get(ctx.getUserId());
		if (item == null) {
			return null;
		}

		if (Objects.equals(id, item.breakpoint) && Objects.equals(expr, item.expr)) {
			return item.result;
		}
		return null;
	}

	/**
	 * Returns null when the caller has no session or does not hold this breakpoint id.
	 */
	public static Map<String, Object> getBreakpointInfo(String id) {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return null;
		}

		Item item = items.get(ctx.getUserId());
		if (item == null) {
			return null;
		}
		return item.breakpoints.get(id);
	}

	/**
	 * userId is not used for matching. Every session of the account that holds breakpoint id
	 * records this expression and result, overwriting its earlier pair, because a session keeps
	 * only one.
	 */
	public static void mqSetExprResult(String userId, String accountId, String id, String expr, String result) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		for (Item item : items.values()) {
			if (item.breakpoints.containsKey(id)) {
				item.breakpoint = id;
				item.expr = expr;
				item.result = result;
				item.breakpointsTs = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Removes the id from every session of the account. breakpointsTs changes only where something
	 * was actually removed, so unaffected pollers keep getting null.
	 */
	public static void mqRemoveBreakpoint(String userId, String accountId, String id) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		long now = System.currentTimeMillis();
		for (Item item : items.values()) {
			if (item.breakpoints.remove(id) != null) {
				item.breakpointsTs = now;
			}
		}
	}

	/**
	 * Returns an empty list when the caller has no session, null when nothing has changed since
	 * ts, and otherwise the held breakpoints newest first. "time" uses the fixed-width pattern
	 * yyyy-MM-dd HH:mm:ss.SSS, so string order is time order. Negating the comparison gives
	 * descending order, e.g. "…:05.200" sorts before "…:05.100".
	 */
	public static Collection<Map<String, Object>> getBreakpoints(long ts) {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return Collections.emptyList();
		}

		Item item = items.get(ctx.getUserId());
		if (item == null) {
			return Collections.emptyList();
		}

		if (item.breakpointsTs <= ts) {
			return null;
		}

		List<Map<String, Object>> logs = new ArrayList<>(item.breakpoints.values());
		Collections.sort(logs, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> first, Map<String, Object> second) {
				String s1 = (String) first.get("time");
				String s2 = (String) second.get("time");
				return -s1.compareTo(s2);
			}
		});
		return logs;
	}

	/**
	 * Follows the same empty/null/data contract as getBreakpoints, keyed on logsTs.
	 */
	public static Collection<Map<String, Object>> getDebugLogs(long logsTs) {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return Collections.emptyList();
		}

		Item item = items.get(ctx.getUserId());
		if (item == null) {
			return Collections.emptyList();
		}

		if (item.logsTs <= logsTs) {
			return null;
		}

		LinkedList<Map<String, Object>> logs;
		// The copy is taken under the same lock on item.logs that mqPushLog and mqClearLogs hold,
		// so no entry is added or cleared mid-iteration.
		synchronized (item.logs) {
			logs = new LinkedList<>();
			for (Map<String, Object> log : item.logs) {
				logs.addFirst(log);// 此时 logs 是队列，取出要转为push stack。最新在前
			}
		}

		return logs;
	}

	/**
	 * Removes only the caller's own session. Its held breakpoint ids are passed to
	 * ScriptDebugSignal.mqResume before removal, so scripts waiting on them are not left tied to a
	 * session that no longer exists.
	 */
	public static void mqDisableDebug(String userId, String accountId) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		Item item = items.get(userId);
		if (item == null) {
			return;
		}

		resumeBreakpoints(item);

		items.remove(userId);
		// debuggerCount counts accounts, so it changes only when the account map becomes empty.
		if (items.isEmpty()) {
			debuggers.remove(accountId);
			debuggerCount = debuggers.size();
		}
	}

	/**
	 * Ignoring logs stops mqPushLog from storing entries for this session but leaves its
	 * breakpoints active.
	 */
	public static void mqSetLogsIgnored(String userId, String accountId, boolean ignored) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		Item item = items.get(userId);
		if (item != null) {
			item.logsIgnored = ignored;
		}
	}

	/**
	 * userId is the user whose script produced the entry. A session receives it when it is not
	 * ignoring logs, is not killed, and either covers all users or belongs to that user. For
	 * example, with sessions u1 (debug_all) and u2, an entry from u3 goes only to u1.
	 */
	public static void mqPushLog(String userId, String accountId, Map<String, Object> log) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		for (Item item : items.values()) {
			if (item.isLogsEnabled(userId)) {
				synchronized (item.logs) {
					item.logs.add(log);
				}
				// The stamp is written after the entry is added, so a poller that sees the new
				// stamp also finds the entry.
				item.logsTs = System.currentTimeMillis();
			}
		}
	}

	public static void mqAttachBreakpoint(String userId, String accountId, Map<String, Object> log) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		for (Item item : items.values()) {
			if (item.isDebugEnabled(userId)) {
				item.breakpoints.put((String) log.get("id"), log);
				item.breakpointsTs = System.currentTimeMillis();
			}
		}
	}

	/**
	 * putIfAbsent followed by get makes two threads racing to create an account map end up sharing
	 * one. An existing session keeps its logs and breakpoints; only lastAccessTime and debug_all
	 * change, and is_killed is left as it is.
	 */
	public static boolean mqEnableDebug(String userId, String userName, boolean debug_all, String accountId) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			debuggers.putIfAbsent(accountId, new ConcurrentHashMap<>());
			items = debuggers.get(accountId);
			debuggerCount = debuggers.size();
		}

		Item item = items.get(userId);
		if (item == null) {
			item = new Item(userId, userName);
			items.put(userId, item);
		}

		item.lastAccessTime = System.currentTimeMillis();
		item.debug_all = debug_all;

		submitDaemonTask();
		return !item.is_killed;
	}

	/**
	 * Returns "" when the caller has no session. killerName stays null until mqTerminateAllDebug
	 * sets it.
	 */
	public static String getDebugKiller() {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return "";
		}

		Item item = items.get(ctx.getUserId());
		if (item == null) {
			return "";
		}
		return item.killerName;
	}

	/**
	 * Lists the names of live sessions in map order, with "*" marking those that cover all users,
	 * e.g. "u1*, u2".
	 */
	public static String getDebugUser() {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Item item : items.values()) {
			if (!item.is_killed) {
				if (sb.length() > 0) {
					sb.append(", ");
				}

				sb.append(item.userName);
				if (item.debug_all) {
					sb.append('*');// 标记调试所有用户
				}
			}
		}
		return sb.toString();
	}

	public static String getDebugUserId() {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Item item : items.values()) {
			if (!item.is_killed) {
				if (sb.length() > 0) {
					sb.append(", ");
				}

				sb.append(item.userId);
			}
		}
		return sb.toString();
	}

	public static boolean isDebugging() {
		RequestContext ctx = RequestContext.get();
		Map<String, Item> items = debuggers.get(ctx.getAccountId());
		if (items == null) {
			return false;
		}

		Item item = items.get(ctx.getUserId());
		if (item == null) {
			return false;
		}

		return !item.is_killed;
	}

	/**
	 * Clears only the caller's own buffer. logsTs is bumped so the next getDebugLogs returns the
	 * now-empty list instead of null.
	 */
	public static void mqClearLogs(String userId, String accountId) {
		Map<String, Item> items = debuggers.get(accountId);
		if (items == null) {
			return;
		}

		Item item = items.get(userId);
		if (item == null) {
			return;
		}

		synchronized (item.logs) {
			item.logs.clear();
		}
		item.logsTs = System.currentTimeMillis();
	}

	/**
	 * Volatile because every script-side check reads it without a lock.
	 */
	private static volatile int debuggerCount = 0;
	/**
	 * Maps account id to a map of user id to session.
	 */
	private static Map<String, Map<String, Item>> debuggers = new ConcurrentHashMap<>(64);
	/**
	 * Guarded by the class lock taken in submitDaemonTask.
	 */
	private static boolean daemonTaskReady = false;

	/**
	 * The class lock ensures the daemon task is submitted only once, however many threads enable
	 * debugging concurrently.
	 */
	private static synchronized void submitDaemonTask() {
		if (daemonTaskReady) {
			return;
		}
		innerSubmitDaemonTask();
		daemonTaskReady = true;
	}

	private static void innerSubmitDaemonTask() {
		ScheduleManager.submit(new DaemonTask() {
			public String getId() {
				return ScriptDebugCache.class.getName();
			}

			// Rescheduling sits in finally, so a failed cleanup does not stop later runs.
			// Recounting afterwards corrects debuggerCount for accounts removed here.
			public void run() {
				try {
					SimpleFC.setMaxTpsByKey("SCRIPT_DEBUG_LOG", 5);// 写死最大为5
					removeTimeoutDebuggers();
					debuggerCount = debuggers.size();
				} catch (Throwable err) {
					Log log = LogFactory.getLog(ScriptDebugCache.class);
					log.warn("清理过期调试者失败", err);
				} finally {
					ScheduleManager.submit(this, 5);
				}
			}

			private void removeTimeoutDebuggers() {
				// Anything not refreshed in the last 10000 ms expires. For example, at now=100000
				// the deadline is 90000, so a session last refreshed at 89999 is removed.
				long deadline = System.currentTimeMillis() - 10000;
				for (Iterator<Map.Entry<String, Map<String, Item>>> i = debuggers.entrySet().iterator(); i.hasNext();) {
					Map<String, Item> items = i.next().getValue();
					for (Iterator<Map.Entry<String, Item>> j = items.entrySet().iterator(); j.hasNext();) {
						Map.Entry<String, Item> entry = j.next();
						if (entry.getValue().lastAccessTime < deadline) {
							j.remove();
							// The session leaves the map first, and then its breakpoint ids are
							// passed to ScriptDebugSignal.mqResume, as mqDisableDebug does.
							resumeBreakpoints(entry.getValue());
						}
					}

					if (items.isEmpty()) {
						i.remove();
					}
				}
			}
		}, ContextUtil.createRequestContext("fake_account", "fake_tenant"), 0);
	}

	private static void resumeBreakpoints(Item item) {
		// Iterates over a snapshot of the ids taken when this method is called.
		for (Object id : item.breakpoints.keySet().toArray()) {
			ScriptDebugSignal.mqResume((String) id);
		}
	}

	/**
	 * One user's session. All three timestamps start at construction time.
	 */
	private static class Item {
		private final String userId;
		private final String userName;
		/**
		 * When true, the session captures scripts run by any user in its account.
		 */
		private volatile boolean debug_all;
		private volatile boolean is_killed = false;
		private volatile String killerName;
		private volatile long lastAccessTime = System.currentTimeMillis();
		private volatile long logsTs = System.currentTimeMillis();
		private volatile long breakpointsTs = System.currentTimeMillis();
		private volatile boolean logsIgnored = false;
		/**
		 * These three fields hold the last evaluation; getExprResult reads them as a set.
		 */
		private volatile String expr;
		private volatile String result;
		private volatile String breakpoint;
		/**
		 * Every access shown synchronizes on this buffer itself.
		 */
		private final Buffer<Map<String, Object>> logs = new Buffer<>(64);
		private final ConcurrentHashMap<String, Map<String, Object>> breakpoints = new ConcurrentHashMap<>(64);

		Item(String userId, String userName) {
			this.userId = userId;
			this.userName = userName;
		}

		boolean isDebugEnabled(String currentUserId) {
			if (is_killed) {
				return false;
			}

			if (debug_all) {
				return true;// 全局生效
			}
			return userId.equals(currentUserId);
		}

		boolean isLogsEnabled(String currentUserId) {
			// Ignoring logs takes precedence, and killed or out-of-scope sessions are excluded
			// through isDebugEnabled.
			if (logsIgnored) {
				return false;
			}
			return isDebugEnabled(currentUserId);
		}
	}

}
