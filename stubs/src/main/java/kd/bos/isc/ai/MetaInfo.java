// Stand-in for the host platform's AI metadata describer: JSON-schema-like descriptions of an entity's properties
// ({name, type, title}, entries as arrays of objects, references with their entity, combos with their values).
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class MetaInfo {
	public static Map<String, Object> getSchema(String formId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
		Map<String, Object> schema = new LinkedHashMap<>();
		schema.put("name", formId);
		schema.put("title", type.getDisplayName() == null ? formId : type.getDisplayName().toString());
		schema.put("type", "object");
		schema.put("object_properties", describe(type, null));
		return schema;
	}

	public static Object getProperties(MainEntityType type, Map<String, Map<String, String>> fields) {
		return describe(type, fields);
	}

	private static List<Object> describe(IDataEntityType type, Map<String, Map<String, String>> fields) {
		List<Object> list = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			Map<String, String> field = fields == null ? null : fields.get(p.getName());
			if (fields != null && field == null) {
				continue;
			}
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("name", p.getName());
			d.put("type", typeOf(p));
			d.put("title", field != null && field.get("title") != null ? field.get("title") : title(p));
			if (p instanceof EntryProp) {
				d.put("object_properties", describe(((EntryProp) p).getItemType(), null));
			} else if (p instanceof BasedataProp) {
				d.put("ref_entity", ((BasedataProp) p).getBaseEntityId());
			} else if (p instanceof MulBasedataProp) {
				d.put("ref_entity", ((MulBasedataProp) p).getBaseEntityId());
			} else if (p instanceof ComboProp) {
				List<Object> values = new ArrayList<>();
				for (ValueMapItem item : ((ComboProp) p).getComboItems()) {
					Map<String, Object> v = new LinkedHashMap<>();
					v.put("value", item.getValue());
					v.put("title", String.valueOf(item.getName()));
					values.add(v);
				}
				d.put("enum_values", values);
			}
			list.add(d);
		}
		return list;
	}

	private static String typeOf(IDataEntityProperty p) {
		if (p instanceof EntryProp || p instanceof MulBasedataProp) {
			return "array";
		}
		if (p instanceof BasedataProp) {
			return "object";
		}
		if (p instanceof BooleanProp) {
			return "boolean";
		}
		if (p instanceof IntegerProp || p instanceof LongProp || p instanceof BigIntProp) {
			return "integer";
		}
		if (p instanceof DecimalProp) {
			return "number";
		}
		return p instanceof DateTimeProp ? "datetime" : "string";
	}

	static String title(IDataEntityProperty p) {
		return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
	}
}
