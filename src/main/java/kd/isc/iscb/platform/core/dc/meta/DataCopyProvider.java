/*
 * Describes the source side of a data copy: task identity, a counter, the source schema and what
 * kind of object it is, its connection, reader and retrieval scripts, filters, key and timestamp
 * fields, ordering, reference and entry tables, and a row limit. Three members have defaults, so
 * an implementation needs to override them only when it supports the matching feature.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public interface DataCopyProvider extends ObjectSizeIgnored {

	Pair<String, String> getTaskNumber();

	Counter getCounter();

	DynamicObject getSourceSchema();

	SourceDataDecorator getSourceDataDecorator();

	Object getPushedData();

	/**
	 * Null by default; together with isDataCopyStateSupported returning false, this means no
	 * stream state is offered.
	 */
	default Map<String, Object> getDataStreamState() {
		return null;
	}

	default boolean isDataCopyStateSupported() {
		return false;
	}

	boolean sourceIsTable();

	Table getSourceTable();

	String getSourceTableName();

	boolean sourceIsView();

	boolean sourceIsEntity();

	boolean sourceIsQuery();

	boolean sourceIsStruct();

	Script getReaderScript();

	ConnectionWrapper getSourceConnection();

	Map<String, Object> getSourceRequires();

	Script getSrcDataRetrieveScript();

	Map<String, Object> getFilterParams();

	List<Map<String, Object>> prepareFilter();

	boolean supportsFileCopy();

	String getSourcePrimaryKey();

	String getSourceTsField();

	boolean hasConfigSourceTsField();

	String getExecutionId();

	List<Pair<String, String>> getOrderBy();

	Map<String, Pair<Schema, String>> getSourceRefTables();

	Map<String, Triple<Schema, String, String>> getSourceEntryTables();

	int getMaxCount();

	/**
	 * Unless overridden, a request for the schema fails with UnsupportedOperationException.
	 */
	default DynamicObject getSchema() {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("当前场景不支持。", "DataCopyProvider_0", "isc-iscb-platform-core", new Object[0]));
	}

}
