/*
 * Adds operations to the isc_data_copy entity that read an integration schema's configuration. The
 * operations expose the field mappings and three scripts, and the handler also reuses two property
 * and table-field operations from MetadataSchemaExtHandler. getOtherOperations lists the operation
 * descriptors, and invoke routes each operation name to the matching reader. Each reader takes the
 * schema id from the input, converts it to long, and loads the schema through DataCopySchema.get.
 * The three script readers share one rule: a tagged script field is preferred over the plain
 * field, and an empty string is returned when neither is set.
 */
package kd.isc.iscb.platform.core.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.ai.DoOperation;
import kd.bos.isc.ai.MetaExt;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.util.dt.D;

public class DataCopySchemaExtHandler implements MetaExt.ExtHandler {

	@Override
	public String entity() {
		return "isc_data_copy";
	}

	@Override
	public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
		// The first two descriptors come from MetadataSchemaExtHandler. The remaining four are
		// built in this class, and each name matches a branch in invoke.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(5);
		list.add(MetadataSchemaExtHandler.getPropertiesOperation());
		list.add(MetadataSchemaExtHandler.getTableFieldsOperation());
		list.add(getSchemaMappingsOperation());
		list.add(getTransformScriptOperation());
		list.add(getReaderScriptOperation());
		list.add(getTargetScriptOperation());
		return list;
	}

	@Override
	public Object invoke(String operation, Object input) {
		// get_properties and get_table_fields are delegated unchanged to MetadataSchemaExtHandler.
		// An unknown operation name returns null.
		if (operation.equals("get_properties")) {
			return MetadataSchemaExtHandler.getProperties(input);
		} else if (operation.equals("get_table_fields")) {
			return MetadataSchemaExtHandler.getTableFields(input);
		} else if (operation.equals("get_schema_mappings")) {
			return getSchemaMappings(input);
		} else if (operation.equals("get_transform_script")) {
			return getTransformScript(input);
		} else if (operation.equals("get_reader_script")) {
			return getReaderScript(input);
		} else if (operation.equals("get_target_script")) {
			return getTargetScript(input);
		}
		return null;
	}

	/**
	 * Describes get_schema_mappings. It takes a long schema id and returns an array of objects,
	 * one for each mapping entry.
	 */
	private static Map<String, Object> getSchemaMappingsOperation() {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "get_schema_mappings");
		op.put("title", ResManager.loadKDString("获取集成方案的字段映射配置", "DataCopySchemaExtHandler_0", "isc-iscb-platform-core"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("type", "long");
		input.put("title", ResManager.loadKDString("集成方案ID", "DataCopySchemaExtHandler_1", "isc-iscb-platform-core"));
		op.put("input", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		output.put("type", "array");
		output.put("item_type", "object");
		op.put("output", output);
		return op;
	}

	private static Map<String, Object> getTransformScriptOperation() {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "get_transform_script");
		op.put("title", ResManager.loadKDString("获取集成方案的转换脚本", "DataCopySchemaExtHandler_2", "isc-iscb-platform-core"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("type", "long");
		input.put("title", ResManager.loadKDString("集成方案ID", "DataCopySchemaExtHandler_1", "isc-iscb-platform-core"));
		op.put("input", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		output.put("type", "string");
		op.put("output", output);
		return op;
	}

	/**
	 * Produces one ordered map per mapping entry. src_column and tar_column are always put, even
	 * when null. src_desc, tar_desc and fixed_value are added only when D.s returns a non-null
	 * value, so a consumer must treat those keys as optional.
	 */
	static Object getSchemaMappings(Object input) {
		long id = D.l(DoOperation.getId(input));
		DynamicObject schema = DataCopySchema.get(id);
		DynamicObjectCollection entries = schema.getDynamicObjectCollection("mapping_entries");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("src_column", entry.getString("mapping_src_column"));
			item.put("tar_column", entry.getString("mapping_tar_column"));

			String srcDesc = D.s(entry.getString("src_desc"));
			if (srcDesc != null) {
				item.put("src_desc", srcDesc);
			}

			String tarDesc = D.s(entry.getString("tar_desc"));
			if (tarDesc != null) {
				item.put("tar_desc", tarDesc);
			}

			// candidate_key appears only when D.x reports it as true. It is never written as
			// false.
			if (D.x(entry.get("candidate_key"))) {
				item.put("candidate_key", true);
			}

			String fixedValue = D.s(entry.getString("fixed_value"));
			if (fixedValue != null) {
				item.put("fixed_value", fixedValue);
			}

			// The value-conversion rule is reported only when the reference is loaded as a
			// DynamicObject. In that case both its primary key and its name are added.
			Object vcRule = entry.get("value_conver_rule");
			if (vcRule instanceof DynamicObject) {
				DynamicObject ruleObj = (DynamicObject) vcRule;
				String ruleName = D.s(ruleObj.getString("name"));
				item.put("value_rule_id", ruleObj.getPkValue());
				item.put("value_rule_name", ruleName);
			}

			list.add(item);
		}
		return list;
	}

	/**
	 * Prefers mapping_script_tag and falls back to mapping_script. For example, tag null and
	 * script "x" gives "x". When both are null the result is "" rather than null.
	 */
	static Object getTransformScript(Object input) {
		long id = D.l(DoOperation.getId(input));
		DynamicObject schema = DataCopySchema.get(id);
		String scriptText = D.s(schema.getString("mapping_script_tag"));
		if (scriptText == null) {
			scriptText = D.s(schema.getString("mapping_script"));
		}
		return scriptText != null ? scriptText : "";
	}

	/**
	 * Describes get_target_script. It takes a long schema id and returns a string.
	 */
	private static Map<String, Object> getTargetScriptOperation() {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "get_target_script");
		op.put("title", ResManager.loadKDString("获取集成方案的目标数据处理脚本", "DataCopySchemaExtHandler_4", "isc-iscb-platform-core"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("type", "long");
		input.put("title", ResManager.loadKDString("集成方案ID", "DataCopySchemaExtHandler_1", "isc-iscb-platform-core"));
		op.put("input", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		output.put("type", "string");
		op.put("output", output);
		return op;
	}

	/**
	 * Applies the same fallback as getTransformScript to target_script_tag and then target_script,
	 * with "" when neither is set.
	 */
	static Object getTargetScript(Object input) {
		long id = D.l(DoOperation.getId(input));
		DynamicObject schema = DataCopySchema.get(id);
		String scriptText = D.s(schema.getString("target_script_tag"));
		if (scriptText == null) {
			scriptText = D.s(schema.getString("target_script"));
		}
		return scriptText != null ? scriptText : "";
	}

	/**
	 * Describes get_reader_script. It takes a long schema id and returns a string.
	 */
	private static Map<String, Object> getReaderScriptOperation() {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "get_reader_script");
		op.put("title", ResManager.loadKDString("获取集成方案的来源数据处理脚本", "DataCopySchemaExtHandler_3", "isc-iscb-platform-core"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("type", "long");
		input.put("title", ResManager.loadKDString("集成方案ID", "DataCopySchemaExtHandler_1", "isc-iscb-platform-core"));
		op.put("input", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		output.put("type", "string");
		op.put("output", output);
		return op;
	}

	/**
	 * Applies the same fallback to reader_script_tag and then reader_script, with "" when neither
	 * is set.
	 */
	static Object getReaderScript(Object input) {
		long id = D.l(DoOperation.getId(input));
		DynamicObject schema = DataCopySchema.get(id);
		String scriptText = D.s(schema.getString("reader_script_tag"));
		if (scriptText == null) {
			scriptText = D.s(schema.getString("reader_script"));
		}
		return scriptText != null ? scriptText : "";
	}
}
