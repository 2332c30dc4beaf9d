/*
 * A background job that compares the resources listed in an isc_resource_compare document with
 * local data. The constructor reads the document id from the JSON param and loads the document.
 * run marks it COMPARING, loads each main resource that exists locally, adds it and what it
 * references to a graph, and sorts the graph topologically; a cycle aborts the job. updateEntries
 * then sets an operation on each entry (DELETE, UPDATE or IGNORE, and INSERT for newly found
 * references) and saves the document as COMPARED. run writes total, completed and current, and
 * getRealtimeProgress reads them.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class SolutionResourceCompareJob implements Job {

	public static final SolutionResourceCompareJobFactory FACTORY = new SolutionResourceCompareJobFactory();

	private long id;
	private String title;
	private String param;
	private int total;
	private String current;
	private AtomicInteger completed = new AtomicInteger(0);
	private DynamicObject comp;

	public SolutionResourceCompareJob(String title, String param) {
		this.title = title;
		this.param = param;

		Map<String, Object> paramMap=(Map<String, Object>)Json.toObject(param);
		this.id = D.l(paramMap.get("id"));

		this.comp = BusinessDataServiceHelper
				.loadSingle(id, "isc_resource_compare");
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
	public long getOwnerId() {
		// The owner id is a fixed hash of the class name, so every instance of this job shares it.
		return Math.abs(Hash.mur64("SolutionResourceCompareJob".getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public Progress getRealtimeProgress() {
		// total stays 0 until run has read the main entries.
		return new Progress(total, completed.get(), current);
	}

	@Override
	public void run() {

		comp.set("progress","COMPARING");
		SaveServiceHelper.save(new DynamicObject[]{comp});

		DynamicObjectCollection mainResources = comp.getDynamicObjectCollection("main_resources");
		Graph<DynamicObject> g = new Graph<DynamicObject>();
		// total counts all main entries. completed is incremented for skipped ones too, so
		// progress still reaches total.
		total = mainResources.size();

		List<DynamicObject> mainObjects = new ArrayList<DynamicObject>(mainResources.size());
		for (DynamicObject main : mainResources) {

			SignalManager.checkCancelSignal();

			String pk = D.s(main.get("main_res_pk"));
			DynamicObject type = main.getDynamicObject("main_res_type");

			String entity = D.s(type.getPkValue());
			// The stored pk text is parsed against the entity before the existence check and the
			// load.
			Object resPK = FileResourceUtil.parseResPK(pk, entity);

			// A main resource deleted here is left to compareMainEntries, which marks it DELETE.
			if (!QueryServiceHelper.exists(entity, resPK)) {
				completed.incrementAndGet();
				continue;
			}
			DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
			mainObjects.add(o);

			// The progress label is the entity's display name followed by the entry number in
			// parentheses.
			current = o.getDataEntityType().getDisplayName().toString()+"("+ main.get("main_res_number")+")";
			ExportDynamicObject.append(g, o);

			completed.incrementAndGet();
		}

		// When a cycle exists, topSort returns fewer nodes than the graph holds. getCrossRefs then
		// lists the documents involved for the error message.
		List<DynamicObject> refResources = g.topSort();
		if (refResources.size() != g.getNodeCount()) {
			// 交叉引用，获取可能涉及的单据类型
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, refResources);
			throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出。涉及的单据有：%s",
					"SolutionResourceCompareJob_1", "isc-iscb-platform-core"), bills));
		}

		// 对比明细数据
		updateEntries(refResources,mainObjects);

	}

	private void updateEntries(List<DynamicObject> refResources,List<DynamicObject> mainResources) {

		// Main entries must be compared first, because this call appends each main resource with a
		// local time to mainResources before convertToMap reads that list.
		compareMainEntries(mainResources);

		Map<String,DynamicObject> refMap = SolutionUtil.convertToMap(refResources,mainResources);
		compareRefResources(refMap);

		comp.set("progress","COMPARED");
		SaveServiceHelper.save(new DynamicObject[]{comp});
	}

	private void compareRefResources(Map<String, DynamicObject> refMap) {

		DynamicObjectCollection entries = comp.getDynamicObjectCollection("ref_resources");
		for (DynamicObject item : entries) {

			String resPk = D.s(item.get("ref_res_pk"));
			DynamicObject type = item.getDynamicObject("ref_res_type");
			String entity = type.getString("id");
			// remove, rather than get, leaves in refMap only the objects that have no existing
			// entry. The second loop adds them as INSERT rows.
			DynamicObject localRes = refMap.remove(SolutionUtil.getFullKey(entity,resPk));

			Timestamp localTime = SolutionUtil.getLocalTime(entity, resPk);
			Timestamp resTime = D.t(item.get("ref_res_time"));

			//更新本地时间
			item.set("ref_local_time",localTime);

			// UPDATE needs both times and a strictly newer local time. A local time one second
			// later than the recorded time gives UPDATE; equal times give IGNORE.
			if (localRes == null) {
				item.set("ref_importing_operation", "DELETE");

			} else if (localTime != null && resTime != null && localTime.after(resTime)) {
				item.set("ref_importing_operation", "UPDATE");
				setEntryValue(item,localRes);

			} else {
				item.set("ref_importing_operation", "IGNORE");
			}

		}

		for (DynamicObject data : refMap.values()) {
			DynamicObject item = entries.addNew();
			String type = data.getDynamicObjectType().getName();
			setEntryValue(item,data);
			// This overrides the ref_res_time that setEntryValue just copied from the entity's
			// time field, while ref_local_time keeps that field's value.
			item.set("ref_res_time", D.t(System.currentTimeMillis()));
			item.set("ref_res_type",BusinessDataServiceHelper.loadSingleFromCache(type,"bos_objecttype"));
			item.set("ref_res_pk",data.getPkValue());
			item.set("ref_importing_operation","INSERT");

		}
	}

	private void compareMainEntries(List<DynamicObject> mainResources) {

		DynamicObjectCollection mainEntries = comp.getDynamicObjectCollection("main_resources");
		for (DynamicObject item : mainEntries) {

			String resPk = D.s(item.get("main_res_pk"));
			DynamicObject type = item.getDynamicObject("main_res_type");
			String entity = type.getString("id");
			Timestamp localTime = SolutionUtil.getLocalTime(entity, resPk);
			Timestamp resTime = D.t(item.get("main_res_time"));

			item.set("main_local_time",localTime);

			// A null local time is taken to mean the resource is gone, so the entry is marked
			// DELETE.
			if (localTime == null) {
				item.set("main_importing_operation", "DELETE");

			} else if (resTime != null && localTime.after(resTime)) {
				item.set("main_importing_operation", "UPDATE");
				Object id = FileResourceUtil.parseResPK(resPk,entity);
				// On UPDATE, the entry's type, number, name, pk, remark and content are refreshed
				// from the current local record.
				setMainEntryValue(item,entity,id);

			} else {
				item.set("main_importing_operation", "IGNORE");
			}

			// Every main entry with a local time is reloaded and added, whatever its operation.
			if (localTime != null) {
				Object id = FileResourceUtil.parseResPK(resPk,entity);
				mainResources.add(BusinessDataServiceHelper.loadSingle(id,entity));
			}
		}
	}

	private void setMainEntryValue(DynamicObject item,String entity,Object pk) {

		DynamicObject res = BusinessDataServiceHelper.loadSingle(pk,entity);
		item.set("main_res_type",BusinessDataServiceHelper.loadSingleFromCache(entity,"bos_objecttype"));
		item.set("main_res_number",res.getString("number"));
		item.set("main_res_name",res.getString("name"));

		Object pkValue = res.getPkValue();
		item.set("main_res_pk",pkValue);
		item.set("main_res_remark",SolutionUtil.getRemark(res));

		// The content tag is a JSON copy of the record with $id, $entityname and $isref markers.
		// main_res_size is the JSON string's length in chars.
		Map<String,Object> map = DynamicObjectUtil.object2Map(res);
		map.put("$id",pkValue);
		map.put("$entityname",entity);
		map.put("$isref",Boolean.FALSE);

		String content = Json.toString(map);
		item.set("main_res_content_tag",content);
		item.set("main_res_size",content.length());
	}


	private void setEntryValue(DynamicObject item,DynamicObject data) {

		item.set("ref_res_number",data.getString("number"));
		item.set("ref_res_name",data.getString("name"));

		Map<String,Object> map = DynamicObjectUtil.object2Map(data);
		map.put("$id",data.getPkValue());
		map.put("$entityname",data.getDynamicObjectType().getName());
		map.put("$isref",Boolean.FALSE);
		String content = Json.toString(map);
		item.set("ref_res_content_tag",content);
		item.set("ref_res_size",content.length());

		// The time field is chosen by entity name, and its value fills both the recorded time and
		// the local time.
		Object value = data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName()));
		item.set("ref_res_time",value);
		item.set("ref_local_time",value);
	}
}
