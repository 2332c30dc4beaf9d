package kd.isc.iscb.platform.core.task;

/**
 * 轻量级任务：由LightTaskManager的独立工作线程执行，不与普通任务争用线程。
 */
public interface LightTask extends Task {

}
