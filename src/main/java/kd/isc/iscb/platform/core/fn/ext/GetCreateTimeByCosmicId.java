/*
 * Script function that converts an id to a Timestamp by dropping its sequence bits with
 * IdTime.timeOf. For example, id 2048 gives 2 ms.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.sql.Timestamp;
import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * GetCreateTimeByCosmicId(id)：平台生成的 id 中记录的生成时间。
 */
public class GetCreateTimeByCosmicId implements NativeFunction {

	@Override
	public String name() {
		return "GetCreateTimeByCosmicId";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return new Timestamp(IdTime.timeOf(D.l(args[0])));
	}
}
