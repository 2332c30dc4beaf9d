package kd.isc.iscb.platform.core.task;

/**
 * 守护任务：由ScheduleManager交给DaemonTaskManager的独立工作线程执行，不与普通任务争用线程。
 */
public interface DaemonTask extends Task {

}
