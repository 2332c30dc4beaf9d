/*
 * Keeps a per-thread current TraceItem. trace and run install an item for the length of one task.
 * within always restores the previous item, even when the task throws, so nested calls form a
 * stack. Head items take their id from the caller or from TraceOutput.INSTANCE, and child items
 * inherit their parent's id. When the current item is disabled, run executes tasks without opening
 * nodes.
 */
package kd.isc.iscb.util.trace;

/**
 * 线程上的跟踪节点栈：任务在节点内执行，结束后回到原节点。
 */
public final class TraceManager {

	private static final ThreadLocal<TraceItem> CURRENT = new ThreadLocal<TraceItem>();

	/**
	 * Frames from these packages are skipped when guessing an entry point.
	 */
	private static final String[] OWN_PREFIXES = { "kd.isc.iscb.util.trace.", "kd.isc.iscb.platform.core.trace." };

	private TraceManager() {
	}

	public static TraceItem current() {
		return CURRENT.get();
	}

	/**
	 * 当前调用不再记录跟踪。
	 */
	public static void disableTrace() {
		TraceItem item = CURRENT.get();
		if (item != null) {
			item.disableTrace();
		}
	}

	/**
	 * 在给定节点（如提交任务的线程上的节点）内执行。
	 */
	public static Object trace(TraceItem item, TraceTask task) {
		// Lets a task on another thread run under an item captured elsewhere. The same object is
		// installed, so its disabled flag is shared with the original thread.
		return within(item, task);
	}

	/**
	 * 以给定跟踪号开始一个头节点；跟踪号为 0 表示不记录跟踪。
	 */
	public static Object trace(long traceId, String type, String name, long defId, TraceTask task) {
		TraceItem item = new TraceItem(traceId, type, name, defId, null);
		// Id 0 still installs the item, so later run calls under it find it disabled and run their
		// tasks directly.
		if (traceId == 0) {
			item.disableTrace();
		}
		return within(item, task);
	}

	/**
	 * 在当前节点下开子节点执行；当前无节点时开头节点，当前节点禁用跟踪时直接执行。
	 */
	public static Object run(String type, String name, long defId, TraceTask task) {
		TraceItem current = CURRENT.get();
		if (current == null) {
			return within(new TraceItem(TraceOutput.INSTANCE.get().newId(), type, name, defId, null), task);
		}
		// The task runs with the same item still current, so the disable carries down to every
		// nested run call.
		if (current.isDisableTrace()) {
			return task.invoke();
		}
		return within(new TraceItem(current.getTraceId(), type, name, defId, current), task);
	}

	private static Object within(TraceItem item, TraceTask task) {
		TraceItem old = CURRENT.get();
		CURRENT.set(item);
		try {
			return task.invoke();
		} finally {
			CURRENT.set(old);
		}
	}

	/**
	 * 来历不明的调用的入口：调用栈上最外层的产品方法，形如 Class.method。
	 */
	public static String findBestEntryOfUnknownTrace() {
		// best is overwritten for each matching frame, so the last match wins. getStackTrace lists
		// the innermost frame first, so that last match is the outermost product method. With no
		// match, the thread name is returned.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String best = null;
		for (StackTraceElement e : stack) {
			String cls = e.getClassName();
			if (cls.startsWith("kd.isc.") && !cls.startsWith(OWN_PREFIXES[0]) && !cls.startsWith(OWN_PREFIXES[1])) {
				best = cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
			}
		}
		return best == null ? Thread.currentThread().getName() : best;
	}
}
