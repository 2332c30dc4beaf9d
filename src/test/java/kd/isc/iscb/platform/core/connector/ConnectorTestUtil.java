/*
 * Helpers shared by connector tests. save runs the host's save operation on a record filled from a
 * map and returns its key. values builds ordered maps from alternating keys and values.
 * releaseFlow saves and releases a start, script and end flow, and flowGave polls for a finished
 * run of it. releaseFlow also relies on a VARIANT simple type, which it creates the first time it
 * is needed.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Saves records the way the host's form save does (operation plug-ins included).
 */
public class ConnectorTestUtil {

	public static long save(String entity, Map<String, Object> values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		return save(obj, values);
	}

	/**
	 * Fields are set in the map's order. A failed save throws IllegalStateException with all error
	 * and validation texts. On success, the first saved key is returned as a long.
	 */
	public static long save(DynamicObject obj, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			obj.set(e.getKey(), e.getValue());
		}
		OperationResult result = OperationServiceHelper.executeOperate("save", obj.getDataEntityType().getName(),
				new DynamicObject[] { obj }, OperateOption.create());
		if (!result.isSuccess()) {
			throw new IllegalStateException(String.valueOf(result.getAllErrorOrValidateInfo()));
		}
		return D.l(result.getSuccessPkIds().get(0));
	}

	/**
	 * Releases a flow of one script node (start, script, end) whose variables are of type VARIANT: the given
	 * inputs, and r as its output. Gives the design's id.
	 */
	public static long releaseFlow(String number, String script, String... inputs) {
		// Creates the VARIANT type once; later calls find it and reuse it.
		if (QueryServiceHelper.queryOne("isc_type_simple_value", "id", new QFilter[] { new QFilter("number", "=", "VARIANT") }) == null) {
			save("isc_type_simple_value", values("number", "VARIANT", "name", "VARIANT"));
		}
		// LinkedHashMap keeps the nodes and links in insertion order in the JSON definition.
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("s", values("type", "ManualStarter", "title", "start"));
		nodes.put("n", values("type", "Script", "title", "script", "script", script));
		nodes.put("e", values("type", "End", "title", "end"));
		Map<String, Object> links = new LinkedHashMap<String, Object>();
		links.put("s_n", values("type", "Transition", "from", "s", "to", "n"));
		links.put("n_e", values("type", "Transition", "from", "n", "to", "e"));
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		f.set("number", number);
		f.set("name", number);
		f.set("init_mode", "MANUAL");
		f.set("define_json_tag", Json.toString(values("nodes", nodes, "links", links)));
		DynamicObjectCollection vars = f.getDynamicObjectCollection("variables");
		Object variant = QueryServiceHelper.queryOne("isc_type_simple_value", "id",
				new QFilter[] { new QFilter("number", "=", "VARIANT") }).get("id");
		// Arrays.asList has a fixed size, so the names are copied before r is added.
		List<String> names = new ArrayList<String>(Arrays.asList(inputs));
		names.add("r");
		for (String name : names) {
			DynamicObject e = vars.addNew();
			e.set("var_name", name);
			e.set("var_category", "isc_type_simple_value");
			e.set("var_type", variant);
			// The given inputs become input parameters, and r is the only output.
			e.set("is_input_param", !"r".equals(name));
			e.set("is_output_param", "r".equals(name));
		}
		long flow = save(f, Collections.<String, Object> emptyMap());
		// Released after the save, because the release takes the saved design id.
		ServiceFlowReleaser.releaseDefine(flow);
		return flow;
	}

	/**
	 * Whether a run of the flow completes (within 10 s) with the given value of an output.
	 */
	@SuppressWarnings("unchecked")
	public static boolean flowGave(long flow, String output, Object expected) throws InterruptedException {
		// Runs are recorded under the released flow's id, not under the design id that releaseFlow
		// returns.
		long released = ServiceFlowParser.findReleasedFlowId(flow);
		// Up to 100 polls 100 ms apart, so about 10 s in all.
		for (int i = 0; i < 100; i++) {
			for (DynamicObject p : QueryServiceHelper.query("isc_sf_proc_inst", "id",
					new QFilter[] { new QFilter("flow", "=", released), new QFilter("state", "=", "Complete") })) {
				Map<String, Object> info = (Map<String, Object>) ServiceFlowProcess.SERVICE_FLOW_PROCESS.call(null,
						new Object[] { D.l(p.get("id")) });
				// expected.equals is called on expected, so expected must not be null. Each
				// completed run's outputs are read until one matches.
				if (expected.equals(((Map<String, Object>) info.get("outputs")).get(output))) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Keys are cast to String and the count must be even. A repeated key keeps its first position
	 * but takes the last value.
	 */
	public static Map<String, Object> values(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
