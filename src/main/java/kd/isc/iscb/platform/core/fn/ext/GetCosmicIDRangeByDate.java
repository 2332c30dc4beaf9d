/*
 * Script function that turns a time span into a range of ids using IdTime.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.sql.Timestamp;
import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.data.ValueRange;

/**
 * GetCosmicIDRangeByDate(开始时间[, 结束时间])：在该时段内生成的 id 的范围（不含结束时间，未给出时为开始后一天）。
 */
public class GetCosmicIDRangeByDate implements NativeFunction {

	@Override
	public String name() {
		return "GetCosmicIDRangeByDate";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Timestamp start = D.t(args[0]);
		// The default end is the start plus 86,400,000 ms.
		Timestamp end = args.length > 1 ? D.t(args[1]) : new Timestamp(start.getTime() + 24L * 3600 * 1000);
		// The upper bound is firstIdAt(end) - 1. For example, a start of 1000 ms and an end of
		// 2000 ms give 1,024,000 to 2,047,999.
		return new ValueRange<Long>(IdTime.firstIdAt(start.getTime()), IdTime.firstIdAt(end.getTime()) - 1);
	}
}
