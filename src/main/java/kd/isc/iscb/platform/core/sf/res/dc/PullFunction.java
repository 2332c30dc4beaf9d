/*
 * Implements the pull stage. The optional first argument must be a Map of filter parameters. The
 * input is prepared and read until read returns null, with every row buffered in one list, and
 * dispose runs in finally whether reading succeeds or fails.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.e.DataCopyInput;

/**
 * 方案别名.pull([过滤参数])：按集成方案读取源数据，返回各行。
 */
public class PullFunction extends DataCopyStage {

	public PullFunction(long schemaId) {
		super(schemaId);
	}

	@Override
	public String name() {
		return "pull";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		DataCopyInput input = new DataCopyInput(param(args.length == 0 ? null : (Map<String, Object>) args[0]));
		try {
			input.prepare();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> row = input.read(); row != null; row = input.read()) {
				rows.add(row);
			}
			return rows;
		} finally {
			input.dispose();
		}
	}
}
