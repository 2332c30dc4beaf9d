/*
 * Adds to a source row the rows of each configured entry table. Each table entry holds the table
 * schema, the foreign key column and the field of the row that holds the key. For each one, the
 * rows whose foreign key equals the row's key are read and stored as a list of maps under the
 * entry's alias. The debugger trap entry_table_read is hit before any reading; it matches the line
 * that registerLine registers.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Triple;

/**
 * Reads the rows of each source entry table that belong to the row (entry column = the row's key)
 * and puts them under the entry's alias.
 */
public class EntryTableDataDecorator implements SourceDataDecorator {

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "entry_table_read", data, null);
		for (Map.Entry<String, Triple<Schema, String, String>> e : param.getSourceEntryTables().entrySet()) {
			Schema table = e.getValue().getA();
			Column fk = table.getField(e.getValue().getB());
			Object key = data.get(e.getValue().getC());
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// A null key skips the query, but the alias still gets an empty list, so later steps
			// always find a list there.
			if (key != null) {
				String sql = "SELECT * FROM " + table.getQuotedName() + " WHERE " + fk.getBinding() + "=?";
				ObjectReader<DataRow> reader = param.getSourceConnection().executeQuery(sql,
						Collections.singletonList(fk.toSqlParam(key)), Collections.singletonList(fk.getSqlType()));
				try {
					for (DataRow row = reader.read(); row != null; row = reader.read()) {
						rows.add(row.toMap());
					}
				} finally {
					reader.close();
				}
			}
			data.put(e.getKey(), rows);
		}
	}

	@Override
	public void registerLine(DataCopyParam param) {
		DataCopyDebugger.registerLine(param, "entry_table_read", ResManager.loadKDString("分录表读取", "EntryTableDataDecorator_0",
				"isc-iscb-platform-core", new Object[0]));
	}
}
