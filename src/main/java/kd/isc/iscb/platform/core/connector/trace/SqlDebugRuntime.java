/*
 * Exposes a single SQL statement and its id to the debugger: each getResource call builds a new
 * resource from the SQL and id, the script context is always empty, and the metadata marks the
 * type as "SQL".
 */
package kd.isc.iscb.platform.core.connector.trace;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.script.context.Context;

public class SqlDebugRuntime implements DebuggableRuntime {
	private String id;
	private String sql;

	public SqlDebugRuntime(String id, String sql) {
		this.id = id;
		this.sql = sql;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public DebuggableResource getResource() {
		// The resource constructor takes the SQL first and the id second.
		return new SqlDebugResource(sql, id);
	}

	@Override
	public Context getContext() {
		return Context.EMPTY;
	}

	@Override
	public Map<String, Object> getMeta() {
		Map<String, Object> meta = new HashMap<>(1);
		meta.put("type", "SQL");
		return meta;
	}

}
