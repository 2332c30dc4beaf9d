/*
 * Script function listing the upcoming fire times of a Quartz CronExpression, starting from the
 * current time.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.script.ScriptContext;

import org.quartz.CronExpression;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * ParseCron(cron 表达式[, 次数])：从现在起接下来的执行时间（默认 1 次）。
 */
public class ParseCron implements NativeFunction {

	@Override
	public String name() {
		return "ParseCron";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String cron = D.s(args.length == 0 ? null : args[0]);
		CronExpression expr;
		try {
			// Both a parse error and a runtime failure, such as a null expression, become an
			// IscBizException that quotes the expression text.
			expr = new CronExpression(cron);
		} catch (ParseException | RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("cron 表达式（%s）不正确。", "ParseCron_0",
					"isc-iscb-platform-core", new Object[0]), cron), e);
		}
		// A count of 0 returns an empty list. A negative count makes the ArrayList constructor
		// throw.
		int count = args.length > 1 ? D.i(args[1]) : 1;
		List<Date> times = new ArrayList<Date>(count);
		Date time = new Date();
		// Each time is searched for after the previous one. The loop ends early when the
		// expression has no later time, so the list can be shorter than the count.
		for (int i = 0; i < count && (time = expr.getNextValidTimeAfter(time)) != null; i++) {
			times.add(time);
		}
		return times;
	}
}
