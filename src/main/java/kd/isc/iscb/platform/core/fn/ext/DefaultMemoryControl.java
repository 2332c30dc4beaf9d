/*
 * Decides per tenant whether memory control is on and keeps two self-rescheduling daemon tasks
 * running. isEnabled reads a per-tenant cache and fills it on a miss from the global
 * ISC_MEM_CTRL_ENABLED system property, or, when that property is absent, from the negation of
 * SystemContext.isProcEnv(). A daemon started in the static initializer rescans system properties
 * named with a tenant prefix and overwrites the cache, so per-tenant settings replace the default
 * once it has run. A second daemon calls MemoryUtil.refreshState repeatedly under a request
 * context built for fake_account and fake_tenant.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public final class DefaultMemoryControl implements MemoryControl {

	@Override
	public boolean isEnabled() {
		RequestContext rc = RequestContext.get();
		// Without a request context there is no tenant to look up, so control is reported off.
		if (rc == null) {
			return false;
		}
		String tenant = rc.getTenantId();
		Boolean value = cache.get(tenant);
		if (value == null) {
			String prop = System.getProperty("ISC_MEM_CTRL_ENABLED");
			if (prop != null) {
				value = D.x(prop);
			} else {
				value = !SystemContext.isProcEnv();
			}
			// putIfAbsent keeps any value the scanning daemon stored meanwhile, though this call
			// still returns its own computed value.
			cache.putIfAbsent(tenant, value);
		}
		return value;
	}

	/**
	 * Keyed by tenant ID; entries are only added or overwritten, never removed.
	 */
	private static final ConcurrentHashMap<String, Boolean> cache = new ConcurrentHashMap<String, Boolean>();

	static {

		ScheduleManager.submit(new DaemonTask() {

			@Override
			public String getId() {
				return getClass().getName();
			}

			@Override
			public void run() {
				try {
					for (Map.Entry<?, ?> e : System.getProperties().entrySet()) {
						String key = D.s(e.getKey());
						String value = D.s(e.getValue());
						if (key == null || value == null) {
							continue;
						}
						if (key.endsWith("_ISC_MEM_CTRL_ENABLED")) {
							// For example, the key "t1_ISC_MEM_CTRL_ENABLED" yields the tenant
							// "t1".
							String tenant = key.substring(0, key.length() - "_ISC_MEM_CTRL_ENABLED".length());
							boolean enabled = D.x(value);
							cache.put(tenant, enabled);
						}
					}
				} finally {
					// Resubmitting in finally keeps the scan looping even when an iteration
					// throws.
					ScheduleManager.submit(this, 10);
				}
			}
		}, 1);

		ScheduleManager.submit(new DaemonTask() {

			@Override
			public void run() {
				try {
					MemoryUtil.refreshState();
				} finally {
					// Zero delay makes refreshes run back to back.
					ScheduleManager.submit(this, 0);
				}
			}

			@Override
			public String getId() {
				return getClass().getName();
			}
		}, ContextUtil.createRequestContext("fake_account", "fake_tenant"), 1);

	}

}
