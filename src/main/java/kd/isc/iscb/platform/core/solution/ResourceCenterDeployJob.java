/*
 * A job that fetches a list of resource objects from the resource center and imports them one at a
 * time. The parameter supplies the path and an optional query map. Each item is serialized back to
 * JSON and passed to ImportDynamicObject.innerImport.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 从公共资源中心部署资源：参数 {"path": 资源列表的 kapi 路径, "params": 查询参数}，列表的每一项是一个 DTS 资源对象，依次导入。
 */
public class ResourceCenterDeployJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("ResourceCenterDeployJob", ResourceCenterDeployJob::new);

	public ResourceCenterDeployJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Map<String, Object> param = getParamMap();
		LinkedHashMap<String, Object> query = new LinkedHashMap<>();
		// A params value that is not a map is ignored, which gives an empty query.
		if (param.get("params") instanceof Map) {
			query.putAll((Map<String, Object>) param.get("params"));
		}
		List<Map<String, Object>> resources = PublicResourceUtil.queryListByGet(D.s(param.get("path")), query);
		total = resources.size();
		for (Map<String, Object> res : resources) {
			// Cancellation is checked before each import, and items imported before it are kept.
			SignalManager.checkCancelSignal();
			ImportDynamicObject.innerImport(Json.toString(res));
			success.incrementAndGet();
		}
	}
}
