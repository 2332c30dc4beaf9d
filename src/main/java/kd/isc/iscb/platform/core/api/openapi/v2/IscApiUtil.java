/*
 * Writes open API parameter rows into an entry collection. addFields walks a field tree, gives
 * each row a new id and links children to it through pid. It delegates to the input or the output
 * row writer, which use different column names.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.util.dt.D;

/**
 * 开放平台API的入参、出参分录行。
 */
public class IscApiUtil {

	/**
	 * One input row; body_level is stored as a string, as the web API rows do.
	 */
	public static void addInputField(DynamicObjectCollection rows, long pid, long id, int level, OpenApiField f) {
		DynamicObject row = rows.addNew();
		row.set("id", id);
		row.set("paramname", f.getName());
		row.set("bodyparamdes", f.getDesc());
		row.set("example", "-");
		// The ISC type name is mapped to the open platform type label, and unknown names become
		// Object.
		row.set("paramtype", OpenApiField.structTypeToOpenApiType(f.getType()).type());
		row.set("is_req_mul_value", f.isArray());
		// must is stored as "1" or "0", not as a boolean.
		row.set("must", f.isRequired() ? "1" : "0");
		row.set("pid", pid);
		row.set("body_level", D.s(level));
	}

	public static void addOutputField(DynamicObjectCollection rows, long pid, long id, int level, OpenApiField f) {
		DynamicObject row = rows.addNew();
		row.set("id", id);
		row.set("respparamname", f.getName());
		row.set("respdes", f.getDesc());
		row.set("respexample", "-");
		row.set("respparamtype", OpenApiField.structTypeToOpenApiType(f.getType()).type());
		row.set("is_resp_mul_value", f.isArray());
		row.set("pid", pid);
		// Unlike body_level, resp_level takes the int directly.
		row.set("resp_level", level);
	}

	/**
	 * Adds the fields and, depth first, their children one level deeper under the new row's id.
	 */
	public static void addFields(DynamicObjectCollection rows, List<OpenApiField> fields, long pid, int level, boolean input) {
		for (OpenApiField f : fields) {
			// The id is generated before the row is added, so the children can use it as their
			// pid.
			long id = IDService.get().genLongId();
			if (input) {
				addInputField(rows, pid, id, level, f);
			} else {
				addOutputField(rows, pid, id, level, f);
			}
			// For example, a data STRUCT with one child gives a row (id A, pid 0, level 1) and
			// then a row (id B, pid A, level 2). Leaf fields have an empty children list, so the
			// recursion stops there.
			addFields(rows, f.getChildren(), id, level + 1, input);
		}
	}
}
