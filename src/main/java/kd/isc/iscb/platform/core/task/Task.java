/*
 * A runnable with an id; defaults mark it as no job and take priority from the clock.
 */
package kd.isc.iscb.platform.core.task;

public interface Task extends Runnable {

	public String getId();

	default public boolean isJob() {
		return false;
	}

	default public long getPriority() {
		return System.currentTimeMillis();
	}
}
