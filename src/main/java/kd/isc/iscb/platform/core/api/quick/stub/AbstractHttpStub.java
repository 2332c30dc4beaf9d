/*
 * Stands in for the HTTP script functions while a script is recorded. call passes the script
 * arguments to the subclass's toItem and hands the resulting HttpItem to HttpRecorder.record. The
 * static helpers read arguments by position, so subclasses never index past the array.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * HTTP 脚本函数的录制替身：记录请求而不发送，返回不含响应内容的结果。
 */
public abstract class AbstractHttpStub implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		HttpRecorder.record(toItem(args));
		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put("result", null);
		return result;
	}

	protected abstract HttpItem toItem(Object[] args);

	protected static Object arg(Object[] args, int index) {
		// A null array or a position beyond its end reads as null, so a script that leaves out
		// trailing arguments such as head is still recorded.
		return args != null && args.length > index ? args[index] : null;
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> headers(Object[] args, int index) {
		Object head = arg(args, index);
		// A head argument that is not a map is recorded as no headers.
		return head instanceof Map ? (Map<String, Object>) head : null;
	}

	protected static String str(Object[] args, int index) {
		return D.s(arg(args, index));
	}
}
