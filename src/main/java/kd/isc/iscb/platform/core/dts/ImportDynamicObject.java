/*
 * Reads one exported JSON line back into the database. The $ keys pick the entity and id,
 * referenced rows already present are reused, and every other row is rebuilt with map2Object and
 * saved.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入一行 DTS 文本（ExportDynamicObject 写出的对象 JSON）。
 */
public class ImportDynamicObject {

	/**
	 * Creates or updates the object of $entityname with the id $id. A referenced resource
	 * ($isref) that already exists here is left as it is. Returns the saved or existing object.
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObject innerImport(String json) {
		Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
		String entity = D.s(map.get("$entityname"));
		Object id = map.get("$id");
		// Copies $id into the id field so the object built by map2Object carries the exported
		// primary key.
		map.put("id", id);
		if (D.x(map.get("$isref")) && id != null && DynamicObjectUtil.inDb(id, entity)) {
			return BusinessDataServiceHelper.loadSingle(id, entity);
		}
		// Rows not marked as references always reach the save, even when a row with this id
		// already exists.
		DynamicObject obj = DynamicObjectUtil.map2Object(entity, map);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}
}
