/*
 * A job that fetches shared connection types from a remote query API and imports each one as a
 * local isc_connection_type record. run queries with kdec_is_shared set to 1 and sets total to the
 * list size. For each record, it adds the $id, $entityname and $isref markers, serializes the
 * record to JSON and passes it to ImportDynamicObject.innerImport. A failed record is counted and
 * logged without stopping the loop, and the summary and progress read those counters.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateCloudCnTypeJob implements Job {

    private static final Log LOGGER = LogFactory.getLog(UpdateCloudCnTypeJob.class);
    public static final UpdateCloudCnTypeJobFactory FACTORY = new UpdateCloudCnTypeJobFactory();
    private final String param;
    private final String title;

    public UpdateCloudCnTypeJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    /**
     * total starts at 1, not 0, until the query returns. volatile makes the value that run writes
     * visible to threads that read progress.
     */
    private volatile int total = 1;
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);
    private String current;

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        // The failure part is appended only when at least one record failed.
        sb.append(String.format(ResManager.loadKDString("总数：%1$s；成功：%2$s", "UpdateCloudCnTypeJob_0", "isc-iscb-platform-core", new Object[0]), Integer.valueOf(total), success));
        if (failed.get() > 0) {
            sb.append('；').append(String.format(ResManager.loadKDString("失败：%s", "UpdateCloudCnTypeJob_2", "isc-iscb-platform-core", new Object[0]), failed));
        }
        return sb.toString();
    }

    @Override
    public Progress getRealtimeProgress() {
        // Completed is success plus failed, so it reaches total once every record has been tried.
        int completed = success.get() + failed.get();
        return new Progress(total, completed, current);
    }

    @Override
    public void run() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();

        params.put("kdec_is_shared", "1");
        List<Map<String, Object>> typeList = PublicResourceUtil.queryListByGet("kapi/v2/kdec/iscb/isc_connection_type/query_connection_type_list", params);

        // An empty list sets total to 0 and imports nothing.
        total = typeList.size();
        // 遍历typeList，获取每条元素，处理数据
        for (Map<String, Object> data : typeList) {

            SignalManager.checkCancelSignal();
            current = String.format(ResManager.loadKDString("云资源更新：连接类型（%s）", "UpdateCloudCnTypeJob_6", "isc-iscb-platform-core", new Object[0]), data.get("number"));
            try {
                // The markers name the record's id and target entity for the importer, using the
                // same keys as the solution compare content.
                data.put("$id", data.get("id"));
                data.put("$entityname", "isc_connection_type");
                data.put("$isref", Boolean.FALSE);
                String json = Json.toString(data);
                ImportDynamicObject.innerImport(json);
                success.incrementAndGet();
            } catch (Exception e) {
                failed.incrementAndGet();
                LOGGER.error("UpdateCloudCnTypeJob,更新云端连接类型[" + data.get("name") + "]失败。" + StringUtil.getCascadeMessage(e), e);
            }
        }
    }

    @Override
    public long getOwnerId() {
        // The owner id is a fixed hash of the class name, shared by every instance.
        return Math.abs(Hash.mur64("UpdateCloudCnTypeJob".getBytes(StandardCharsets.UTF_8)));
    }
}
