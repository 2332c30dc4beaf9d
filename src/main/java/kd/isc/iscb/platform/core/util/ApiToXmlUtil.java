/*
 * Static helpers for building API documentation from metadata objects. They classify data type
 * strings, turn them into localized labels, resolve dotted field paths against a metadata object's
 * prop_entryentity rows, and build JSON samples and nested field maps. getProperty is the core
 * resolver: formatName and existPuts call it on a path's parent to decide whether a dotted field
 * sits inside an entry or reference, in which case it is shortened or grouped, or inside a plain
 * structure, in which case it stays whole. getTabChar and getPrefix produce the indentation for
 * tree-style field listings.
 */
package kd.isc.iscb.platform.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;
import kd.isc.iscb.util.dt.D;

public final class ApiToXmlUtil implements Const {
	
	/**
	 * Field names that isInput treats as input columns; matching is exact and case-sensitive.
	 */
	private static final String[] inputList = {"mapping_src_column","params_name","prop_name","input_field"};
	/**
	 * 是否为分录
	 * 
	 * 此处也包含枚举分录的类型
	 */
	public static boolean isEntries(String type) {
		// A prefix match rather than equality, so any type string beginning with ENTRIES counts as
		// an entry.
		return type != null && type.startsWith("ENTRIES");
	}

	public static String formatDesc(String text) {
		if (text == null) {
			return null;
		}
		// Keeps only the text after the last dot, so "a.b.c" becomes "c" and text without a dot is
		// returned unchanged.
		int dot = text.lastIndexOf('.');
		if (dot > -1) {
			return text.substring(dot + 1);
		}
		return text;
	}

	public static String formatName(DynamicObject meta, String name) {
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		// For "a.b.c" the parent path "a.b" is resolved to its data_type. Without meta the name is
		// always shortened to "c".
		if (dot > -1&&meta!=null) {
			String type=getProperty(meta,name.substring(0, dot),"data_type");
			//非分录、非引用的字段需要全名输出
			if(!isEntries(type) && !isRef(type)){
				return name;
			}
			// Entry and reference children are shown by their last segment, because the parent
			// node already carries the path.
			return name.substring(dot + 1);
		}
		// Reached when there is no dot (dot is -1, so the whole name is returned) or when meta is
		// null.
		return name.substring(dot + 1);
	}
	/**
	 * @param meta 主对象
	 * @param name 字段
	 * @param proName 要找的数据
	 */
	public static String getProperty(DynamicObject meta, String name, String proName) {
		// The path is consumed one segment at a time. For "a.b", row "a" is found, its data_schema
		// is resolved to another metadata object, and "b" is looked up there recursively.
		int pos = name.indexOf('.');
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		if (pos < 0) {
			for (DynamicObject item : props) {
				// The first row whose prop_name matches wins; the requested column is read from
				// that row.
				if (item.get("prop_name").equals(name)) {
					return item.getString(proName);
				}
			}
			return null;
		} else {
			String entry = name.substring(0, pos);
			String rest = name.substring(pos + 1);
			for (DynamicObject item : props) {
				if (item.get("prop_name").equals(entry)) {
					String dataSchema = item.getString("data_schema");
					DynamicObject dc = JsonSampleUtil.findMetaByDataSchema(meta, dataSchema);//dataSchema获取元数据
					return getProperty(dc, rest,proName);
				}
			}
			return entry;
		}
	}
	/**
	 * 是否没有映射
	 */
	public static boolean hasNoMapping(DynamicObject item, String field) {
		if(D.s(field) == null){
			return true;
		}
		// A field counts as mapped when it has either a source column or a fixed value.
		return D.s(item.getString("mapping_src_column")) == null && D.s(item.getString("fixed_value")) == null;
	}

	public static boolean isInput(String field){
		for(String item:inputList){
			if(field.equals(item)){
				return true;
			}
		}
		return false;
	}

	public static String getOutputJsonExample(DynamicObject api, DynamicObject meta) {
		// The default for EXECUTE with no declared outputs: an empty JSON object.
		String jsonStr = "{\n}";
		Object outData;
		DynamicObjectCollection outCol = api.getDynamicObjectCollection("outputs");
		String operation = api.getString("operation");
		//查询、执行、扩展的操作
		if ("QUERY".equals(operation) ||
				"SQL_EXECUTE_R".equals(operation) ||
				"EXECUTE".equals(operation)
		) {
			if(outCol.isEmpty()){
				if(!"EXECUTE".equals(operation)) {
					 // With no declared outputs, QUERY and SQL_EXECUTE_R derive the sample from
					 // the metadata id alone. Tabs are replaced so indentation is four spaces.
					 jsonStr = JsonSampleUtil.toJsonString(meta.getLong("id")).replace("\t","    ");
				}
			}else{
				Map<String, Object> requires = new HashMap<>();
				// Fills requires with the declared output fields, read from the output_data_type
				// and output_field columns, before the sample is built from them.
				MetaApiDocBuilder.existInputsOrOutputs(outCol, requires, "output_data_type", "output_field");
				if("EXECUTE".equals(operation)) {
					JSONObject exeTure = JsonSampleUtil.toJSONObjectResult(meta.getLong("id"), requires);
					//手动创建的数据此处不会收集。需要手动组装
					requires.forEach((k,v)->{
						if(!exeTure.containsKey(k)) {
							exeTure.put(k, v);
						}
					});
					outData = exeTure;
				}else {
					JSONObject outTure = JsonSampleUtil.toJSONObject(meta.getLong("id"), requires);
					// Declared outputs that the generated sample lacks are added with their
					// requires value, so every declared field appears.
					requires.forEach((k,v)->{
						if(!outTure.containsKey(k)) {
							outTure.put(k, v);
						}
					});
					outData = outTure;
				}
				// WriteMapNullValue keeps keys whose value is null, so empty fields still show in
				// the sample.
				jsonStr = JSON.toJSONString(outData,SerializerFeature.PrettyFormat,
													SerializerFeature.WriteMapNullValue).replace("\t","    ");			
			}
		} else {
			// Any other operation gets a fixed skeleton with an id and a type.
			jsonStr = "{\n    \"id\": null,\n    \"type\": \"\"\n}";
		}
		return jsonStr;
	}

	public static boolean isEnum(String type) {
		return type != null && "ENUM".equals(type);
	}

	public static boolean isRef(String type) {
		// Prefix match, like isEntries, so every type beginning with REF is a reference.
		return type != null && type.startsWith("REF");
	}

	public static List<String> getAlias(DynamicObject schema){
		List<String> alias = new ArrayList<>(2);
		// Collects every relation_alias in row order; duplicates are kept.
		DynamicObjectCollection entry = schema.getDynamicObjectCollection("relation_mapping");
		for (DynamicObject item:entry){
			alias.add(item.getString("relation_alias"));
		}
		return alias;
	}

	public static DynamicObject getMetaByAlias(DynamicObject schema, String alias) {
		if (alias == null) {
			return null;
		}
		String entity = "isc_metadata_schema";
		DynamicObjectCollection entry = schema.getDynamicObjectCollection("relation_mapping");
		// The first row with an equal alias is used. Its data_table reference supplies the primary
		// key that is loaded as an isc_metadata_schema object. A null alias or no match gives
		// null.
		for (DynamicObject item:entry) {
			if (alias.equals(item.getString("relation_alias"))) {
				return BusinessDataServiceHelper.loadSingle(item.getDynamicObject("data_table").getPkValue(), entity);
			}
		}
		return null;
	}

	public static String translateType(String type) {
		// Known type codes map to localized labels, and several codes can share a label. Any
		// unlisted code, such as a REF type, is returned unchanged.
		switch (type) {
			case "List(nclob)":
			case "string":
			case "nclob":
				return ResManager.loadKDString("字符串","ApiToXmlUtil_0",
						"isc-iscb-platform-core");
			case "int":
			case "integer":
				return ResManager.loadKDString("整数","ApiToXmlUtil_1",
						"isc-iscb-platform-core");
			case "decimal":
				return ResManager.loadKDString("小数","ApiToXmlUtil_2",
						"isc-iscb-platform-core");
			case "double":
				return ResManager.loadKDString("浮点数","ApiToXmlUtil_3",
						"isc-iscb-platform-core");
			case "datetime":
				return ResManager.loadKDString("日期/时间","ApiToXmlUtil_4",
						"isc-iscb-platform-core");
			case "long":
				return ResManager.loadKDString("长整数","ApiToXmlUtil_5",
						"isc-iscb-platform-core");
			case "boolean":
				return ResManager.loadKDString("是/否","ApiToXmlUtil_6",
						"isc-iscb-platform-core");
			case "ENUM":
				return ResManager.loadKDString("枚举","ApiToXmlUtil_7",
						"isc-iscb-platform-core");
			case "variant":
			case "STRUCT":
				return ResManager.loadKDString("结构","ApiToXmlUtil_8",
						"isc-iscb-platform-core");
			case "List(variant)":
				return ResManager.loadKDString("列表","ApiToXmlUtil_9",
						"isc-iscb-platform-core");
			case "ENTRIES":
				return ResManager.loadKDString("分录","ApiToXmlUtil_10",
						"isc-iscb-platform-core");
			case "ARRAY":
				return ResManager.loadKDString("数组","ApiToXmlUtil_11",
						"isc-iscb-platform-core");
			default:
				return type;
		}
	}

	/**
	 * A one-entry map holding id set to 1.
	 */
	public static Map<String, Object> getMap() {
		Map<String, Object> map=new HashMap<>(1);
		map.put("id", 1);
		return map;
	}

	public static boolean isVariant(String dataType) {
		// A substring test, so "List(variant)" also counts as variant.
		return dataType != null && (dataType.contains("variant"));
	}

	/**
	 * Depth 0 is the root and gets no branch mark. Within a level of 3 items, indexes 0 and 1 get
	 * "├ " and index 2 gets "└ ".
	 */
	public static String getTabChar(int deep, int index, int len) {
		if (deep == 0) {
			return "";
		}
		if (index < len - 1) {
			return "├ ";
		}
		return "└ ";
	}

	public static String getPrefix(int deep) {
		StringBuilder sb = new StringBuilder();
		// Appends deep minus 1 full-width spaces, so depth 3 gives two and depths 0 and 1 give
		// none.
		while (deep > 1) {
			--deep;
			sb.append('　');
		}
		return sb.toString();
	}

	/**
	 *
	 * @param meta mainDyn
	 * @param field 字段 params_name
	 * @param supplier 集合数据
	 */
	@SuppressWarnings("all")
	public static Map<String, Object> existPuts(DynamicObject meta,String field,List<DynamicObject> supplier){
		Map<String, Object> requireMap = new LinkedHashMap<>(8);
		Map<String, Object> properties = new LinkedHashMap<>();
		Map<String, LinkedHashSet<String>> nodeMap = new LinkedHashMap<>(32);
		// Each item's field value is sorted three ways. A name without a dot becomes a top-level
		// key with value 1. A dotted name whose parent is neither an entry nor a reference is kept
		// whole as a flat property. Every other dotted name is grouped under its parent path in
		// nodeMap.
		for (DynamicObject item : supplier) {
			String inputField = item.getString(field);
			if(!inputField.contains(".")) {
				requireMap.put(inputField, 1);
				continue;
			}
			String key = inputField.substring(0, inputField.lastIndexOf('.'));
			if (meta != null) {
				String type = getProperty(meta, key, "data_type");
				if(!isEntries(type) && !isRef(type)){
					//结构
					properties.put(inputField, 1);
					continue;
				}
				setNodeMap(nodeMap, inputField);
			} else {
				setNodeMap(nodeMap, inputField);
			}
		}
		// The grouped paths are rebuilt by MetaApiDocBuilder into one nested map per first-level
		// node. Each nested map is stored under that node's key.
		Map<String, LinkedHashSet<String>> firstEntitySet = MetaApiDocBuilder.getEntityChild(null, nodeMap);
		for (Map.Entry<String, LinkedHashSet<String>> first: firstEntitySet.entrySet()) {
			Map<String, LinkedHashSet<String>> entityChild = MetaApiDocBuilder.getEntityChild(first.getKey(), nodeMap);
			LinkedHashMap<String, Object> value = MetaApiDocBuilder.getNode(first.getKey(), entityChild, nodeMap);//以key为子节点的表结构
			Map<String, Object> diff = new LinkedHashMap<>();
			for(String item:first.getValue()){
				if (!value.containsKey(item)) {
					diff.put(item, 1);//当节点为X.a.b，X.c为新增字段，当值不存在,则提前创建
				}
			}
			value.putAll(diff);
			requireMap.put(first.getKey(), value);//alias节点内部
		}
		// Flat structure properties are added after all the nested nodes, so they come last in
		// insertion order.
		requireMap.putAll(properties);//alias节点外部
		return requireMap;
	}

	private static void setNodeMap(Map<String, LinkedHashSet<String>> nodeMap, String inputField) {
		// "X.a.b" is split into parent "X.a" and leaf "b". Repeated leaves under one parent
		// collapse in the set, and first-seen order is kept.
		String kp = inputField.substring(0, inputField.lastIndexOf('.'));
		String vp = inputField.substring(inputField.lastIndexOf('.') + 1);
		LinkedHashSet<String> vSet = nodeMap.get(kp);
		if (vSet == null) {
			vSet = new LinkedHashSet<>();
		}
		vSet.add(vp);
		nodeMap.put(kp, vSet);
	}
	
	public static Font getFont(int size) {
		// The font family comes from the ISC_FONT system property, falling back to the default
		// named in the code. The style is plain and the size is in points.
		String property = System.getProperty("ISC_FONT", "SimSun");
		return new java.awt.Font(property, java.awt.Font.PLAIN, size);
	}


}
