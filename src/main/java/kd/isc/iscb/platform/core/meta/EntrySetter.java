/*
 * Copies each list in the metadata info of a business system into one entry of an integration
 * object. Each constant names the info key, the target entry and field pairs written as
 * rowField=itemKey. init clears the entry, adds one row per list item and copies each pair's item
 * value into the row field.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 用业务系统返回的元数据信息填写集成对象（isc_metadata_schema）的分录：每项为信息中的一个列表，每个元素一行，
 * fields 依次为 行字段=元素键。
 */
public enum EntrySetter {
	PROPERTIES("properties", "prop_entryentity", "prop_name=name", "prop_label=label", "data_type=data_type",
			"data_schema=data_schema", "is_primary_key=is_primary_key", "is_nullable=is_nullable"),
	CONSTS("consts", "consts_entryentity", "const_value=value", "const_label=label"),
	FLEX("flex", "flex_entryentity", "flex_name=name", "flex_label=label", "flex_data_type=data_type"),
	ACTIONS("actions", "actions_entryentity", "action_name=name", "action_label=label"),
	EVENTS("events", "events_entryentity", "event_name=name", "event_label=label"),
	PARAMS("params", "params_entryentity", "param_name=name", "param_label=label", "param_data_type=data_type",
			"param_data_schema=data_schema"),
	RETURNS("returns", "returns_entryentity", "return_name=name", "return_label=label", "return_data_type=data_type",
			"return_data_schema=data_schema");

	private final String infoKey;
	private final String entry;
	private final String[] fields;

	EntrySetter(String infoKey, String entry, String... fields) {
		this.infoKey = infoKey;
		this.entry = entry;
		this.fields = fields;
	}

	/**
	 * Replaces the rows of the entry with the items of the info list; an info without the list
	 * leaves the entry empty. Texts are cut to 200 characters.
	 */
	@SuppressWarnings("unchecked")
	public void init(DynamicObject meta, Map<String, Object> metaInfo) {
		DynamicObjectCollection rows = meta.getDynamicObjectCollection(entry);
		// The entry is cleared first, so a repeated sync replaces rows instead of appending them,
		// and a missing list leaves no stale rows.
		rows.clear();
		Object items = metaInfo.get(infoKey);
		if (!(items instanceof List)) {
			return;
		}
		for (Object item : (List<Object>) items) {
			// Each item is cast to a map. A non-map item throws ClassCastException, and the rows
			// added before it stay in the entry.
			Map<String, Object> map = (Map<String, Object>) item;
			DynamicObject row = rows.addNew();
			for (String field : fields) {
				int i = field.indexOf('=');
				// Example: "prop_name=name" has '=' at index 9, so it splits into row field
				// prop_name and item key name. A key absent from the item sets null.
				Object value = map.get(field.substring(i + 1));
				// Only strings go through StringUtil.trim with 200. Numbers, booleans and nested
				// values are stored unchanged.
				row.set(field.substring(0, i), value instanceof String ? StringUtil.trim(value, 200) : value);
			}
		}
	}
}
