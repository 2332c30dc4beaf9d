/*
 * Extends the metadata of the isc_database_link entity with two extra operations, test and
 * get_dynamic_schema, and maps free-form input onto connection objects. invoke dispatches on the
 * operation name. Schema lookup opens a separate iscb connection and reads the type's configured
 * layout form. A common form makes the handler list the field rows stored for that connection
 * type. Any other form makes it derive the fields from that form's metadata. apply writes known
 * entity properties directly and packs the remaining input into a JSON extension field.
 */
package kd.isc.iscb.platform.core.ai;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.isc.ai.DoOperation;
import kd.bos.isc.ai.MetaExt;
import kd.bos.isc.ai.MetaInfo;
import kd.bos.isc.ai.MetaParser;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

public class ConnectionExtHandler implements MetaExt.ExtHandler {

	@Override
	public String entity() {
		return "isc_database_link";
	}

	@Override
	public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
		// Each descriptor built here must use the same name that invoke compares against, "test"
		// or "get_dynamic_schema".
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
		list.add(getTestOperation());
		list.add(getSchemaOperation());
		return list;
	}

	/**
	 * Describes get_dynamic_schema. It takes a string connection-type id and returns an array of
	 * objects whose shape comes from getSchemaProperties.
	 */
	private static Map<String, Object> getSchemaOperation() {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "get_dynamic_schema");
		op.put("title", ResManager.loadKDString("按连接类型配置的字段描述", "ConnectionExtHandler_1", "isc-iscb-platform-core"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("type", "string");
		input.put("title", ResManager.loadKDString("连接类型ID", "ConnectionExtHandler_2", "isc-iscb-platform-core"));
		op.put("input", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		output.put("type", "array");
		output.put("item_type", "object");
		output.put("object_properties", getSchemaProperties());
		op.put("output", output);
		return op;
	}

	/**
	 * Declares the three keys of each returned item: name, type and title. These match the keys
	 * that getDynamicProperties writes for every row.
	 */
	private static List<?> getSchemaProperties() {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("name", "name");
		m.put("type", "string");
		m.put("title", ResManager.loadKDString("字段名", "ConnectionExtHandler_3", "isc-iscb-platform-core"));
		l.add(m);
		m = new LinkedHashMap<String, Object>();
		m.put("name", "type");
		m.put("type", "string");
		m.put("title", ResManager.loadKDString("数据类型", "ConnectionExtHandler_4", "isc-iscb-platform-core"));
		l.add(m);
		m = new LinkedHashMap<String, Object>();
		m.put("name", "title");
		m.put("type", "string");
		m.put("title", ResManager.loadKDString("字段标题", "ConnectionExtHandler_5", "isc-iscb-platform-core"));
		l.add(m);
		return l;
	}

	/**
	 * Describes the test operation. It takes a long connection-config id and returns a boolean.
	 */
	private static Map<String, Object> getTestOperation() {
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		op.put("name", "test");
		op.put("title", ResManager.loadKDString("测试", "ConnectionExtHandler_6", "isc-iscb-platform-core"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("type", "long");
		input.put("title", ResManager.loadKDString("连接配置ID", "ConnectionExtHandler_7", "isc-iscb-platform-core"));
		op.put("input", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		output.put("type", "boolean");
		op.put("output", output);
		return op;
	}

	@Override
	public Object invoke(String operation, Object input) {
		// For get_dynamic_schema the id is cast straight to String. For test it is converted with
		// D.l. The test branch returns true whenever ConnectionManager.test returns without
		// throwing. An unrecognised operation returns null.
		if (operation.equals("get_dynamic_schema")) {
			return getConnectionSchema((String) DoOperation.getId(input));
		} else if (operation.equals("test")) {
			ConnectionManager.test(D.l(DoOperation.getId(input)));
			return true;
		}
		return null;
	}

	@Override
	public void apply(DynamicObject obj, Map<String, Object> input) {
		//检查input中的字段是否是实体字段，否则保存到attr_e1字段（json格式）
		Map<String, Object> ext = new HashMap<String, Object>();
		// Entries with null values are skipped entirely. Keys that name a property of the entity
		// type are set on the object, and all other keys are collected in ext.
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		for (Map.Entry<String, Object> e : input.entrySet()) {
			Object value = e.getValue();
			if (value != null) {
				String key = e.getKey();
				if (properties.containsKey(key)) {
					obj.set(key, value);
				} else {
					ext.put(key, value);
				}
			}
		}
		//指示这是自定义扩展类型
		if (!ext.isEmpty()) {
			obj.set("attr_e1", Json.toString(ext));
			obj.set("attr5", "@#is_custom_page");
		}
	}

	private Object getConnectionSchema(String connTypeId) {
		// A separate connection is taken for the lookups. It is closed in the finally block, after
		// whichever branch ran.
		Connection cn = TX.__getAloneConnection("iscb", true, "t_iscb_cn_type_params");
		try {
			String sql = "select fconfig_form from t_iscb_connection_type where fid=?";
			String layout_form = (String) DbUtil.executeScalar(cn, sql, D.asList(connTypeId), D.asList(Types.VARCHAR));
			// The layout form read for the type decides the source of the fields.
			// isc_database_link_common uses the per-type parameter rows. Any other value,
			// including null when no row matches, is handed to the metadata parser as a form name.
			if ("isc_database_link_common".equals(layout_form)) {
				return getDynamicProperties(cn, connTypeId);
			} else {
				return getExtendedProperties(layout_form);
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	private Object getExtendedProperties(String layout_form) {
		// Field definitions read from the given layout form of isc_database_link are turned into
		// property descriptions against the entity's main type.
		MainEntityType main = EntityMetadataCache.getDataEntityType("isc_database_link");
		Map<String, Map<String, String>> fields = MetaParser.readFields("isc_database_link", layout_form);
		return MetaInfo.getProperties(main, fields);
	}

	private Object getDynamicProperties(Connection cn, String connTypeId) {
		// Each parameter row for the type id becomes one map: fnumber goes to name, fdatatype to
		// type and fname to title. When no rows exist the result is an empty list. The reader is
		// closed here, and the connection is closed by the caller.
		String sql = "select fnumber, fname ,fdatatype  ,fdesc  from  t_iscb_cn_type_params where fid=?";
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, D.asList(connTypeId), D.asList(Types.VARCHAR));
		try {
			DataRow row;
			List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
			for (row = reader.read(); row != null; row = reader.read()) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("name", row.get("fnumber"));
				item.put("type", row.get("fdatatype"));
				item.put("title", row.get("fname"));
				properties.add(item);
			}
			return properties;
		} finally {
			reader.close();
		}
	}
}
