/*
 * Implements the push stage. Rows are taken from the argument before the output is opened, written
 * one by one and committed once, and dispose always runs.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;

/**
 * 方案别名.push(数据)：把目标数据（一行或多行）写入集成方案的目标，全部成功后提交，出错时回滚；返回写入的行数。
 */
public class PushFunction extends DataCopyStage {

	public PushFunction(long schemaId) {
		super(schemaId);
	}

	@Override
	public String name() {
		return "push";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Collection<Map<String, Object>> rows = rows(args);
		DataCopyOutput output = new DataCopyOutput(param(null));
		try {
			output.prepare();
			for (Map<String, Object> row : rows) {
				output.write(row);
			}
			output.commit();
			// The count is the number of rows taken from the argument; for example, a single Map
			// gives 1.
			return rows.size();
		} catch (RuntimeException e) {
			// Only runtime exceptions trigger rollback, and the same exception is rethrown
			// afterwards.
			output.rollback(e);
			throw e;
		} finally {
			output.dispose();
		}
	}
}
