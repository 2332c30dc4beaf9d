/*
 * Builds a release record for a service flow definition and switches the released flow's triggers
 * on or off. releaseDefine loads the "isc_service_flow" row, raises its version and marks it
 * released, then turns it into an ordered map of basics, variables, resources, diagram, trace flag
 * and priority. That map is stored as JSON in a new "isc_service_flow_r" row and parsed into a
 * Flow whose triggers are enabled. If a step after the source row is first saved throws, the row
 * is saved again with is_released false and the error is rethrown. disableDefine and enableDefine
 * act only on the released flow found for a definition id, and getDefineJson and getDiagramJson
 * read the stored JSON back.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;

public class ServiceFlowReleaser implements Const {

	private static final String FIELD_ENABLE = "enable";
	private static final String FIELD_IS_RELEASED = "is_released";
	private static final String FIELD_NUMBER = "number";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_VERSION = "version";
	private static final String FIELD_INIT_MODE = "init_mode";

	/**
	 * Key order follows insertion because the map is a LinkedHashMap, so the stored JSON always
	 * lists basics first and priority last.
	 */
	public static Map<String, Object> generateFlowDefine(DynamicObject obj) {
		Map<String, Object> define = new LinkedHashMap<String, Object>();

		setBasics(define, obj);
		define.put("variables", getVariables(obj));
		define.put("resources", getResources(obj));
		define.put("diagram", getDiagram(obj));
		// 是否忽略trace
		define.put("disable_trace", TraceUtil.isDisableTrace(obj));
		define.put("priority", D.i(obj.get("PRIORITY"))); // 优先级别

		return define;
	}

	/**
	 * A null parse result stops the release with IllegalArgumentException; in releaseDefine this
	 * happens before anything is saved, since updateForRelease only changes the object in memory.
	 */
	private static Object getDiagram(DynamicObject obj) {
		Object diagram = Json.toObject(obj.getString("define_json_tag"));
		if (diagram == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("没有流程图配置信息。", "ServiceFlowReleaser_0", "isc-iscb-platform-core", new Object[0]));
		}

		return diagram;
	}

	private static List<Map<String, Object>> getResources(DynamicObject obj) {
		DynamicObjectCollection items = obj.getDynamicObjectCollection("resources");
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>(items.size());
		for (DynamicObject o : items) {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			String category = D.s(o.get("res_category"));
			v.put("category", category.toUpperCase());
			// Each resource row must reference a record: its key becomes the id and its name the
			// title, while the row's own alias supplies the name.
			DynamicObject ref = (DynamicObject) o.get("res_ref");
			v.put("id", ref.getPkValue());
			v.put("name", o.getString("res_alias"));
			v.put("title", ref.getString("name"));
			resources.add(v);
		}
		return resources;
	}

	private static List<Map<String, Object>> getVariables(DynamicObject obj) {
		DynamicObjectCollection items = obj.getDynamicObjectCollection("variables");
		List<Map<String, Object>> variables = new ArrayList<Map<String, Object>>(items.size());
		for (DynamicObject o : items) {
			Map<String, Object> v = new LinkedHashMap<String, Object>();

			v.put("id", o.getPkValue().toString());
			v.put("name", o.getString("var_name"));
			v.put("title", o.getString("var_desc"));
			String category = D.s(o.get("var_category"));
			v.put("category", category.toUpperCase());
			v.put("type", getDataType(o, category));
			v.put("is_array", D.x(o.get("is_array")));
			v.put("default_value", D.s(o.get("default_value")));
			v.put("is_input", D.x(o.get("is_input_param")));
			v.put("is_output", D.x(o.get("is_output_param")));

			variables.add(v);
		}
		return variables;
	}

	/**
	 * The category is compared as stored, not the upper-cased copy; simple-value variables take
	 * the upper-cased number of their type (a type numbered "string" gives "STRING"), and every
	 * other category uses the type record's key as text.
	 */
	private static String getDataType(DynamicObject o, String category) {
		DynamicObject type = (DynamicObject) o.get("var_type");
		if ("isc_type_simple_value".equals(category)) {
			return ((String) type.get("number")).toUpperCase();
		}
		return type.getPkValue().toString();
	}

	private static void setBasics(Map<String, Object> define, DynamicObject obj) {
		define.put("name", obj.get(FIELD_NUMBER));
		define.put("title", obj.getString(FIELD_NAME));
		define.put("proc_digest", D.s(obj.getString("proc_digest")));
		define.put("version", obj.get(FIELD_VERSION));
		define.put("flow_id", obj.getPkValue());
		String initMode = D.s(obj.get(FIELD_INIT_MODE));
		// is_sub_flow is true only when init_mode equals the SUB_FLOW constant's name exactly; the
		// raw mode is kept as well under INIT_MODE.
		boolean isSubFlow = FlowStarter.Type.SUB_FLOW.name().equals(initMode);
		define.put("is_sub_flow", isSubFlow);
		define.put("INIT_MODE", initMode);
		define.put("loglevel", D.s(obj.get("loglevel")));
		define.put("auto_save_time", D.s(obj.get("auto_save_time")));
		define.put("log_record_count", D.i(obj.get("log_record_count")));
		define.put("job_mutex_id", obj.get("job_mutex_id"));
	}

	/**
	 * Returns false when findReleasedFlowId gives 0 for the id; otherwise it disables every
	 * trigger of the released flow and returns true, as enableDefine does with enable.
	 */
	public static boolean disableDefine(long id) {
		long flowId = ServiceFlowParser.findReleasedFlowId(id);
		if (flowId == 0) {
			return false;
		}
		Flow flow = ServiceFlowParser.getFlow(flowId);
		for (FlowTrigger t : ServiceFlowParser.getFlowTriggers(flow)) {
			t.disable();
		}
		return true;
	}

	public static boolean enableDefine(long id) {
		long flowId = ServiceFlowParser.findReleasedFlowId(id);
		if (flowId == 0) {
			return false;
		}
		Flow flow = ServiceFlowParser.getFlow(flowId);
		for (FlowTrigger t : ServiceFlowParser.getFlowTriggers(flow)) {
			t.enable();
		}
		return true;
	}

	public static void releaseDefine(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_service_flow");
		// Version and the released flag change only in memory here; for example version 3 becomes
		// 4, and that 4 is copied into both the define map and the released row.
		updateForRelease(obj);

		Map<String, Object> define = generateFlowDefine(obj);
		DynamicObject released = createReleaseFlow(obj, define);
		// Parsing runs before any save, so a definition that fails to parse leaves the stored rows
		// as they were.
		Flow flow = ServiceFlowParser.parse(define);

		// This save sits outside the try, so a failure here needs no reset; from the next line on,
		// any failure clears is_released again.
		Util.save(obj);
		try {
			Util.save(released);
			// Waiting events for the definition are detached and disabled before the new triggers
			// are enabled, and the disabled ones are deleted only after every trigger is on.
			EventWaitingUtil.detachEvents(id);
			EventWaitingUtil.disableEvents(id);
			for (FlowTrigger t : ServiceFlowParser.getFlowTriggers(flow)) {
				t.enable();
			}
			EventWaitingUtil.deleteDisabledEvents(id);
			// enable is set to 1 only once every trigger is on, and is saved as a separate write.
			updateFlowStatus(obj);
		} catch (Throwable err) {
			// Only is_released is cleared; the raised version stays on the saved row.
			restoreFlowState(obj);
			throw err;
		}
	}

	private static void updateFlowStatus(DynamicObject obj) {
		obj.set(FIELD_ENABLE, 1);
		Util.save(obj);
	}

	private static void restoreFlowState(DynamicObject obj) {
		obj.set(FIELD_IS_RELEASED, false);
		Util.save(obj);
	}

	private static void updateForRelease(DynamicObject obj) {
		obj.set(FIELD_VERSION, D.i(obj.get(FIELD_VERSION)) + 1);
		obj.set(FIELD_IS_RELEASED, Boolean.TRUE);
	}

	/**
	 * Reads the released row, so the id must belong to "isc_service_flow_r", not the editable
	 * definition.
	 */
	public static Map<String, Object> getDefineJson(long id) {
		DynamicObject r = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_service_flow_r");
		String json = r.getString("define_json_tag");
		return (Map<String, Object>) Json.toObject(json);
	}

	public static Map<String, Object> getDiagramJson(long id) {
		Map<String, Object> define = getDefineJson(id);
		return (Map<String, Object>) define.get("diagram");
	}

	/**
	 * A fresh id from IDService goes both into the row and, as text, into the caller's define map
	 * under "id", so the stored JSON carries its own release id.
	 */
	public static DynamicObject createReleaseFlow(DynamicObject obj, Map<String, Object> define) {
		DynamicObject r = BusinessDataServiceHelper.newDynamicObject("isc_service_flow_r");
		long id = IDService.get().genLongId();
		r.set("id", Long.valueOf(id));

		define.put("id", String.valueOf(id));
		r.set("define_json_tag", Json.toString(define));
		r.set("define_json", "...");

		long user = D.l(RequestContext.get().getUserId());
		r.set("creator", user);
		r.set("modifier", user);
		Timestamp time = new Timestamp(System.currentTimeMillis());
		r.set("createtime", time);
		r.set("modifytime", time);

		r.set("number", obj.get(FIELD_NUMBER));
		r.set("name", obj.get(FIELD_NAME));
		r.set("version", obj.get(FIELD_VERSION));
		r.set("init_mode", obj.get(FIELD_INIT_MODE));
		r.set("status", "C");
		r.set("enable", "1");

		// Links the release back to the source definition through its key.
		r.set("flow", obj.getPkValue());
		return r;
	}

}
