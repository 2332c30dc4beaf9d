/*
 * Describes a database table for the connector. get splits an optional @ suffix off the full name
 * and opens a connection chosen from the full name. It reads the table's remark and columns
 * through Table and closes the connection in every case. The map uses the full name, suffix
 * included, as name, table_name and full_name, uses the bare table name as title, and always
 * carries empty events and actions.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

/**
 * 通用表引用信息。
 * 通用表有基础资料等
 * 
 */
public class TableInfo{

	public static Map<String, Object> get( String fullname )
	{
		//0.数据表名称@dbrouter
		//例如：SELECT * FROM T_SCM_PURORDERINFO;
		//1.数据表名称(大写)
		//例如：T_SCM_PURORDERINFO
		//2.表名@路由符(大小写)
		//例如：SCM_PURORDERINFO@sit-sf2core
		int i = fullname.indexOf( '@' );
		// Without an @ the whole name is the table; T_DEMO@router1 gives T_DEMO.
		String table_name = i < 0 ? fullname : fullname.substring( 0, i );

		Connection cn = ConnectionUtil.getTableConnection(fullname);
		try {
			return getTableInfo(cn,table_name, fullname);
		} finally
		{
			DbUtil.close(cn);
		}
	}

	
	static private Map<String, Object> getTableInfo( Connection cn,String table_name, String fullname) {
		Map<String, Object> tableInfo = new HashMap<>();

		// name, table_name and full_name all keep any @ suffix, while title holds only the bare
		// table name.
		tableInfo.put("name", fullname);
		tableInfo.put("table_name", fullname);
		tableInfo.put("type", "TABLE");
		tableInfo.put("full_name", fullname);
		
		tableInfo.put("title", table_name);
		Table table = new Table( cn, table_name, ' ' );
		
		String remark = table.getRemark();
		tableInfo.put("remark", remark);
		tableInfo.put("properties", getProperties(table));
		tableInfo.put("events", Collections.emptyList());
		
		tableInfo.put("actions", Collections.emptyList());
		
		return tableInfo;
	}

	
	/**
	 * Each column becomes one map in the order Table reports them, with its real name as label and
	 * its data type as text.
	 */
	static private Object getProperties(Table table) {

		List<Map<String, Object>> properties = new ArrayList<>(table.getFieldCount());
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			Map<String, Object> item = new HashMap<>();

			item.put("name", c.getName());
			Object label = c.getRealName();
			item.put("label", label);
			
			item.put("data_type", ((Object) c.getDataType()).toString());
			item.put("is_primary_key", c.isPrimaryKey());
			item.put("is_nullable", c.isNullable());
			
			item.put("remark", c.getRemark());
			
			properties.add(item);
		}
		return properties;
	}

	public static void initTableMapping() {
	}

}
