/*
 * Registers job factories by type and turns Job objects into stored job records, then routes each
 * record to a local loader or to another server. The static initializer fills the factory map with
 * the built-in factories and with any classes listed in iscb/job_factory.properties; calling
 * init() forces that block to run before any lookup. Single submits send AbstractCronJob instances
 * to JobScheduleManager and write a record only if scheduling fails. Other entry points report
 * progress, cancel, start or re-prioritise jobs, and track a master instance per account. Most
 * lookup and drop operations forward to JobState.
 */
package kd.isc.iscb.platform.core.job;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.check.CheckSFBigLogsJob;
import kd.isc.iscb.platform.core.connector.ischub.job.IscEventJob;
import kd.isc.iscb.platform.core.connector.self.DataPusherJobFactory;
import kd.isc.iscb.platform.core.content.job.ContentSearchJob;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.dc.DataCopyJob;
import kd.isc.iscb.platform.core.dc.DataCopyTaskJob;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRedoJob;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanCronJob;
import kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.imp.FileResourceParseJob;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.imp.MServiceImportJob;
import kd.isc.iscb.platform.core.job.schedule.CronJobFactory;
import kd.isc.iscb.platform.core.job.schedule.JobScheduleManager;
import kd.isc.iscb.platform.core.license.ImportWhiteListFromLocalOnceJob;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.platform.core.log.job.DeleteLogJob;
import kd.isc.iscb.platform.core.log.job.QueryLogJob;
import kd.isc.iscb.platform.core.meta.SyncMetaJob;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.platform.core.resource.backup.PullJob;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.platform.core.resource.packages.ImportPackagesParseJob;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessTerminateJob;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingJobFactory;
import kd.isc.iscb.platform.core.solution.ClearAllSolutionJob;
import kd.isc.iscb.platform.core.solution.ResourceCenterDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceCompareJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceImportJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceUpdateJob;
import kd.isc.iscb.platform.core.solution.UpdateRefResourceJob;
import kd.isc.iscb.platform.core.solution.UpdateResourceListJob;
import kd.isc.iscb.platform.core.starter.ScriptExecuteJob;
import kd.isc.iscb.platform.core.startjob.ApiCronJob;
import kd.isc.iscb.platform.core.startjob.FlowCronJob;
import kd.isc.iscb.platform.core.startjob.TriggerCronJob;
import kd.isc.iscb.platform.core.syndata.MapDataJob;
import kd.isc.iscb.platform.core.syndata.SyncDataJob;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Quin;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class JobEngine implements Const {
	
	private static Log logger = LogFactory.getLog(JobEngine.class);
	/**
	 * Maps each factory type string to its factory. register refuses a second entry for a type,
	 * getFactory throws when a type is missing, and findFactory returns null instead.
	 */
	private static final ReadLockFreeMap<String, JobFactory> factories = new ReadLockFreeMap<String, JobFactory>();
	
	public static long submit(Job job) {
		return JobEngine.submit(job, new Timestamp(System.currentTimeMillis()));
	}
	
	/**
	 * Takes the creator from the current RequestContext user id (converted with D.l) and the
	 * language from the same context, so a RequestContext must be bound to the calling thread.
	 */
	public static long submit(Job job, Timestamp scheduledTime) {
		RequestContext ctx = RequestContext.get();
		return JobEngine.submitJob(job, scheduledTime, D.l(ctx.getUserId()), ctx.getLang());
	}
	
	/**
	 * Only the creator is explicit here; the language still comes from the thread's
	 * RequestContext.
	 */
	public static long submitX(Job job, Timestamp scheduledTime, long creator) {
		return JobEngine.submitJob(job, scheduledTime, creator, RequestContext.get().getLang());
	}
	
	/**
	 * For a cron job a successful schedule returns 0 and no job record is written. If scheduling
	 * throws, the job falls through and is stored as an ordinary record.
	 */
	public static long submitJob(Job job, Timestamp scheduledTime, long creator, Lang lang) {
		if(job instanceof AbstractCronJob) {
			AbstractCronJob cronJob = (AbstractCronJob)job;
			try {
				JobScheduleManager.create(cronJob, scheduledTime, creator, lang);
				return 0L;
			} catch (Exception e) {
				logger.error("It's failed to create schedule for CronJob [" + cronJob.getTitle() + "]", e);
				// Fallback time is now plus 1,800,000 ms. Because that is far beyond 500 ms,
				// determineState marks the record CREATED, not READY.
				scheduledTime = new Timestamp(System.currentTimeMillis() + 30 * 60 * 1000); // 30分钟后执行作业
			}
		}
		
		
		// The state is computed against a fresh "now". The record is saved before enqueueJob, so
		// by the time the loader or another server is told about the job, its row has already been
		// written.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		JobState state = determineState(scheduledTime, now);
		DynamicObject obj = createJob(job, scheduledTime, state, now, creator, lang);
		long jobId = saveJobWithTrace(obj);
		enqueueJob(jobId, state, job, scheduledTime, creator, lang);
		return jobId;
	}

	/**
	 * Reads the id and title before saving, runs the save inside a NEW_JOB trace span labelled
	 * with them, and returns the id that was read.
	 */
	private static long saveJobWithTrace(final DynamicObject obj) {
		final long jobId = obj.getLong("id");
		final String jobTitle = obj.getString("title");

		TraceStack.run(TraceType.NEW_JOB, jobTitle, jobId, new TraceTask() {
			
			@Override
			public void run() {
				SaveServiceHelper.save(new DynamicObject[] {obj});
			}
		});
		
		return jobId;
	}
	
	/**
	 * Batch submits use the current time for every job, with creator and language taken from the
	 * RequestContext.
	 */
	public static long[] submit(Job[] jobs) {
		return JobEngine.submit(jobs, new Timestamp(System.currentTimeMillis()));
	}
	
	/**
	 * All jobs share one scheduled time and one state, and are saved in a single
	 * SaveServiceHelper.save call without the trace wrapper. Unlike submitJob, AbstractCronJob
	 * entries are not handed to JobScheduleManager here.
	 */
	public static long[] submit(Job[] jobs, Timestamp scheduledTime) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		JobState state = determineState(scheduledTime, now);
		DynamicObject[] objs = createJobs(jobs, scheduledTime, state, now);
		SaveServiceHelper.save(objs);
		return enqueueJobs(objs, jobs, state, scheduledTime);
	}
	
	/**
	 * A job is READY when its scheduled time is no more than 500 ms after now; past times give a
	 * negative difference and are also READY. Example: 400 ms ahead gives READY, 2,000 ms ahead
	 * gives CREATED.
	 */
	private static JobState determineState(Timestamp scheduledTime, Timestamp now) {
		JobState state;
		if(scheduledTime.getTime() - now.getTime() <= 500) {
			state = JobState.READY;
		} else {
			state = JobState.CREATED;
		}
		return state;
	}

	/**
	 * If JobState.tryCancel succeeds, the owning bill is told the job was terminated. Otherwise
	 * cancellation is handed to JobRunner, presumably because the job is already running.
	 */
	public static void cancel(long jobId) {
		boolean cancelled = JobState.tryCancel(jobId);
		
		if(!cancelled) {
			JobRunner.cancel(jobId);
		} else {
			setTaskBillTerminated(jobId);
		}
	}

	/**
	 * Reads the job row over its own ISCB connection, which is closed in finally before the row is
	 * used. Nothing more happens when fjob_owner is 0.
	 */
	private static void setTaskBillTerminated(long jobId) {
		//查找作业所属单据
		String sql = "SELECT ftype,fparam, fparam_tag, fjob_owner FROM t_isc_job_inst WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", true);
		DataRow row;
		try {
			row = DbUtil.executeRow(cn, sql, D.asList(jobId), D.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
		long jobOwner = D.l(row.get("fjob_owner"));
		if(jobOwner != 0) {
			JobFactory factory = getFactory(D.s(row.get("ftype")));
			// For a cron row, the owning factory type is the part of the param before the first
			// ':'. For example, "abc:123" resolves to factory "abc". A param without ':' makes
			// substring throw StringIndexOutOfBoundsException.
			if(factory instanceof CronJobFactory) {
				String param = JobLoader.getParam(row);
				factory = getFactory(param.substring(0, param.indexOf(':')));
			}
			//单据状态改为已终止
			factory.cancel(jobOwner);
		}
	}
	
	/**
	 * In-memory progress from JobProgress wins, and the stored stack trace is added only on
	 * request. Otherwise the stored state is loaded, and null is returned when no record exists.
	 */
	public static Job.Progress getProgress(long jobId, boolean requiresRunningStackTrace) {
		Job.Progress progress = JobProgress.getProgress(jobId);
		if(progress != null) {
			if(requiresRunningStackTrace) {
				progress.setStackTrace(JobState.loadStackTrace(jobId));
			}
			return progress;
		}
		
		Map<String, Object> data = JobState.load(jobId);
		if(data == null) {
			return null;
		}
		
		JobState state = JobState.valueOf((String)data.get("fstate"));
		String description = generateJobDescription(jobId, data, state);
		// A stack trace from fremark_tag is attached for a RUNNING job only when requested, and
		// for a FAILED job always.
		String stackTrace = requiresStackTrace(requiresRunningStackTrace, state) ? D.s(data.get("fremark_tag")) : null;
		// The time given to Progress is read from the fstarted_time column.
		Timestamp scheduledTime = D.t(data.get("fstarted_time"));
		return new Job.Progress(scheduledTime, state, description, stackTrace);
	}
	
	private static boolean requiresStackTrace(boolean requiresRunningStackTrace, JobState state) {
		// && binds tighter than ||, so FAILED returns true even when requiresRunningStackTrace is
		// false.
		return requiresRunningStackTrace && JobState.RUNNING == state || JobState.FAILED == state;
	}
	
	/**
	 * Waiting states get a queue-position message, and every other state shows the stored fremark
	 * text.
	 */
	private static String generateJobDescription(long jobId, Map<String, Object> data, JobState state) {
		String description;
		if(state.isWaiting()) {
			description = generateWaitingMessage(jobId);
		} else {
			description = (String)data.get("fremark");
		}
		return description;
	}

	private static String generateWaitingMessage(long jobId) {
		int count = tasksBefore(jobId);
		// The count includes the job itself, so the tasks ahead of it are one fewer.
		if(count < 0) { // 未加载该作业，可能原先在其他服务器中
			JobLoader.notify(System.currentTimeMillis());
			return "";
		}
		return String.format(ResManager.loadKDString("前面还有 %s 个任务正在排队，请稍候 ...", "JobEngine_7", "isc-iscb-platform-core", new Object[0]), count - 1);
	}

	/**
	 * Asks TaskManager, then LightTaskManager, then MutexTaskManager, each of which returns a
	 * negative value when the task is absent. The first non-negative count wins, and the result
	 * stays negative only if all three miss.
	 */
	private static int tasksBefore(long jobId) {
		String taskId = AbstractJobProxy.taskId(jobId);
		int count = TaskManager.tasksBefore(taskId);
		if(count < 0) { // 轻量级任务
			count = LightTaskManager.tasksBefore(taskId);
		}
		if(count < 0) { // 并发互斥任务
			count = MutexTaskManager.tasksBefore(taskId);
		}
		return count;
	}

	/**
	 * A job that may not run on this server is announced to another server whatever its state. A
	 * local READY job goes straight into the loader, while a CREATED job only wakes the loader
	 * with its scheduled time.
	 */
	private static void enqueueJob(
			long jobId, JobState state, Job job, Timestamp scheduledTime, long creator, Lang lang) {
		if(JobMutex.isExecutableOnThisServer(job)) {
			if(state == JobState.READY) {
				JobLoader.enqueueDirectly(jobId, job, creator, lang);
			} else {
				JobLoader.notify(scheduledTime.getTime());
			}
		} else {
			JobCoordinator.notifyOtherServer(job);
		}
	}

	/**
	 * Reuses an id already set on the job and generates one only when it is 0. type and type2 both
	 * receive the factory type.
	 */
	private static DynamicObject createJob(
			Job job, Timestamp scheduledTime, JobState state, Timestamp now, long creator, Lang lang) {
		
		long jobId = job.getJobId();
		if(jobId == 0) { // 仅未分配任务号时，系统才自动生成
			jobId = IDService.get().genLongId();
		}
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_job_inst");
		obj.set("id", jobId);
		
		String type = job.getFactory().getType();
		obj.set("type", type);
		obj.set("type2", type);
		obj.set("state", state.name());
		
		String title = job.getTitle();
		// A null title is stored as "{none}"; any other title is trimmed to the width from
		// getMaxSize.
		obj.set("title", title == null ? "{none}" : StringUtil.trim(title, getMaxSize(title)));
		
		String param = job.getParam();
		// Params up to 127 characters are stored whole. A longer param is stored trimmed with
		// limit 80 in param and in full in param_tag. Example: a 200-character param keeps all 200
		// characters in param_tag.
		if(param.length() <= 127) {
			obj.set("param", param);
		} else {
			obj.set("param", StringUtil.trim(param, 4 * 20));
			obj.set("param_tag", param);
		}
		obj.set("host", StringUtil.trim(NetUtil.getServerId(), 15 * 5));
		obj.set("scheduled_time", scheduledTime);
		obj.set("creator", creator);
		obj.set("task_lang", String.valueOf(lang));
		obj.set("job_owner", job.getOwnerId());
		obj.set("created_time", now);
		// modified_time is set 1000 ms after created_time rather than equal to it.
		obj.set("modified_time", new Timestamp(now.getTime() + 1000));
		obj.set("priority", job.getPriority());
		return obj;
	}

	/**
	 * Starts from a limit of 100 and subtracts 2 for each character above 0x7F, never going below
	 * 33. Example: 10 such characters give 80, and 40 such characters give 20, which is raised to
	 * 33.
	 */
	private static int getMaxSize(String title) {
		if(title == null) {
			return 100;
		}
		int count = 0;
		for(int i = 0; i < title.length(); i++) {
			if(title.charAt(i) > 0x7F) {
				count += 2;
			}
		}
		return Math.max(33, 100 - count);
	}

	/**
	 * jobs and objs are parallel arrays matched by index. Ids come from the built records, and
	 * creator and language come from the current RequestContext.
	 */
	private static long[] enqueueJobs(DynamicObject[] objs, Job[] jobs, JobState state, Timestamp scheduledTime) {
		RequestContext ctx = RequestContext.get();
		long userId = D.l(ctx.getUserId());
		Lang lang = ctx.getLang();
		
		long[] jobIds = new long[objs.length];
		for (int i = 0; i < objs.length; i++) {
			long jobId = objs[i].getLong("id");
			jobIds[i] = jobId;
			
			Job job = jobs[i];
			enqueueJob(jobId, state, job, scheduledTime, userId, lang);
		}
		
		return jobIds;
	}
	
	private static DynamicObject[] createJobs(Job[] jobs, Timestamp scheduledTime, JobState state, Timestamp now) {
		RequestContext ctx = RequestContext.get();
		long userId = D.l(ctx.getUserId());
		Lang lang = ctx.getLang();
		
		DynamicObject[] objs = new DynamicObject[jobs.length];
		for (int i = 0; i < jobs.length; i++) {
			Job job = jobs[i];
			objs[i] = createJob(job, scheduledTime, state, now, userId, lang);
		}
		return objs;
	}
	
	/**
	 * Throws IllegalArgumentException with a localized message when the type is unregistered; use
	 * findFactory to get null instead.
	 */
	public static JobFactory getFactory(String type) {
		JobFactory factory = factories.get(type);
		if(factory != null) {
			return factory;
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型（%s）未注册。", "JobEngine_8", "isc-iscb-platform-core", new Object[0]), type));
		}
	}
	
	public static JobFactory findFactory(String type) {
		return factories.get(type);
	}
	
	/**
	 * The factory is accepted only when putIfAbsent returns that same instance. Any other result
	 * raises IllegalArgumentException naming the type.
	 */
	public static void register(JobFactory factory) {
		String type = factory.getType();
		if(factories.putIfAbsent(type, factory) != factory) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型（%s）已注册。", "JobEngine_9", "isc-iscb-platform-core", new Object[0]), type));
		}
	}
	
	/**
	 * Holds one master instance id per account id.
	 */
	private static final ReadLockFreeMap<String, String> masters = new ReadLockFreeMap<String, String>();
	public static boolean isMaster() {
		String accountId = RequestContext.get().getAccountId();
		String master = masters.get(accountId);
		// With no master recorded for the account, every instance counts as master.
		return master == null || TaskManager.getInstanceId().equals(master);
	}
	
	public static void setMaster(String master) {
		String accountId = RequestContext.get().getAccountId();
		masters.put(accountId, master);
	}
	
	/**
	 * Returns a snapshot copy, so callers cannot change the shared map through it.
	 */
	public static Map<String, String> getMasters() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.putAll(masters);
		return map;
	}
	
	/**
	 * 立刻执行给定的作业。
	 *
	 * @param jobId 作业号
	 * @return 作业是否已置为就绪
	 */
	public static boolean startImmediately(long jobId) {
		boolean ready;
		// Nothing further happens unless JobState.setReady succeeds. The restored tuple supplies
		// the job, creator, language, priority and scheduled time. A job that may not run here is
		// broadcast to JobCoordinator's mqSstartImmediately together with the caller's tenant,
		// account and user details.
		if(ready = JobState.setReady(jobId, true)) {
			Quin<Job, String, Lang, Integer, Timestamp> t = JobLoader.restore(jobId);
			Job job = t.getA();
			if(JobMutex.isExecutableOnThisServer(job)) {
				String creator = t.getB();
				Lang lang = t.getC();
				RequestContext ctx = JobCoordinator.createContext(creator, lang);
				
				int priority = t.getD();
				long scheduleTime = t.getE().getTime();
				JobLoader.enqueueDirectly(jobId, job, ctx, priority, scheduleTime);
			} else {
				RequestContext ctx = RequestContext.get();
				BroadcastService.broadcastMessageWithApp("iscb", JobCoordinator.class.getName(), "mqSstartImmediately", 
						new Object[] { ctx.getTenantId(), ctx.getAccountId(), ctx.getUserId(), ctx.getUserName(), jobId });
			}
		}
		return ready;
	}
	
	static {
		// These calls sit outside any try, so a duplicate type throws out of the static
		// initializer. Java then reports it as ExceptionInInitializerError and the class is
		// unusable.
		register(JarResourceImportJob.FACTORY);
		register(DataCopyTaskJob.FACTORY);
		register(MapDataJob.FACTORY);
		register(ProcessExecuteJob.FACTORY);
		register(ProcessTerminateJob.FACTORY);
		register(SyncMetaJob.FACTORY);
		register(SyncDataJob.FACTORY);
		register(TimerWaitingJobFactory.INSTANCE);
		register(DataCompThread.FACTORY);
		register(DataCopyJob.FACTORY);
		register(ImportDataFileJob.FACTORY);
		register(ExportDataFileJob.FACTORY);
		register(ExecutionLogRedoJob.FACTORY);
		register(FileResourceParseJob.FACTORY);
		register(FileResourceImportJob.FACTORY);
		register(CheckSFBigLogsJob.FACTORY);
		register(IscEventJob.FACTORY);
		register(SolutionResourceImportJob.FACTORY);
		register(UpdateRefResourceJob.FACTORY);
		register(SolutionResourceCompareJob.FACTORY);
		register(SolutionResourceUpdateJob.FACTORY);
		register(CheckHealthJob.FACTORY);
		register(SolutionResourceDeployJob.FACTORY);
		register(EventWaitingJob.FACTORY);
		register(ProcessSignalJob.FACTORY);
		register(FlowCronJob.FACTORY);
		register(TriggerCronJob.FACTORY);
		register(ApiCronJob.FACTORY);
		register(CountFailedEventJob.FACTORY);
		register(MappingResultImportJob.FACTORY);
		register(ResourceCenterDeployJob.FACTORY);
		register(UpdateResourceListJob.FACTORY);
		register(QueryLogJob.FACTORY);
		register(DeleteLogJob.FACTORY);
		register(MServiceImportJob.FACTORY);
		register(ClearAllSolutionJob.FACTORY);
		register(ImportPackagesParseJob.FACTORY);
		register(PackagesExportJob.FACTORY);
		register(ContentSearchJob.FACTORY);
		register(PushJob.FACTORY);
		register(PullJob.FACTORY);
		register(ImportWhiteListFromLocalOnceJob.FACTORY);
		
		register(ScriptExecuteJob.FACTORY);
		register(new CronJobFactory());
		register(new DataPusherJobFactory());
		register(DataCopyLogCleanJob.FACTORY);
		register(DataCopyLogCleanCronJob.FACTORY);
		
		// 注册外部的作业工厂
		try {
			// The properties file is optional and a missing one is skipped. Any Throwable while
			// reading it is only logged, so built-in registration still stands.
			InputStream in = null;
			in = JobEngine.class.getClassLoader().getResourceAsStream("iscb/job_factory.properties");
			try {
				if(in != null) {
					Properties properties = new Properties();
					properties.load(in);
					registerExternalFactories(properties);
				}
			} finally {
				DbUtil.close(in);
			}
		} catch (Throwable e) {
			LogFactory.getLog(JobEngine.class).warn(
					ResManager.loadKDString("后台任务引擎初始化失败。", "JobEngine_10", "isc-iscb-platform-core", new Object[0]), e);
		}
	}
	
	// init为用于执行静态代码块
	static void init() {
	}
	
	public static void notify(long scheduledTime) {
		JobLoader.notify(scheduledTime);
	}
	
	/**
	 * This method and the next eight, through getAllJobsWithOwnerId, only forward to JobState.
	 */
	public static boolean resetFailedJob(long jobId) {
		return JobState.resetFailedJob(jobId);
	}

	public static void dropJobByOwnerId(long ownerId) {
		JobState.dropJobByOwnerId(ownerId);
	}

	public static boolean dropNoRunningJobByOwnerId(long ownerId) {
		return JobState.dropNoRunningJobByOwnerId(ownerId);
	}

	public static boolean dropNotClosedJobByOwnerId(long ownerId) {
		return JobState.dropNotClosedJobByOwnerId(ownerId);
	}
	
	public static boolean existsJobWithOwnerId(long ownerId) {
		return JobState.existsJobWithOwnerId(ownerId);
	}

	public static boolean existsRunningJobWithOwnerId(long ownerId) {
		return JobState.existsRunningJobWithOwnerId(ownerId);
	}

	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		return JobState.getJobsWithOwnerId(ownerId);
	}

	public static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
		return JobState.getCreatedJobsWithOwnerId(ownerId);
	}

	public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		return JobState.getAllJobsWithOwnerId(ownerId);
	}
	
	/**
	 * Only property values are used, as factory class names; keys are ignored and null values are
	 * skipped. Each class is instantiated reflectively and registered. A failure for one class,
	 * including a duplicate type, is logged and the remaining classes still load.
	 */
	private static void registerExternalFactories(Properties properties) {
		for(Object value : properties.values()) {
			String className = D.s(value);
			if(className == null) {
				continue;
			}
			
			try {
				JobFactory factory = (JobFactory)ReflectionUtil.newInstance(className);
				register(factory);
			} catch (Throwable e) {
				LogFactory.getLog(JobEngine.class).warn(String.format(
						ResManager.loadKDString("后台任务引擎注册工厂类失败，工厂类是：%s", "JobEngine_11", "isc-iscb-platform-core", new Object[0]), className), e);
			}
		}
	}
	
	/**
	 * dump出指定作业的运行堆栈
	 * 
	 * @param jobId 作业号
	 */
	public static void dumpStackTrace(long jobId) {
		// Tries a local dump first. If this server did not dump it, a message naming JobProgress's
		// dumpStackTrace is broadcast with the job id.
		boolean dumped = JobProgress.dumpStackTrace(jobId);
		if(!dumped) {
			BroadcastService.broadcastMessageWithApp("iscb", JobProgress.class.getName(), "dumpStackTrace", new Object[] { jobId });
		}
	}

    /**
     * The immediate start is attempted only after JobState.priorityUp succeeds. The return value
     * then comes from startImmediately, so it reports whether the job was set ready.
     */
    public static boolean priorityUpAndStartImmediately(long jobId) {
        boolean succeeded = JobState.priorityUp(jobId);
        if(succeeded) {
            return startImmediately(jobId);
        } else {
            return false;
        }
    }
}
