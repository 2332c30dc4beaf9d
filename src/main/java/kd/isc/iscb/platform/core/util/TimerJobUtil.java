/*
 * Chooses the user a host schedule job runs as: the user found by number, or else the current
 * user.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 主机调度作业（sch_job）的执行用户。
 */
public class TimerJobUtil {

	/**
	 * 调度作业以给定编码的用户执行；未指定或找不到该用户时以当前用户执行。
	 */
	public static void setRunJobUser(String userNumber, DynamicObject schJob) {
		long userId = getUserIdByNumber(userNumber);
		// Any id above 0 counts as found. For example, an unknown number gives 0, and the job then
		// runs as getCurrUserId().
		schJob.set("runbyuser", userId > 0 ? userId : RequestContext.get().getCurrUserId());
	}

	/**
	 * 按编码找用户的id，未指定或找不到时为0。
	 */
	public static long getUserIdByNumber(String userNumber) {
		if (StringUtil.isEmpty(userNumber)) {
			return 0L;
		}
		// A null row means that no user has this number.
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] { new QFilter("number", "=", userNumber) });
		return user == null ? 0L : user.getLong("id");
	}
}
