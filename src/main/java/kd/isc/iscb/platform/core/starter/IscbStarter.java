/*
 * Starts the product's background work once per JVM and once per account. start() first calls
 * startServer(), which holds the class lock while it sets up script functions and the server
 * state, heartbeat and cleaner tasks, and only then raises serverStarted. start() next claims the
 * current account in startedAccounts. Only the first caller for that account goes on to notify the
 * job engine and to submit the account's monitors, cleaners, jobs and listeners. The
 * RequestContext of that account must already be on the thread when start() is called.
 */
package kd.isc.iscb.platform.core.starter;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.connector.self.PushDataJobHandler;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.DataBaseLinkStateMonitor;
import kd.isc.iscb.platform.core.dc.DataCopyTaskMonitor;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.JobCoordinator;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.c.JobServerCleaner;
import kd.isc.iscb.platform.core.job.c.JobServerHeartBeatMQ;
import kd.isc.iscb.platform.core.job.c.JobServerMonitor;
import kd.isc.iscb.platform.core.job.c.JobServerState;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 * 产品的启动入口：主机启动后（已设置当前账套的RequestContext）调用start()，启动代码中没有其他入口的后台循环。
 * 每个JVM只启动一次脚本函数初始化、服务器状态、心跳与清理；每个账套只启动一次作业加载器、服务器监控、作业协调器、
 * 事件推送及各监控与清理任务。
 */
public final class IscbStarter {

	/**
	 * Holds the accounts already started. add returns false for a repeat, so concurrent calls for
	 * one account run the account steps only once.
	 */
	private static final Set<String> startedAccounts = ConcurrentHashMap.newKeySet();
	private static volatile boolean serverStarted;

	private IscbStarter() {
	}

	public static void start() {
		startServer();
		RequestContext ctx = RequestContext.get();
		String accountId = ctx.getAccountId();
		// The account is marked as started before any of its tasks are submitted. If a later step
		// throws, further calls for this account still return here and do not try again.
		if (!startedAccounts.add(accountId)) {
			return;
		}
		logger.info("iscb starting for account " + accountId);
		// 作业加载器（及作业监控、作业清理、定时调度加载）
		JobEngine.notify(System.currentTimeMillis());
		ScheduleManager.submit(new JobServerMonitor(), 5);
		// 空的互斥集合不唤醒任何加载器，只让协调器启动
		JobCoordinator.mqNotifyJobLoader(accountId, ctx.getTenantId(), Collections.<Long> emptySet());
		// Both monitors are built by reflection from their String account constructor, as done in
		// newAccountTask.
		ScheduleManager.submit(newAccountTask(DataBaseLinkStateMonitor.class, accountId), 60);
		ScheduleManager.submit(newAccountTask(DataCopyTaskMonitor.class, accountId), 60);
		ScheduleManager.submit(new EventLogCleaner(accountId), 60);
		PushDataJobHandler.init();
		IscConsumeInfo.initConsumeRecordJob();
		CountFailedEventJob.createCountEventJob();
		MQUtil.attachListeners();
	}

	private static synchronized void startServer() {
		if (serverStarted) {
			return;
		}
		// 脚本函数、调试器、取消信号等脚本引擎的插件
		Functions.init();
		ScheduleManager.submit(new JobServerState(), 1);
		ScheduleManager.submit(new JobServerHeartBeatMQ(), 1);
		ScheduleManager.submit(new JobServerCleaner(), 60);
		// Set only after every step above has succeeded. If an exception is thrown earlier, the
		// flag stays false and a later start() runs startServer again.
		serverStarted = true;
	}

	/**
	 * 这些监控任务的构造方法不对外公开，像主机加载插件一样通过反射创建。
	 */
	private static Task newAccountTask(Class<? extends Task> type, String accountId) {
		try {
			// The type must declare a constructor that takes exactly one String, the account id. A
			// missing or failing constructor is rethrown as IllegalStateException naming the
			// class, and that aborts start() for this account after the account was already
			// claimed.
			Constructor<? extends Task> c = type.getDeclaredConstructor(String.class);
			c.setAccessible(true);
			return c.newInstance(accountId);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(type.getName(), e);
		}
	}

	private static final Log logger = LogFactory.getLog(IscbStarter.class);
}
