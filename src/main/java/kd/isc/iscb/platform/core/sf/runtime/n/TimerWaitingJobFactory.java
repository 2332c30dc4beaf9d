/*
 * Turns the fields of a TimerWaitingJob into a JSON parameter string and rebuilds the job from
 * that string. toString writs index, process instance id, execution id, light flag, mutex and
 * priority under fixed keys. restore reads the same keys back and passes them, with the stored
 * title, to the job constructor. The key names in both methods must stay matched, or restored jobs
 * lose values.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TimerWaitingJobFactory extends AbstractProcessJobFactory {
    /**
     * Single shared factory, returned by every TimerWaitingJob's getFactory.
     */
    public final static JobFactory INSTANCE = new TimerWaitingJobFactory();

    /**
     * Short keys for execution, process and index; the other three fields use literal key names in
     * both methods.
     */
    private final static String EXECUTION = "e";
    private final static String PROCESS = "p";
    private final static String INDEX = "i";

    /**
     * Private so the INSTANCE field is the only factory.
     */
    private TimerWaitingJobFactory() {
    }

    @Override
    public String getType() {
        // Type name under which these jobs are registered and looked up.
        return "SF_TIMER_WAITING";
    }

    @Override
    public Job restore(String title, String param) {
        // The parameter must be a JSON object, since it is cast straight to a Map.
        Map<?, ?> map = (Map<?, ?>) Json.toObject(param);
        int index = D.i(map.get(INDEX));
        long procInstId = D.l(map.get(PROCESS));
        String executionId = D.s(map.get(EXECUTION));

        boolean isLight = D.x(map.get("light"));
        long jobMutex = D.l(map.get("job_mutex"));
        int priority = D.i(map.get("priority"));

        // The title is not part of the JSON and comes from the caller.
        TimerWaitingJob job = new TimerWaitingJob(title, index, procInstId, executionId, isLight, jobMutex, priority);
        return job;
    }

    static String toString(int index, long procInstId, String executionId, boolean isLight, long jobMutex, int priority) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(INDEX, index);
        map.put(PROCESS, procInstId);
        map.put(EXECUTION, executionId);

        map.put("light", isLight);
        map.put("job_mutex", jobMutex);
        map.put("priority", priority);
        return Json.toString(map, true);
    }

    @Override
    public String getOwnerEntity() {
        // Jobs of this type are owned by process instance records.
        return "isc_sf_proc_inst";
    }

}
