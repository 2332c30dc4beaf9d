/*
 * Creates and deletes job schedules keyed by their owning job definition. Creating a schedule
 * first deletes any existing one for the same owner, then saves a new isc_job_schedule record,
 * then enables its trigger on this node and on other nodes. Deleting removes the rows from both
 * schedule tables and evicts the cached snapshot.
 */
package kd.isc.iscb.platform.core.job.schedule;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class JobScheduleManager {

	public static void delete(long jobDef) {
		Connection cn = TX.getConnection("ISCB",false);
		try {
			long id = queryScheduleId(cn, jobDef);
			// Deletes only when the lookup gives a positive id. The _t table is cleared first and
			// then the main table, and the cache entry is evicted afterwards so that a trigger
			// rereads the row, gets null and stops.
			if (id > 0){
				String sql = "DELETE FROM t_isc_job_schedule_t WHERE FID=?";
	            DbUtil.executeUpdate(cn, sql,  D.asList(id), D.asList(Types.BIGINT));
	            
	            sql = "DELETE FROM t_isc_job_schedule WHERE FID=?";
	            DbUtil.executeUpdate(cn, sql,  D.asList(id), D.asList(Types.BIGINT));
	            
	            JobSchedule.removeFromCache(id);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static long queryScheduleId(Connection cn, long jobDef) {
		String sql = "SELECT fid FROM t_isc_job_schedule WHERE fjob_def_id=?  ";
		List<Object> values = D.asList(jobDef);
		List<Integer> types = D.asList(Types.BIGINT);
		// Reads a single fid scalar for the job definition; the caller deletes only when it is
		// positive.
		return D.l(DbUtil.executeScalar(cn, sql, values, types));
	}

	public static void create(AbstractCronJob cronJob, Timestamp next_trigger_time, long creator, Lang lang) {
		// Replaces any earlier schedule for this owner, so each job definition keeps at most one
		// schedule created through this path.
		delete(cronJob.getOwnerId());
		long id = createNewSchedule(cronJob, next_trigger_time, creator, lang);
		JobScheduleTrigger.enable(id);
	}

	private static long createNewSchedule(AbstractCronJob cronJob, Timestamp next_trigger_time, long creator, Lang lang) {
		long id =IDService.get().genLongId();
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_job_schedule");

		obj.set("id", id);
		obj.set("title", StringUtil.trim(cronJob.getTitle(), 50));
		
		String type = cronJob.getFactory().getType();
		obj.set("type2", type);
		obj.set("type", type);
		obj.set("job_def", cronJob.getOwnerId());
		String param = cronJob.getParam();

		// The param column keeps at most 128 characters. Longer values are stored trimmed there,
		// with the full text in param_tag, which JobSchedule reads first.
		if (param.length() <= 128) {
			obj.set("param", param);
			obj.set("param_tag", null);
		} else {
			obj.set("param", StringUtil.trim(param, 128));
			obj.set("param_tag", param);
		}
		
		obj.set("validate_time", next_trigger_time);
		obj.set("expired_time", D.t(Long.valueOf(cronJob.getExpireTime())));
		obj.set("cron_expr", cronJob.getSchedule());
		obj.set("priority", cronJob.getPriority());
		
		obj.set("creator", creator);
		obj.set("lang", String.valueOf(lang));
		obj.set("created_time", D.t(Long.valueOf(System.currentTimeMillis())));
		
		obj.set("is_valid", true);
		obj.set("triggered_count", 0);
		obj.set("last_triggered_time", null);
		obj.set("next_trigger_time", next_trigger_time);
		
		SaveServiceHelper.save(new DynamicObject[] { obj });
		
		return id;
	}
	
}
