// Stand-in for the host platform's scheduler contract.
package kd.bos.schedule.api;

public interface ScheduleManager {
	void enableJob(String jobId);

	void disableJob(String jobId);

	void enableSchedule(String scheduleId);

	void disableSchedule(String scheduleId);
}
