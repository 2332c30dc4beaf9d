/*
 * Adapts a DataCopyParam to the data-copy consumer interface for data comparison. The metadata
 * goes to the base class, and counters, judge fields, target connection, fields, entry tables,
 * actions, task info and filter parameters are all forwarded to the param. Features that
 * comparison does not drive, such as MQ targets, batch mode, rollback, business batch actions,
 * publisher queues and proxy users, answer with false, null or 0. Target error logging records
 * nothing here.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyConsumer;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

/**
 * 数据比对使用的 consumer，大部分参数取自 DataCopyParam。
 */
public class DataCompstConsumer extends AbstractDataCopyConsumer {

	/**
	 * Source for every delegating getter. It is stored as passed, so a null param makes those
	 * getters throw NullPointerException.
	 */
	private DataCopyParam copyParam;

	public DataCompstConsumer(DynamicObject meta, DataCopyParam copyParam) {
		super(meta);
		this.copyParam = copyParam;
	}

	@Override
	public kd.isc.iscb.util.io.Counter getCounter() {
		return copyParam.getCounter();
	}

	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		return copyParam.getTargetJudgeFields();
	}

	/**
	 * Deliberately empty: neither the error nor the target row is recorded through this consumer.
	 */
	@Override
	public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
	}

	@Override
	public List<String> getJudgeFields() {
		return copyParam.getJudgeFields();
	}

	@Override
	public boolean targetToMQ() {
		return false;
	}

	@Override
	public boolean targetIsMQS() {
		return false;
	}

	@Override
	public String getDataProducerDesc() {
		// Callers of the null-returning getters below must tolerate null rather than an empty
		// value.
		return null;
	}

	@Override
	public String getTargetDataHandler() {
		return copyParam.getTargetDataHandler();
	}

	@Override
	public Script getTargetDataScript() {
		return copyParam.getTargetDataScript();
	}

	@Override
	public boolean isBatchMode() {
		return false;
	}

	@Override
	public boolean isRollbackOnError() {
		return false;
	}

	@Override
	public boolean isBreakOnError() {
		return copyParam.isBreakOnError();
	}

	@Override
	public Map<String, Pair<Table, String>> getTargetEntryTables() {
		return copyParam.getTargetEntryTables();
	}

	@Override
	public boolean supportsBizBatchAction() {
		return false;
	}

	@Override
	public DynamicObject getPublisherQueue() {
		return null;
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		return null;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return copyParam.getTargetConnection();
	}

	@Override
	public Collection<String> getTargetFields(String table_name) {
		return copyParam.getTargetFields(table_name);
	}

	@Override
	public String getProxyUser(Map<String, Object> data) {
		return null;
	}

	@Override
	public List<String> getTargetActions() {
		return copyParam.getTargetActions();
	}

	@Override
	public Map<String, Object> getTargetActionParams() {
		return copyParam.getTargetActionParams();
	}

	/**
	 * Fixed at 0 and independent of the param's batch size, consistent with isBatchMode returning
	 * false.
	 */
	@Override
	public int getBatchSize() {
		return 0;
	}

    @Override
    public Pair<String, String>  getTaskInfo()
    {
        return copyParam.getTaskInfo();
    }

	@Override
	public Map<String, Object> getFilterParams()
	{
		return copyParam.getFilterParams();
	}
}
