/*
 * Describes what a data-copy mapping step needs: the mapping script and its context, source and
 * target connections, tables, schemas and property types, judge fields, entry tables and keys,
 * plus execution, trigger and privacy settings. Its one default method, getTargetEntryTable,
 * builds on findTargetEntryTable and turns a missing entry table into an error.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public interface DataCopyTransformer extends ObjectSizeIgnored {

	Script getMappingScript();

	Map<String, Object> getMappingScriptContext();

	ConnectionWrapper getTargetConnection();

	ConnectionWrapper getSourceConnection();

	Map<String, Object> getFilterParams();

	List<String> getJudgeFields();

	String findTargetEntryPK(String[] fieldPath);

	Map<String, Pair<Table, String>> getTargetEntryTables();

	Map<String, DataType> getTargetProperties();

	Map<String, Triple<Schema, String, String>> getSourceEntryTables();

	Map<String, DataType> getSourceProperties();

	DataType getTargetPropertyDataType(String[] fieldPath);

	Table getTargetTable();

	/**
	 * A strict lookup: a missing entry comes back from findTargetEntryTable as null, and this
	 * wrapper converts that into an IscBizException naming the entry, so callers never receive
	 * null here.
	 */
	default Table getTargetEntryTable(String entryName) {
		Table t = findTargetEntryTable(entryName);
		if (t != null) {
			return t;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("目标分录表（%s）不存在。",
				"DataCopyTransformer_2", "isc-iscb-platform-core", new Object[0]), entryName));
	}

	Table findTargetEntryTable(String entryName);

	boolean targetIsTable();

	List<String> getEntryJudgeFields(String entryName);

	String getSourcePrimaryKey();

	DynamicObject getExecution();

	DynamicObject getSchema();

	DynamicObject getTrigger();

	Table getSourceTable();

	Object getSsid();

	DynamicObject getSourceSchema();

	DynamicObject getTargetSchema();

	int getVcCacheSize();

	String getPrivacyDomains();

}
