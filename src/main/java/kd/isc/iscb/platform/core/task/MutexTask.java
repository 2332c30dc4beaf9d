package kd.isc.iscb.platform.core.task;

/**
 * 并发互斥任务：由MutexTaskManager的独立工作线程执行。
 */
public interface MutexTask extends Task {

}
