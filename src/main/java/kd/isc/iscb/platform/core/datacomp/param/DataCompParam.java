/*
 * Holds the settings of one comparison execution. The constructor wraps the schema in a
 * DataCopyParam flagged with datacomp=1, then reads the isc_data_comp record for the digest
 * template, field lists and batch size. prepareFilter turns the comparison's data_scope rows into
 * condition maps. Each value comes from a fixed value or an execution parameter and is evaluated
 * as an expression. Timestamp settings and compensation settings load lazily on a getter's first
 * call, and each load fetches the isc_data_comp record again. The Counter is the object
 * DataCompThread reads for progress.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.data.ValueRange;

public class DataCompParam {

	private static final String FILTER_VALUE_VAR = "filter_value_var";
	private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_COLUMN = "filter_column";
	private DataCopyParam dataCopyParam;
	private DynamicObject execution;
	/**
	 * Created with the parameter object; the runner updates it and the job thread reads it for
	 * progress and summary.
	 */
	private Counter counter = new Counter();
	private boolean useDataCopyTrigger;
	private List<String> sourceField;
	private List<String> targetField;
	private Format digestTemplate;
	private int batchSize;
	private int realBatchSize;
	private Pair<String, String> tarTsField;
	private Pair<String, String> srcTsField;
	private String tsExpr;
	private DynamicObject compensateSchema;
	private boolean flag;
	private List<String> srcList;
	private List<String> tarList;
	
	private DataCompParam(DynamicObject schema) {
		// The single datacomp=1 entry is the extra parameter handed to DataCopyParam alongside the
		// schema.
		Map<String, Object> map = new HashMap<>(1);
    	map.put("datacomp", "1");
		this.dataCopyParam = new DataCopyParam(schema, map);
	}

	public DataCompParam(DynamicObject execution, DynamicObject schema) {
		this(schema);
		this.execution = execution;
		// True only when the schema's entity type is isc_data_copy_trigger.
		this.useDataCopyTrigger = "isc_data_copy_trigger".equals(schema.getDataEntityType().getName());
		DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
		digestTemplate = Format.parse(D.s(comp.get("digest")), new HashMap<>());
		String srcField = comp.getString("src_field");
		String tarField = comp.getString("tar_field");
		String[] split;
		// An empty spec yields an empty list. Otherwise the spec is split on commas with no
		// trimming, so "a, b" gives "a" and " b".
		if(StringUtil.isEmpty(srcField)) {
			this.sourceField = new ArrayList<>();
		}else {
			 split = srcField.split(",");
			this.sourceField = new ArrayList<>(java.util.Arrays.asList(split));
		}
		
		if(StringUtil.isEmpty(tarField)) {
			this.targetField = new ArrayList<>();
		}else {
			 split = tarField.split(",");
			this.targetField = new ArrayList<>(java.util.Arrays.asList(split));
		}
		this.batchSize = comp.getInt("batch_size");
	}
	
	public boolean useDataCopyTrigger() {
		return useDataCopyTrigger;
	}
	
	/**
	 * Read-only views; the backing lists stay owned by this object.
	 */
	public List<String> getSourceField() { 
		return Collections.unmodifiableList(this.sourceField);
	}
	
	public List<String> getTargetField() { 
		return Collections.unmodifiableList(this.targetField);
	}

	public Format getDigestTemplate() {
		return digestTemplate;
	}
	
	public int getBatchSize() {
		return this.batchSize;
	}
	
	/**
	 * Returns the size it stored, so callers can assign and use it in one expression.
	 */
	public int setRealBatchSize(int size) {
		this.realBatchSize = size;
		return size;
	}
	
	public int getRealBatchSize() {
		return this.realBatchSize;
	}
	
	public Counter getCounter() {
		return counter;
	}
	
	public DataCopyParam getDataCopyParam() {
		return dataCopyParam;
	}
	
    private Map<String, Object> getFilterParams() {
        // Maps param_name to param_value; when two rows share a name, the later row wins.
        DynamicObjectCollection filterEntry = execution.getDynamicObjectCollection("params_entryentity");
        Map<String, Object> params = new HashMap<>(filterEntry.size());
        for (DynamicObject object : filterEntry) {
            params.put(object.getString("param_name"), object.get("param_value"));
        }
        return params;
    }

    /**
     * Reloads the comparison record on every call. An empty result is returned as the immutable
     * Collections.emptyList.
     */
    public List<Map<String, Object>> prepareFilter() {
        Map<String, Object> params = getFilterParams();
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
        DynamicObjectCollection filter_entries = (DynamicObjectCollection)comp.get("data_scope");
        List<Map<String, Object>> filter = prepareFilter(params, filter_entries);
        return filter.isEmpty() ? Collections.emptyList() : filter;
    }

	/**
	 * Entries keep their order. Each produces one condition map, or two when its value evaluates
	 * to a ValueRange.
	 */
	private List<Map<String, Object>> prepareFilter(Map<String, Object> params,
			DynamicObjectCollection filter_entries) {
		List<Map<String, Object>> filter = new ArrayList<>();
	    for (DynamicObject obj : filter_entries) {
	        Object filter_column = obj.get(FILTER_COLUMN);
	        Object compare = obj.get(FILTER_COMPARE);
			Object value = parseFilterValue(params, obj);
			// Runs before range handling. A missing value aborts the whole filter with
			// IscBizException unless the comparison is IS_NULL or IS_NOT_NULL.
			checkFilterValue(filter_column, compare, value);

	        if (value instanceof ValueRange<?>) {
	        	handleValueRange(filter, obj, filter_column, (ValueRange<?>) value);
	        } else {
	            Map<String, Object> item = new HashMap<>();
	            item.put(FILTER_LEFT_BRACKET, obj.get(FILTER_LEFT_BRACKET));
				item.put(FILTER_COLUMN, filter_column);
				item.put(FILTER_COMPARE, compare);
				item.put(FILTER_VALUE, value);
	            item.put(FILTER_RIGHT_BRACKET, obj.get(FILTER_RIGHT_BRACKET));
				item.put(FILTER_LINK, obj.get(FILTER_LINK));
	            filter.add(item);
	        }
	    }
		return filter;
	}
	
    private Object parseFilterValue(Map<String, Object> params, DynamicObject obj) {
        // The fixed value takes precedence over the variable; whichever is chosen then passes
        // through ExprEvaluator with this object's DataCopyParam.
        Object value = obj.get(FILTER_VALUE_FIXED);
        value = getFilterValue(params, obj, value);
        value = ExprEvaluator.calc(value, this.dataCopyParam, null, null);
        return value;
	}

	private Object getFilterValue(Map<String, Object> params, DynamicObject obj, Object value) {
		// A fixed value with a non-null string form is used as is. Otherwise the value is looked
		// up by the variable name, and an unknown name yields null.
		if (D.s(value) != null) {
			return value;
		}
		String filter_value_var = obj.getString(FILTER_VALUE_VAR);
		return params.get(filter_value_var);
	}
	
    private void checkFilterValue(Object filter_column, Object compare, Object value) {
		if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
			throw new IscBizException(String.format(ResManager.loadKDString("条件字段(%s)没有设置比较值。", "DataCompParam_2", "isc-iscb-platform-core"),filter_column));
		}
	}

	/**
	 * A range becomes two conditions, column >= lower AND column <= upper, wrapped in an extra
	 * bracket pair. The first map carries only the left bracket and the second carries the right
	 * bracket and the entry's link. Left "(", right ")" and link "OR" give "((" col >= L AND col
	 * <= U "))" OR.
	 */
	private void handleValueRange(List<Map<String, Object>> filter, DynamicObject obj, Object filter_column,
			ValueRange<?> value) {
		Map<String, Object> item = new HashMap<>();
	    String leftBracket = D.s(obj.get(FILTER_LEFT_BRACKET));
	    String rightBracket = D.s(obj.get(FILTER_RIGHT_BRACKET));
	    item.put(FILTER_LEFT_BRACKET, leftBracket == null ? "(" : "("+leftBracket);
	    item.put(FILTER_COLUMN, filter_column);
	    item.put(FILTER_COMPARE, ">=");
	    item.put(FILTER_VALUE, value.getLBound());
	    item.put(FILTER_LINK, "AND");
	    filter.add(item);
	    
	    item = new HashMap<>();
	    item.put(FILTER_COLUMN, filter_column);
	    item.put(FILTER_COMPARE, "<=");
	    item.put(FILTER_VALUE, value.getUBound());
	    item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : rightBracket+")");
		item.put(FILTER_LINK, obj.get(FILTER_LINK));
	    filter.add(item);
	}


	public String getExecutionId() {
		return this.execution.getString("id");
	}

	public String getStrategy() {
		return this.execution.getString("strategy");
	}

	/**
	 * An empty source or target spec leaves its pair null, so the matching getter reloads the
	 * record on every call.
	 */
	private void getCompExpr() {
		DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
		tsExpr = comp.getString("ts_expr");
		String src_ts_field = comp.getString("src_ts_field");
		String tar_ts_field = comp.getString("tar_ts_field");
		if(!StringUtil.isEmpty(src_ts_field)) {
			srcTsField = getCompField(src_ts_field);
		}
		if(!StringUtil.isEmpty(tar_ts_field)) {
			tarTsField = getCompField(tar_ts_field);
		}
	}
	
	/**
	 * Fills compensateSchema from the trigger field and flag from auto_compensate in one load.
	 */
	private void initSynParam() {
		DynamicObject comp = BusinessDataServiceHelper.loadSingle(execution.getLong("data_comp_id"), "isc_data_comp");
		compensateSchema = (DynamicObject) comp.getDynamicObject("trigger");
		flag = comp.getBoolean("auto_compensate");
	}

	/**
	 * The value must contain '(' and ')'. "fts(datetime)" gives ("fts", "datetime"): the type
	 * drops both '(' and ')'.
	 */
	private Pair<String,String> getCompField(String tsFieldSpec) {
		// A spec without '(' gives an index of -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int open = tsFieldSpec.indexOf('(');
		String field = tsFieldSpec.substring(0,open);
		String type = tsFieldSpec.substring(open + 1,tsFieldSpec.indexOf(')'));
		return new Pair<>(field,type);
	}

	public DynamicObject getCompensateSchema() {
		if(this.compensateSchema == null) {
			initSynParam();
		}
		return this.compensateSchema;
	}
	
	public boolean isFlag() {
		// Laziness is keyed on compensateSchema, so when no trigger is set every call reloads the
		// record.
		if(this.compensateSchema == null) {
			initSynParam();
		}
		return flag;
	}
	
	public Pair<String, String> getSrcTsField() {
		if(this.srcTsField == null) {
			getCompExpr();
		}
		return srcTsField;
	}

	public Pair<String, String> getTarTsField() {
		if(this.tarTsField == null) {
			getCompExpr();
		}
		return tarTsField;
	}

	public String getTsExpress() {
		if(this.tsExpr == null) {
			getCompExpr();
		}
		return tsExpr;
	}
	
	public List<String> getSourceJudgeFields() {
		return this.getDataCopyParam().getSourceJudgeFields();
	}

	public List<String> getJudgeFields() {
		return this.getDataCopyParam().getJudgeFields();
	}

	public List<String> getSrcFieldsForUpdate() {
		// Copies the judge fields once into a mutable list and returns that same list, so
		// additions by callers persist across calls.
		if(srcList == null) {
			srcList = new ArrayList<>();
			srcList.addAll(getSourceJudgeFields());
		}
		return srcList;
	}

	public List<String> getTarFieldsForUpdate() {
		if(tarList == null) {
			tarList = new ArrayList<>();
			tarList.addAll(getJudgeFields());
		}
		return tarList;
	}
}
