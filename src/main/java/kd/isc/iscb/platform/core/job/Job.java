/*
 * Defines what a background job provides: title, param, factory and run, plus overridable defaults
 * for mutex, priority, owner id and progress. Progress holds total and completed work, state,
 * description and a stack trace. It serializes to JSON under the keys c, w, s, d and t, and
 * restore reads that JSON back. Returns decides what follows a runX call: DEFAULT marks the job
 * complete, delay resets it to ready and reschedules it, and DESTRUCTION deletes its state.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public interface Job {

	final class Progress {

		private long totalWork;
		private long completedWork;
		private String description;
		private JobState state;
		private String stackTrace;
		
		/**
		 * Used only by restore, which fills every field from JSON.
		 */
		private Progress() {

		}

		public Progress(long totalWork, long completedWork, String description) {
			this(totalWork, completedWork, description, null);
		}
		
		/**
		 * Normalizes the counts so that total is at least 1 and at least completed, and completed
		 * is at least 0. For example, (0, 5) gives 5 of 5, and (0, -3) gives 0 of 1. The
		 * description is passed through StringUtil.trim with a localized in-progress text as its
		 * second argument.
		 */
		Progress(long totalWork, long completedWork, String description, String stackTrace) {
			totalWork = Math.max(totalWork, 1L);
			completedWork = Math.max(completedWork, 0L);
			totalWork = Math.max(totalWork, completedWork); 
			description = StringUtil.trim(description, ResManager.loadKDString("执行中...", "Job_0", "isc-iscb-platform-core", new Object[0]));
			this.state = JobState.RUNNING;
			this.totalWork = totalWork;
			this.completedWork = completedWork;
			this.description = description;
			this.stackTrace = stackTrace;
		}
		
		Progress(Timestamp scheduledTime, JobState state, String description, String stackTrace) {
			// These checks apply only when assertions are enabled.
			assert state != null;
			assert description != null;
			
			this.state = state;
			this.description = description;
			this.stackTrace = stackTrace;
			 
			// estimated progress grows logarithmically with the seconds elapsed since scheduling
			this.totalWork = 10000L;
			// Uses whole seconds since the scheduled time. Completed work is 10·ln(seconds) with a
			// total of 10000. For example, 60 s gives 40 and 3600 s gives 81, so the estimate
			// climbs slowly and stays below the total.
			long walltime =(System.currentTimeMillis() - D.l(scheduledTime)) / 1000;
			this.completedWork = (int)Math.min(9999.0, 10 * Math.log(Math.max(1L, walltime)));
		}
		

		public long getTotalWork() {
			return totalWork;
		}

		public long getCompletedWork() {
			return completedWork;
		}
		

		public String getDescription() {
			return description;
		}


		public JobState getState() {
			return state;
		}


		public String getStackTrace() {
			return stackTrace;
		}
		
		void setStackTrace(String stackTrace) {
			this.stackTrace = stackTrace;
		}

		@Override
		public String toString() {
			return toString(stackTrace);
		}
		
		/**
		 * Lets a caller serialize with a different stack trace without changing the stored one.
		 */
		public String toString(String stackTrace) {
			Map<String, Object> map = new HashMap<>();
			map.put("c", completedWork);
			map.put("w", totalWork);
			map.put("s", state);
			map.put("d", description);
			map.put("t", stackTrace);
			return Json.toString(map);
		}
		
		@SuppressWarnings("unchecked")
		static Progress restore(String json) {
			Map<String, Object> map = (Map<String, Object>)Json.toObject(json);
			Progress progress = new Progress();
			progress.completedWork = D.l(map.get("c"));
			progress.totalWork = D.l(map.get("w"));
			progress.state = JobState.valueOf((String)map.get("s"));
			progress.description = (String)map.get("d");
			progress.stackTrace = (String)map.get("t");
			return progress;
		}

	}

	public interface Returns {

		void postHandle(long jobId, Job job);
		
		static Returns delay(int seconds) {
			return new Returns() {
				@Override
				public void postHandle(long jobId, Job job) {
					// Sets the job back to ready before rescheduling it for the given delay.
					JobState.resetReady(jobId, job, seconds);
					JobLoader.reschedule(jobId, job, seconds);
				}
			};
		}

		Returns DEFAULT = new Returns() {
			@Override
			public void postHandle(long jobId, Job job) {
				JobState.setComplete(jobId, job);//完成状态
			}
		};
		
		Returns DESTRUCTION = new Returns() {

			@Override
			public void postHandle(long jobId, Job job) {
				JobState.delete(jobId);
				
			}
		};
		
	}
	
	String getParam();
	
	String getTitle();
	
	default boolean isLightTask() {
		return false;
	}
	
	/**
	 * Returns the value that JobMutex and JobCoordinator use to group jobs; 0 unless overridden.
	 */
	default long getMutex() {
		return 0;
	}
	
	JobFactory getFactory();
	
	void run();
	
	/**
	 * AbstractCronJob overrides this to submit through a lock instead of running directly.
	 */
	default Returns runX() {
		run();
		return Returns.DEFAULT;
	}
	
	default String refreshProgress() {
		return null;
	}

	/**
	 * Depends only on the class name, so every instance of one class shares this owner id.
	 */
	default long getOwnerId() {
		return -Math.abs(Hash.mur(getClass().getName()));
	}
	
	default int getPriority() {
		return 0;
	}
	
	default Progress getRealtimeProgress() {
		return null;
	}
	
	default String getJobSummary() {
		return null;
	}

	default long getJobId() {
		return 0L;
	}
	
}
