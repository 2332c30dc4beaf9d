/*
 * Exposes one data-copy run's source map, target map and parameters to the debugger as a read-only
 * script context. The id comes from an MD5 of the resource id joined with the constructing
 * thread's string form. getContext returns a fresh anonymous context on each call that answers
 * only four keys. getMeta labels the resource as a DataCopy together with its resource id.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.encoding.Hash;

public class DataCopyDebuggableRuntime implements DebuggableRuntime {

	private DataCopyDebuggableResource res;
	private Map<String, Object> src;
	private Map<String, Object> tar;
	private Map<String, Object> params;
	private String id;

	public DataCopyDebuggableRuntime(DataCopyDebuggableResource res, Map<String, Object> params, Map<String, Object> src, Map<String, Object> tar) {
		this.res = res;
		this.params = params;
		this.src = src;
		this.tar = tar;
		// The thread's string form is part of the hashed text, so the same resource yields a
		// different id when the runtime is built on a differently named thread.
		this.id = Hash.md5(res.getResourceId() + Thread.currentThread());
	}

	public String getId() {
		return id;
	}

	@Override
	public DebuggableResource getResource() {
		return res;
	}

	@Override
	public Context getContext() {
		return new Context() {

			@Override
			public Object get(String property) {
				if ("src".equals(property)) {
					return src;
				}
				if ("tar".equals(property)) {
					return tar;
				}
				if ("params".equals(property)) {
					return params;
				}
				// "#vars" returns localized labels for whichever of src, tar and params are
				// non-null, not their values, so a debugger can list what it may inspect.
				if ("#vars".equals(property)) {
					return getVariables();
				}
				return null;
			}

			private Object getVariables() {
				Map<String, Object> vars = new HashMap<>();
				if (src != null) {
					vars.put("src", ResManager.loadKDString("源单数据", "DataCopyDebuggableRuntime_0", "isc-iscb-platform-core"));
				}
				if (tar != null) {
					vars.put("tar", ResManager.loadKDString("目标单数据", "DataCopyDebuggableRuntime_1", "isc-iscb-platform-core"));
				}
				if (params != null) {
					vars.put("params", ResManager.loadKDString("参数", "DataCopyDebuggableRuntime_2", "isc-iscb-platform-core"));
				}
				return vars;
			}

			// Writes are always refused, so scripts run in the debugger cannot change the row data
			// through this context.
			@Override
			public boolean set(String property, Object value) {
				return false;
			}

			@Override
			public boolean contains(String property) {
				return false;
			}

		};
	}

	@Override
	public Map<String, Object> getMeta() {
		// A LinkedHashMap keeps "type" ahead of "id" when the meta is serialized.
		Map<String, Object> meta = new LinkedHashMap<>(4);
		meta.put("type", "DataCopy");
		meta.put("id", res.getResourceId());
		return meta;
	}

}
