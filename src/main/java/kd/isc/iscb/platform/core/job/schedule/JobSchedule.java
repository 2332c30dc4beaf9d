/*
 * Holds an immutable, cache-managed snapshot of one isc_job_schedule record. The static block
 * registers a factory so that CacheableObjectManager builds snapshots from DynamicObjects.
 * JobScheduleTrigger reads getNextTriggerTime, claims a firing with triggered(), and then calls
 * startJob. A claim advances the stored trigger time in the database and evicts the cached
 * snapshot, so the next get reloads fresh values.
 */
package kd.isc.iscb.platform.core.job.schedule;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

import org.quartz.CronExpression;

/**
 * <code>JobSchedule</code> 表示一个后台任务调度，
 *  它的is_valid属性标识了它是否有效，
 *  而下次触发时间标识了任务的下次执行时间。
 *  只有在有效的状态下才有可能触发任务执行。
 */
public class JobSchedule implements ObjectSizeIgnored {

	private final long id; //id
	private final JobFactory factory; //工厂
	private final String title; //任务标题
	private final String param; //任务参数
	private final long expired_time; //失效时间
	private final String _cron_expr; //定时表达式
	private final CronExpression cron_expr; 
	private final long creator;
	private final String lang;

	private final boolean is_valid;
	private final int triggered_count;
	private final Timestamp next_trigger_time;


	
	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<JobSchedule>() {

			public String entityType() {
				return "isc_job_schedule";
			}

			public JobSchedule create(DynamicObject cfg) {
				return new JobSchedule(cfg);
			}

			public Class<JobSchedule> target() {
				return JobSchedule.class;
			}
		});
	}
	
	private JobSchedule(DynamicObject cfg){
		this.id = cfg.getLong("id");
		this.title = cfg.getString("title");
		this.factory = JobEngine.getFactory(cfg.getString("type"));
		this.param = parseParam(cfg);
		this.expired_time = parseExpiredTime(cfg);
		this._cron_expr = cfg.getString("cron_expr");
		this.cron_expr = parseCronExpr();
		this.creator = cfg.getLong("creator_id");
		this.lang = cfg.getString("lang");
		this.is_valid = cfg.getBoolean("is_valid");
		this.triggered_count = cfg.getInt("triggered_count");
		Timestamp next_trigger_time = D.t(cfg.get("next_trigger_time"));
		// A trigger time already in the past is moved to now, so an overdue schedule fires
		// promptly instead of counting as far behind.
		if (next_trigger_time != null && next_trigger_time.getTime() < System.currentTimeMillis()) {
			next_trigger_time = D.t(System.currentTimeMillis());
		}
		this.next_trigger_time = next_trigger_time;
	}

	private CronExpression parseCronExpr() {
		try {
			return new CronExpression(_cron_expr);
		} catch (ParseException e) {
			throw D.e(e);
		}
	}

	private long parseExpiredTime(DynamicObject cfg) {
		Date expired_time = cfg.getDate("expired_time");
		// A missing expiry is stored as Long.MAX_VALUE, so the schedule never expires by time.
		return expired_time == null ? Long.MAX_VALUE : expired_time.getTime();
	}

	private String parseParam(DynamicObject cfg) {
		// Prefers param_tag, which JobScheduleManager fills only when the full parameter exceeds
		// 128 characters, and falls back to the possibly trimmed param column.
		String param = D.s(cfg.getString("param_tag"));
		if (param == null){
			param = D.s(cfg.getString("param"));
		}
		return param;
	}


	public Timestamp getNextTriggerTime() {
		// Returns null for an invalid schedule, which the trigger treats as a signal to stop
		// rescheduling.
		return is_valid ? next_trigger_time : null;
	}

	boolean triggered() {
		try {
			return updateTriggerInfo();
		} finally {
			// Evicts the cache entry whether the update succeeds, fails or throws, so the next get
			// always rereads the row.
			removeFromCache(id);
		}
	}

	private boolean updateTriggerInfo() {
		Timestamp next_trigger_time = calcNextTriggerTime();
		String is_valid = next_trigger_time != null ? "1" : "0";
		// Acts as an optimistic claim: the update matches only while ftriggered_count still equals
		// this snapshot's count and the schedule is valid. When several nodes race for the same
		// firing, only the first one updates a row and gets true.
		String sql = "update t_isc_job_schedule_t "
				+ " set ftriggered_count=ftriggered_count+1, flast_triggered_time=?, "
				+ "fnext_trigger_time=?,  fis_valid=?, flast_modified_time=?, fhost = ?"
				+ " where fid=? and ftriggered_count=? and fis_valid='1'";
		List<Object> values = D.asList(this.next_trigger_time, next_trigger_time, is_valid,
				new Timestamp(System.currentTimeMillis()), StringUtil.trim(NetUtil.getServerId(), 90), id,
				triggered_count);
		List<Integer> types = D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT,
				Types.INTEGER);
		Connection cn = TX.getConnection("ISCB",false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types) > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private Timestamp calcNextTriggerTime() {
		Date now = new Date();
		// Calculates from the later of now and the current trigger time, so the next firing is
		// never earlier than the one being claimed.
		if (now.before(next_trigger_time)) {
			now = next_trigger_time;
		}
		Date next_valid_time = cron_expr.getNextValidTimeAfter(now);
		if (next_valid_time == null) {
			return null;
		}
		Timestamp next_trigger_time = D.t(next_valid_time);
		// Keeps at least 20 seconds between firings. For example, if the current trigger is
		// 10:00:00 and the cron expression fires every 5 s, the next time would be 10:00:05; that
		// gap is under 20 s, so 10:00:20 is used instead.
		if (this.next_trigger_time != null
				&& next_trigger_time.getTime() - this.next_trigger_time.getTime() < 1000 * 20) {
			next_trigger_time = new Timestamp(this.next_trigger_time.getTime() + 1000 * 20);
		}
		// A time past expiry, or a cron expression with no further match, yields null.
		// updateTriggerInfo then writes fis_valid='0'.
		if (next_trigger_time.getTime() > expired_time) {
			next_trigger_time = null;
		}
		return next_trigger_time;
	}

	public void startJob(Timestamp scheduleTime) {
		JobEngine.submitJob(newJob(), scheduleTime, creator, Lang.valueOf(lang));
	}

	private Job newJob() {
		Job job = factory.restore(title, param);
		return new CronJobProxy((AbstractCronJob)job);
	}

	public static void removeFromCache(long id) {
		QFilter filter = new QFilter("id", "=", id);
		CacheableObjectManager.removeByFilter(JobSchedule.class, filter);
	}
	
	/**
	 * Returns null instead of throwing when the ORM reports the record does not exist. Any other
	 * KDException is rethrown.
	 */
	public static JobSchedule get(long id) {
		try {
			QFilter filter = new QFilter("id", "=", id);
			return CacheableObjectManager.getByFilter(JobSchedule.class, filter);
		} catch (KDException e) {
			if ("bos.orm.read.dataNotExist".equals(e.getErrorCode().toString())) {
				return null;
			}
			throw e;
		}
	}

}
