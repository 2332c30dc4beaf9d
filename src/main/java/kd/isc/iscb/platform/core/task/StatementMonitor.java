/*
 * Tracks the JDBC statements executing under each root task so a cancel can interrupt them.
 * SignalManager records each task's root through putRootTaskId, and database code brackets
 * execution with start and end under the root id. removeTask forgets a task, and for a root also
 * its statements. removeTaskAndCancelStatement calls Statement.cancel on every statement recorded
 * under the task's root.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.data.LocalCache;

public class StatementMonitor {
	private static final Log LOGGER = LogFactory.getLog(StatementMonitor.class);

	/**
	 * <pre>
	 * 子任务与根任务ID的映射关系
	 */
	private static final LocalCache<String, String> idToRoot = new LocalCache<>(8096);

	/**
	 * <pre>
	 * 根任务ID与正在执行的Statement的关系
	 */
	private static final LocalCache<String, Set<Statement>> statements = new LocalCache<>(1024);

	public static void putRootTaskId(String taskId, String rootTaskId) {
		idToRoot.put(taskId, rootTaskId);
	}

	/**
	 * <pre>
	 * 执行Statement时开始记录Statement
	 * 
	 */
	public static void start(String rootTaskId, Statement statement) {
		// A null root means no task is registered, so nothing is tracked. The set is synchronized
		// because statements of one root may be added and removed from different threads.
		if (rootTaskId != null) {
			Set<Statement> set = statements.get(rootTaskId);
			if (set == null) {
				set = Collections.synchronizedSet(new LinkedHashSet<Statement>());
				statements.put(rootTaskId, set);
			}
			set.add(statement);
		}
	}

	/**
	 * <pre>
	 * 执行Statement结束后移除记录
	 * 
	 */
	public static void end(String rootTaskId, Statement statement) {
		if (rootTaskId == null || statement == null) {
			return;
		}
		Set<Statement> set = statements.get(rootTaskId);
		if (set != null) {
			set.remove(statement);
		}
	}

	/**
	 * <pre>
	 * 任务执行结束后处理
	 * 
	 */
	public static String removeTask(String taskId) {
		if (taskId != null) {
			String rootTaskId = idToRoot.remove(taskId);
			// Statements are dropped only when the removed task is itself the root; finishing a
			// sub task leaves its root's set in place.
			if (taskId.equals(rootTaskId)) {
				statements.remove(rootTaskId);
			}
			return rootTaskId;
		}
		return null;
	}

	/**
	 * <pre>
	 * 移除任务,同时取消其根任务相关的Statement
	 * 
	 */
	public static void removeTaskAndCancelStatement(String taskId) {
		// Works from any task id in the tree: cancelling sub task B whose root is A cancels every
		// statement under A. An id with no recorded root cancels nothing.
		String rootTaskId = idToRoot.remove(taskId);
		if (rootTaskId != null) {
			Set<Statement> set = statements.remove(rootTaskId);
			if (set != null) {
				cancelAllStatements(set);
			}
		}
	}

	private static void cancelAllStatements(Set<Statement> set) {
		try {
			for (Statement statement : set) {
				if (statement != null) {
					statement.cancel();
				}
			}
		} catch (Exception exception) {// NOSONAR
			// Exceptions from cancel are logged, not rethrown, so the caller is not interrupted.
			LOGGER.warn("isc_cancel_statement catch exception：", exception);
		}
	}
}
