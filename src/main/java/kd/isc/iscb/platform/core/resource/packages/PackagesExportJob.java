/*
 * Exports a resource package as a saved export record. The constructor reads the package id,
 * export bill id and export number from a JSON parameter. `run` then loads the package and turns
 * each resource entry into its stored record. It adds every record to a dependency graph, sorts
 * the graph so referenced data comes first, and stops if there is a cycle. It writes one
 * main-resource entry and one referenced-resource entry per record, each carrying JSON content,
 * and saves the export record. `total`, `success` and `current` are updated during `run` and read
 * by `getRealtimeProgress` to report progress.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;

public class PackagesExportJob implements Job {
    private String param;
    private String title;
    private long packagesId;
    private long exportBillid;
    private String exportNumber;
    public static final JobFactory FACTORY = new PackagesExportJobFactory();
    /**
     * Latest status text. It is shown as the remark in `getRealtimeProgress` and reused as the
     * message of the exception thrown when an entry fails to parse.
     */
    private String current;
    /**
     * Number of entries in the package. It stays 0 until `run` has loaded the package.
     */
    private int total;
    /**
     * Counts only entries that `parseResource` finished without error, so it lags `total` while
     * parsing is under way or after a failure.
     */
    private AtomicInteger success = new AtomicInteger(0);

    public PackagesExportJob(String title, String param) {
        this.param = param;
        this.title = title;
        // The parameter must be a JSON object; any other JSON shape fails this unchecked cast with
        // a `ClassCastException`.
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        this.packagesId = D.l(paramMap.get("packagesId"));
        this.exportBillid = D.l(paramMap.get("billId"));
        this.exportNumber = D.s(paramMap.get("number"));
    }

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
        String s = ResManager.loadKDString("已经生成批号为：%1$s 的导出记录，打开导出记录列表或关闭此弹框直接下载", "PackagesExportJob_5"
            , "isc-iscb-platform-core");
        return String.format(s, exportNumber);
    }

    @Override
    public Progress getRealtimeProgress() {
        String s = ResManager.loadKDString("主资源总数：%1$s，已处理：%2$s, 正在处理：%3$s", "PackagesExportJob_4"
            , "isc-iscb-platform-core");
        String remark = String.format(s, total, success.get(), current);
        return new Progress(total, success.get(), remark);
    }

    @Override
    public long getOwnerId() {
        return packagesId;
    }

    public long getExportBillid() {
        return exportBillid;
    }

    public String getExportNumber() {
        return exportNumber;
    }

    @Override
    public void run() {
        DynamicObject packages = BusinessDataServiceHelper.loadSingle(packagesId, "isc_res_packages");
        DynamicObject exportObject = BusinessDataServiceHelper.newDynamicObject("isc_res_packages_export");
        // The id comes from the parameter rather than being generated, so the saved record carries
        // the bill id the caller already knows.
        exportObject.set("id", exportBillid);
        exportObject.set("number", exportNumber);
        exportObject.set("packages", packages);

        DynamicObjectCollection resources = packages.getDynamicObjectCollection("entryentity");
        total = resources.size();
        Graph<DynamicObject> g = new Graph<DynamicObject>();
        List<DynamicObject> mainResources = new ArrayList<DynamicObject>(resources.size());
        for (DynamicObject res : resources) {
            // Cancellation is checked before each entry, so a cancel takes effect between
            // resources, never partway through one.
            SignalManager.checkCancelSignal();
            try {
                parseResource(res, mainResources, g);
            } catch (Throwable t) {
                String resNumber = res.getString("res_number");
                String resName = res.getString("res_name");
                // `mainResources.size()` equals the number of entries parsed so far. If the third
                // entry fails, the message reports 2.
                current = String.format(ResManager.loadKDString("解析第%1$s个资源的时候出现异常，资源是：【%2$s】【%3$s】", "PackagesExportJob_7"
                    , "isc-iscb-platform-core"), mainResources.size(), resNumber, resName);
                // Rethrowing aborts the whole job before the save, so no partial export record is
                // stored.
                throw new IscBizException(current, t);
            }
        }

        List<DynamicObject> allResources = g.topSort();
        // `topSort` returns fewer nodes than the graph holds when some records reference each
        // other in a cycle. `getCrossRefs` then lists the records involved for the error message.
        if (allResources.size() != g.getNodeCount()) {
            Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, allResources);
            throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出。涉及的单据有：%s", "PackagesExportJob_2"
                , "isc-iscb-platform-core"), bills));
        }
        this.updateEntries(exportObject, allResources, mainResources);
        exportObject.set("res_count", mainResources.size());
        exportObject.set("remark", classifyInfo(resources));

        // Saving happens only after every entry parsed and the graph sorted without a cycle.
        SaveServiceHelper.save(new DynamicObject[] { exportObject });
    }

    private void parseResource(DynamicObject res, List<DynamicObject> mainResources, Graph<DynamicObject> g) {
        String resNumber = res.getString("res_number");
        String resName = res.getString("res_name");
        current = String.format(ResManager.loadKDString("解析资源：【%1$s】【%2$s】", "PackagesExportJob_3"
            , "isc-iscb-platform-core"), resNumber, resName);
        String pk = res.getString("res_pk");
        String entity = res.getDynamicObject("res_type").getString("number");
        // The display name is used only for the error message below.
        String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
        Object resPK = FileResourceUtil.parseResPK(pk, entity);
        // Checking existence first means a package entry whose record is gone gives a clear
        // message naming the entity, key and number, instead of failing later in `loadSingle`.
        if (!QueryServiceHelper.exists(entity, resPK)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "实体【%1$s】【%2$s】对应的资源ID【%3$s】编码【%4$s】不存在，不能计算其引用资源，请确保资源包所选择的资源在当前环境均存在，以便计算引用资源。", "PackagesExportJob_1",
                "isc-iscb-platform-core"), entityName, entity, resPK, resNumber));
        }
        DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
        mainResources.add(o);
        // Adds the loaded record to the graph that `run` sorts after all entries are parsed.
        ExportDynamicObject.append(g, o);
        success.incrementAndGet();
    }

    private void updateEntries(DynamicObject exportObject, List<DynamicObject> allResources
        , List<DynamicObject> mainResources) {
        List<DynamicObject> mainObjects = SolutionUtil.getMainResources(allResources, mainResources);
        Map<String, DynamicObject> dataMap = SolutionUtil.convertToMap(allResources, mainResources);
        current = String.format(
            ResManager.loadKDString("正在创建导出记录并保存，主资源：%1$s个，依赖资源：%2$s个", "PackagesExportJob_6"
                , "isc-iscb-platform-core"),
            mainObjects.size(), dataMap.size());
        int refIndex = 0;
        DynamicObjectCollection refEntries = exportObject.getDynamicObjectCollection("ref_resources");
        // Clearing first means the collection holds only the entries written in this call.
        refEntries.clear();
        for (DynamicObject data : dataMap.values()) {
            DynamicObject item = refEntries.addNew();
            // `seq` is incremented before use, so numbering starts at 1 in both collections.
            refIndex++;
            this.setRefEntryValue(item, data, refIndex);
        }
        int mainIndex = 0;
        DynamicObjectCollection mainEntries = exportObject.getDynamicObjectCollection("main_resources");
        mainEntries.clear();
        for (DynamicObject data : mainObjects) {
            DynamicObject item = mainEntries.addNew();
            mainIndex++;
            this.setMainEntryValue(item, data, mainIndex);
        }
    }

    private void setRefEntryValue(DynamicObject item, DynamicObject data, int seq){
        String type = data.getDynamicObjectType().getName();
        item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
        item.set("ref_res_number", data.getString("number"));
        item.set("ref_res_name", data.getString("name"));
        item.set("ref_res_pk", data.getPkValue());
        // The time field name is chosen per entity type by `SolutionUtil`, so different entity
        // types may store their time from different fields.
        item.set("ref_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
        String content = this.objectToDtsContent(data);
        item.set("ref_res_content_tag", content);
        // The size is the character length of the JSON string, not its byte count.
        item.set("ref_res_size", content.length());
        item.set("seq", seq);
    }

    private void setMainEntryValue(DynamicObject item, DynamicObject data, int seq){
        String type = data.getDynamicObjectType().getName();
        item.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
        item.set("main_res_number", data.getString("number"));
        item.set("main_res_name", data.getString("name"));
        item.set("main_res_pk", data.getPkValue());
        item.set("main_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
        String content = this.objectToDtsContent(data);
        item.set("main_res_content_tag", content);
        item.set("main_res_size", content.length());
        item.set("seq", seq);
    }

    /**
     * Serialises the record's map to JSON with three extra keys: the primary key, the entity name,
     * and `$isref` set to false. If the map already has any of these keys, the added value
     * replaces it.
     */
    private String objectToDtsContent(DynamicObject data) {
        Map<String, Object> map = DynamicObjectUtil.object2Map(data);
        map.put("$id", data.getPkValue());
        map.put("$entityname", data.getDynamicObjectType().getName());
        map.put("$isref", Boolean.FALSE);
        return Json.toString(map);
    }

    private String classifyInfo(DynamicObjectCollection resources) {
        // Counts entries per entity display name, so two entity types sharing a display name are
        // merged. For example, three entries of type A and one of B give "A:3 B:1 " with a
        // trailing space. The order follows the `HashMap`, so it is not fixed.
        Map<String, Integer> info = new HashMap<String, Integer>(16);
        for (DynamicObject res : resources) {
            String entity = res.getDynamicObject("res_type").getString("number");
            String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
            Integer i = info.get(entityName);
            if (i == null) {
                // The first time a display name is seen, its count starts at 1.
                i = 1;
            } else {
                i += 1;
            }
            info.put(entityName, i);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : info.entrySet()) {
            sb.append(entry.getKey()).append(':').append(entry.getValue()).append(' ');
        }
        return sb.toString();
    }
}
