/*
 * Implements the convert stage. One DataCopyMapping is built per call from the schema, with no
 * filter parameters. Each input row is translated with translateAll and the results are returned
 * in input order; null or missing data gives an empty list.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;

/**
 * 方案别名.convert(数据)：按集成方案的映射把源数据（一行或多行）转换为目标数据，返回转换后的各行。
 */
public class ConvertFunction extends DataCopyStage {

	public ConvertFunction(long schemaId) {
		super(schemaId);
	}

	@Override
	public String name() {
		return "convert";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		DataCopyMapping mapping = new DataCopyMapping(param(null));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> src : rows(args)) {
			rows.add(mapping.translateAll(src));
		}
		return rows;
	}
}
