/*
 * Builds a tree of PropertyModel from the property rows of an integration object, recursing into
 * entry objects for ENTRIES properties. The public method loads the schema by id and starts the
 * recursion with an empty path set. The private overload walks prop_entryentity and builds a model
 * for each row. For an entries row it looks up the child schema by number within the same group.
 * The path set holds the primary keys of the schemas currently on the recursion stack, so a schema
 * that refers back to itself or to an ancestor stops instead of recursing forever.
 */
package kd.isc.iscb.platform.core.mapping.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.util.dt.D;

/**
 * 集成对象的属性树。
 */
public class PropertyUtil {

	/**
	 * The properties of the integration object, in entry order. An ENTRIES property gets the
	 * properties of its entry object (data_schema, an object number of the same data source) as
	 * children. Names are prefixed with parentName and descriptions with parentDesc.
	 */
	public static Map<String, PropertyModel> initPropertyMap(long metaSchemaId, String parentName, String parentDesc) {
		return initPropertyMap(MetaDataSchema.get(metaSchemaId), parentName, parentDesc, new HashSet<Object>());
	}

	private static Map<String, PropertyModel> initPropertyMap(DynamicObject schema, String parentName, String parentDesc,
			Set<Object> path) {
		Map<String, PropertyModel> props = new LinkedHashMap<>();
		// A null schema, or one already on the current path, yields an empty map. For example,
		// with A → B → A, the entries property of B gets an empty child map for the inner A.
		if (schema == null || !path.add(schema.getPkValue())) {
			return props;
		}
		for (DynamicObject prop : schema.getDynamicObjectCollection("prop_entryentity")) {
			String name = D.s(prop.get("prop_name"));
			String type = D.s(prop.get("data_type"));
			// Example: parentDesc "Order." with label "Qty" and type INT gives "Order.Qty(INT)".
			// That text plus "." then prefixes the descriptions of the children.
			String desc = parentDesc + D.s(prop.get("prop_label")) + "(" + type + ")";
			PropertyModel model = new PropertyModel(parentName + name, desc);
			String entry = D.s(prop.get("data_schema"));
			if ("ENTRIES".equalsIgnoreCase(type) && entry != null) {
				// The child schema must share the group_id of the current schema and have the
				// data_schema value as its number. If no schema matches, the recursion returns an
				// empty map.
				QFilter filter = new QFilter("group", "=", schema.get("group_id")).and(new QFilter("number", "=", entry));
				model.getChildProps().putAll(initPropertyMap(MetaDataSchema.getOneByFilter(filter), parentName + name + ".",
						desc + ".", path));
			}
			props.put(name, model);
		}
		// The key is removed on the way out, so a schema reached through two separate, non-nested
		// branches is expanded in both.
		path.remove(schema.getPkValue());
		return props;
	}
}
