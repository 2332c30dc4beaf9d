/*
 * Holds the mutable state of one comparison run: provider, consumer, copy parameters, judge
 * fields, filter rows, required values, order-by pairs, primary key, execution id, total count and
 * a list of collected ids. Only the id list is created up front. Every other field stays null, or
 * 0 for the count, until its setter runs.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyProvider;
import kd.isc.iscb.util.misc.Pair;

public class Repository {
	private Map<String, Object> requires;
	private List<Pair<String, String>> orderBy;

	public List<Map<String, Object>> getFilter() {
		return filter;
	}

	public void setFilter(List<Map<String, Object>> filter) {
		this.filter = filter;
	}

	public List<Object> getCompList() {
		return compList;
	}

	/**
	 * Appends to whichever list is current and returns List.add's result. If setCompList was given
	 * null, this throws NullPointerException.
	 */
	public boolean addCompList(Object id) {
		return compList.add(id);
	}
	
	public void clearCompList() {
		compList.clear();
	}
	
	/**
	 * Keeps the caller's list itself, so later addCompList and clearCompList calls change that
	 * list.
	 */
	public void setCompList(List<Object> compList) {
		this.compList = compList;
	}

	public AbstractDataCopyProvider getProvider() {
		return provider;
	}

	public void setProvider(AbstractDataCopyProvider provider) {
		this.provider = provider;
	}

	public AbstractDataCopyConsumer getConsumer() {
		return consumer;
	}

	public void setConsumer(AbstractDataCopyConsumer consumer) {
		this.consumer = consumer;
	}

	public Map<String, List<String>> getJudgeFields() {
		return judgeFields;
	}

	public void setJudgeFields(Map<String, List<String>> judgeFields) {
		this.judgeFields = judgeFields;
	}

	public DataCopyParam getParam() {
		return param;
	}

	public void setParam(DataCopyParam param) {
		this.param = param;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * The only field initialised at construction, so getCompList is non-null until replaced.
	 */
	private List<Object> compList = new ArrayList<Object>();
	private String primaryKey;

	public Object getExecutionId() {
		return executionId;
	}

	public void setExecutionId(Object executionId) {
		this.executionId = executionId;
	}


	private Object executionId;

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}
	/**
	 * Defaults to 0 until setTotalCount is called.
	 */
	private int totalCount;
	private  DataCopyParam param;
	private Map<String, List<String>> judgeFields;
	private AbstractDataCopyConsumer consumer;
	private AbstractDataCopyProvider provider;
	private List<Map<String, Object>> filter;
	

	public void setRequires(Map<String, Object> requires) {
		this.requires = requires;
	}

	public void setOrderBy(List<Pair<String, String>> orderBy) {
		this.orderBy = orderBy;
	}

	public Map<String, Object> getRequires() {
		return requires;
	}

	public List<Pair<String, String>> getOrderBy() {
		return orderBy;
	}

}
