/*
 * Contract for the receiving end of a data copy. It covers the target schema, its connection and
 * tables, how rows are written (batch size, actions, proxy user, error handling), where failed
 * rows are logged, and whether output goes to a message queue.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

/**
 * Target side of a data copy: the target object and its connection, how rows are written and where
 * failed rows are logged.
 */
public interface DataCopyConsumer extends ObjectSizeIgnored {

	Counter getCounter();

	Map<String, List<String>> getTargetJudgeFields();

	void saveTargetErrorLog(Throwable error, Map<String, Object> tar);

	List<String> getJudgeFields();

	boolean targetToMQ();

	boolean targetIsMQS();

	String getDataProducerDesc();

	String getTargetDataHandler();

	Script getTargetDataScript();

	boolean isBatchMode();

	boolean isRollbackOnError();

	boolean isBreakOnError();

	Map<String, Pair<Table, String>> getTargetEntryTables();

	boolean supportsBizBatchAction();

	DynamicObject getPublisherQueue();

	List<DynamicObject> getPublisherQueueList();

	ConnectionWrapper getTargetConnection();

	Collection<String> getTargetFields(String table_name);

	String getProxyUser(Map<String, Object> data);

	List<String> getTargetActions();

	Map<String, Object> getTargetActionParams();

	int getBatchSize();

	Pair<String, String> getTaskInfo();

	Map<String, Object> getFilterParams();

	/**
	 * AbstractDataCopyConsumer implements this method and the four after it from the target
	 * metadata it was built with.
	 */
	DynamicObject getTargetSchema();

	Table getTargetTable();

	boolean targetIsTable();

	boolean targetIsEntity();

	boolean targetIsService();

}
