/*
 * Runs a per-row source script as a decorator step. decorate first offers the row to the debugger
 * under the "source_script" line, then evaluates the reader script against a fresh context.
 * registerLine declares that same line with the script's program.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;

/**
 * Runs the scheme's source decorate script on each row; the script sees the row as "src" and
 * changes it in place.
 */
public class ScriptDataDecorator implements SourceDataDecorator {

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "source_script", data, null);
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("src", data);
		// The script also gets the source connection as "$src" and the filter parameters as
		// "params"; it edits the very map put as "src", so later steps see its changes.
		ctx.put("$src", param.getSourceConnection());
		ctx.put("params", param.getFilterParams());
		param.getReaderScript().eval(ctx);
	}

	@Override
	public void registerLine(DataCopyParam param) {
		DataCopyDebugger.registerLine(param, "source_script", ResManager.loadKDString("执行源数据处理脚本", "ScriptDataDecorator_0",
				"isc-iscb-platform-core", new Object[0]), new InlineScriptDebuggerAction(param.getReaderScript().getProgram()));
	}
}
