/*
 * Supplies the source records for one data copy run and keeps the run's read counters and resume
 * state up to date. The first read() calls prepare(), which builds a reader through createReader()
 * from one of these: pushed data, a saved stream state, a generated SQL query, an entity query, a
 * service call or a retrieval script. Each record is then turned from a DataRow into a plain map,
 * passed to the decorator and counted. When state support is on, a StatefulObjectReader records
 * committed rows, and its state is written to the execution row during long reads and in
 * dispose(), so restoreObjectReader() can rebuild the same query later. prepareQueryIdReader() is
 * a second entry point that builds a reader returning only primary keys, and reader creation,
 * reading and commit all synchronize on this instance.
 */
package kd.isc.iscb.platform.core.dc.e;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.e.ExecuteClassify;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.NullObjectReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class DataCopyInput {

    private static final String SORT_MODE = "sort_mode";
    private static final String SORT_FIELD = "sort_field";
    private static final String FULL_NAME = "full_name";
    private static final String NUMBER = "number";
    /**
     * Supplies the run's source settings and the counter that every read, decorate and restore
     * step updates.
     */
    private DataCopyProvider param;
    /**
     * Stays null until prepare() or prepareQueryIdReader() creates it, unless a reader is passed
     * to the constructor.
     */
    private ObjectReader<? extends Map<String, Object>> reader;
    /**
     * Holds -1 while the row count is unknown; each query path overwrites it when it learns the
     * size, and the value is copied to the counter afterwards.
     */
    private int totalCount;

    private IscRuntimeInfo info = IscRuntimeInfo.get();
    /**
     * Set only while a reader is built from a source system, so pushed data never updates the
     * runtime read statistics kept in read().
     */
    private volatile boolean needsRPC = false;

    /**
     * Counts calls to innerRead(), including calls made after the limit, and is compared against
     * getMaxCount().
     */
    private int count = 0;

    /**
     * Time of the last persisted stream state; innerRead() uses it to decide when the next save is
     * due.
     */
    private long lastStateTime = System.currentTimeMillis();

    public DataCopyInput(DataCopyProvider param) {
        this(param, null);
    }

    /**
     * Given a ready reader, totalCount takes that reader's count, so isNotReady() is false and
     * prepare() never replaces it.
     */
    public DataCopyInput(DataCopyProvider param, ObjectReader<? extends Map<String, Object>> reader) {
        this.param = param;
        this.reader = reader;
        this.totalCount = reader == null ? -1 : reader.getTotalCount();
        param.getCounter().setTotalCount(totalCount);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public ObjectReader<? extends Map<String, Object>> getReader() {
        return reader;
    }

    /**
     * Registers the "source_data_read" debugger line that read() stops at after each record is
     * decorated.
     */
    public static void registerLine2(DataCopyParam param) {
        DataCopyDebugger.registerLine(param, "source_data_read", ResManager.loadKDString("来源数据读取完成", "DataCopyInput_15", "isc-iscb-platform-core", new Object[0]));
    }

    /**
     * Returns null once the source is exhausted or the maximum count is reached. When the reader
     * came from a source system, every call adds one to the runtime read total, even when it
     * fails, and a failure also adds one to the failed count before the exception is rethrown.
     */
    public Map<String, Object> read() {
        prepare();
        try {
            Map<String, Object> data = innerRead();
            if (data != null) {
                data = dataRow2Map(data);
                decorate(data);
                DataCopyDebugger.trap(param, "source_data_read", data, null);
            }
            return data;

        } catch (Throwable e) {
            if (this.needsRPC) {
                info.incDataCopyReadFailedCount();
            }
            throw e;
        } finally {
            if (this.needsRPC) {
                info.incDataCopyReadTotalCount();
            }
        }
    }

    /**
     * DataRow values from JDBC readers are turned into maps so the decorator and later steps
     * always receive plain maps.
     */
    private Map<String, Object> dataRow2Map(Map<String, Object> data) {
        if (data instanceof DataRow) {
            data = ((DataRow) data).toMap();
        }
        return data;
    }


    /**
     * Time and estimated size are added to the counter in finally, so a decorator that throws is
     * still measured.
     */
    public void decorate(Map<String, Object> data) {
        SourceDataDecorator decorator = param.getSourceDataDecorator();
        if (decorator == null) {
            return;
        }
        long beforeReadTick = System.currentTimeMillis();
        try {
            decorator.decorate(data, param);
        } finally {
            this.param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
            this.param.getCounter().incReadBytes(DbUtil.getObjectSize(data));
        }
    }

    /**
     * The limit is checked before reading, so with a maximum count of 3, calls 1 to 3 read a
     * record and every later call returns null without touching the reader.
     */
    private synchronized Map<String, Object> innerRead() {
        if (++count > param.getMaxCount())
            return null;
        long beforeReadTick = System.currentTimeMillis();
        // Starts as an empty map so the size added in finally is defined even if reader.read()
        // throws.
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            data = reader.read();

            // Stream state is saved only when a read starts more than 15 minutes (900000 ms) after
            // the last save. A run that stalls between reads saves nothing until the next read.
            if (beforeReadTick - lastStateTime > 15 * 60 * 1000L) {
                saveDataStreamState();
                lastStateTime = beforeReadTick;
            }
            return data;
        } finally {
            this.param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
            this.param.getCounter().incReadBytes(DbUtil.getObjectSize(data));
        }
    }

    /**
     * Forwards the outcome of a written record to the stateful reader so it can track the
     * committed position; for other readers this does nothing.
     */
    public synchronized void commit(Map<String, Object> src, SaveDataType type) {
        if (reader instanceof StatefulObjectReader) {
            ((StatefulObjectReader) reader).commit(src, type);
        }
    }

    /**
     * Builds the reader only on the first call. The debugger trap fires before the query runs, and
     * the time taken to create the reader counts as read time.
     */
    public synchronized void prepare() {
        if (isNotReady()) {
            DataCopyDebugger.trap(param, "source_data_query", null, null);
            long beforeReadTick = System.currentTimeMillis();
            try {
                createReader();
            } finally {
                this.param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
            }
        }
    }

    /**
     * Registers the "source_data_query" debugger line that prepare() traps on; when a retrieval
     * script is configured, the line also gets a script debugger action for it.
     */
    public static void registerLine(DataCopyParam param) {
        if (param.getSrcDataRetrieveScript() == null) {
            DataCopyDebugger.registerLine(param, "source_data_query", getDebugText(param));
        } else {
            DataCopyDebugger.registerLine(param, "source_data_query", getDebugText(param), new InlineScriptDebuggerAction(param.getSrcDataRetrieveScript().getProgram()));
        }
    }

    public synchronized boolean isNotReady() {
        return reader == null && totalCount < 0;
    }

    /**
     * The order of checks matters: pushed data comes first, then a saved stream state, so a
     * resumed run reuses the stored query instead of rebuilding it from the current settings.
     * Tables and views share the JDBC path, and prepareQuerySQL() tells them apart.
     */
    private void createReader() {
        needsRPC = true;
        if (param.getPushedData() != null) {
            reader = pushedDataAsStream(param.getPushedData());
            needsRPC = false;
        } else if (param.getDataStreamState() != null) {
            reader = restoreObjectReader(param.getDataStreamState());
        } else if (param.sourceIsTable()) {
            reader = executeJdbcQuery();
        } else if (param.sourceIsView()) {
            reader = executeJdbcQuery();
        } else if (param.sourceIsEntity()) {
            reader = executeEntityQuery();
        } else if (param.sourceIsQuery()) {
            reader = executeApiQuery();
        } else if (param.sourceIsStruct()) {
            reader = executeScriptQuery();
        } else {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的对象类型：%s。", "DataCopyInput_10", "isc-iscb-platform-core", new Object[0]), D.s(param.getSourceSchema().get("type"))));
        }
        // The branch methods set totalCount as a side effect, so it is published to the counter
        // only after the reader exists.
        param.getCounter().setTotalCount(totalCount);
    }


    /**
     * Rebuilds the reader from the map written by compositeDataStreamState(). A stored "sql"
     * parameter selects the JDBC path; otherwise the stored entity query is used.
     */
    private ObjectReader<? extends Map<String, Object>> restoreObjectReader(Map<String, Object> dataStreamState) {
        Map<String, Object> params = (Map<String, Object>) dataStreamState.get("params");
        String sql = (String) params.get("sql");

        ObjectReader<? extends Map<String, Object>> reader;
        if (sql != null) {
            List<Integer> types = (List<Integer>) params.get("types");
            List<Object> values = (List<Object>) params.get("values");
            // The bind values come back from JSON state, so they are coerced to the recorded SQL
            // types before the query runs again.
            ExecuteClassify.ensureValuesType(values, ExecuteClassify.getDataTypes(types));
            reader = innerExecuteJdbcQuery(types, values, sql);
        } else {
            String entity = (String) params.get("entity");
            Map<String, Object> requires = (Map<String, Object>) params.get("requires");
            List<Map<String, Object>> filter = (List<Map<String, Object>>) params.get("filter");
            List<Map<String, String>> orderBy = (List<Map<String, String>>) params.get("orderBy");
            reader = innerExecuteEntityQuery(entity, requires, filter, orderBy);
        }
        String primaryKey = (String) dataStreamState.get("primaryKey");
        int targetIndex = D.i(dataStreamState.get("targetIndex"));
        String targetCRC = D.s(dataStreamState.get("targetCRC"));
        List<String> uncommitted = (List<String>) dataStreamState.get("uncommitted");
        Map<String, Object> committed = (Map<String, Object>) dataStreamState.get("committed");
        StatefulObjectReader<?> sr = new StatefulObjectReader<>(reader, params, primaryKey, targetIndex, targetCRC, uncommitted, committed);

        // Replays the earlier commit totals into the counter. For example, committed {INSERT: 5,
        // NOP: 2} adds 5 successes and 2 ignored rows.
        for (Map.Entry<String, Object> e : sr.getCommitted().entrySet()) {
            if (SaveDataType.NOP.name().equals(e.getKey())) {
                this.param.getCounter().incIgnoredCount(D.i(e.getValue()));
                continue;
            }
            param.getCounter().incSuccessCount(D.i(e.getValue()));
        }

        return sr;
    }

    /**
     * Returns null unless the reader is stateful. The keys written here are the ones
     * restoreObjectReader() reads back, so both must change together.
     */
    private Map<String, Object> compositeDataStreamState() {
        if (!(reader instanceof StatefulObjectReader))
            return null;
        StatefulObjectReader<?> reader = (StatefulObjectReader<?>) this.reader;
        Map<String, Object> state = new LinkedHashMap<>(8);
        state.put("$is_data_stream", true);
        state.put("time", new Date());
        state.put("primaryKey", reader.getPrimaryKey());
        state.put("targetIndex", reader.getIndex());
        state.put("targetCRC", reader.getCRC());
        state.put("committed", reader.getCommitted());
        state.put("params", reader.getParams());
        state.put("uncommitted", reader.getUncommitted());
        return state;
    }

    /**
     * Picks the debugger label in the same order as the source checks in createReader(), with
     * pushed data first.
     */
    private static String getDebugText(DataCopyParam param) {
        Object data = param.getPushedData();
        if (data != null) {
            return ResManager.loadKDString("推送的数据转输入流", "DataCopyInput_16", "isc-iscb-platform-core", new Object[0]);
        } else if (param.sourceIsTable()) {
            return ResManager.loadKDString("来源系统数据表/视图查询", "DataCopyInput_17", "isc-iscb-platform-core", new Object[0]);
        } else if (param.sourceIsView()) {
            return ResManager.loadKDString("来源系统SQL查询", "DataCopyInput_18", "isc-iscb-platform-core", new Object[0]);
        } else if (param.sourceIsEntity()) {
            return ResManager.loadKDString("来源系统实体查询", "DataCopyInput_19", "isc-iscb-platform-core", new Object[0]);
        } else if (param.sourceIsQuery()) {
            return ResManager.loadKDString("执行来源系统查询服务", "DataCopyInput_20", "isc-iscb-platform-core", new Object[0]);
        } else if (param.sourceIsStruct()) {
            return ResManager.loadKDString("执行来源数据查询脚本", "DataCopyInput_21", "isc-iscb-platform-core", new Object[0]);
        } else {
            return ResManager.loadKDString("来源数据准备", "DataCopyInput_22", "isc-iscb-platform-core", new Object[0]);
        }
    }

    /**
     * Source objects of the struct type need a retrieval script. The consumption record is written
     * in finally, so a failing script is still timed.
     */
    private ObjectReader<Map<String, Object>> executeScriptQuery() {
        if (param.getSrcDataRetrieveScript() != null) {
            Map<String, Object> ctx = this.initCtx();
            long start = System.currentTimeMillis();
            Object result;
            try {
                result = this.param.getSrcDataRetrieveScript().eval(ctx);
            } finally {
                String title = ConsumeUtil.innerGetTitle(this.param.getSchema(), "src_retrieve_script",
                        ResManager.loadKDString("【来源数据查询脚本】：", "DataCopyInput_1", "isc-iscb-platform-core", new Object[0]));
                IscConsumeInfo.recordOnce(start, this.param.getSchema(), title);
            }
            return wrapResult(result);

        } else {
            throw new IscBizException(
                    ResManager.loadKDString("结构类型的源对象必须配置源数据查询脚本。", "DataCopyInput_2", "isc-iscb-platform-core", new Object[0]));
        }
    }

    /**
     * A collection becomes a list reader sized by the collection, and an ObjectReader keeps its
     * own count. Null and any other result type are rejected.
     */
    private ObjectReader<Map<String, Object>> wrapResult(Object result) {
        if (result instanceof Collection) {
            Collection list = (Collection) result;
            this.totalCount = list.size();
            return createFilterReader(new ListAsReader(list), param);
        }
        if (result instanceof ObjectReader) {
            ObjectReader reader = (ObjectReader) result;
            this.totalCount = reader.getTotalCount();
            return createFilterReader(reader, param);
        }
        if (result == null)
            throw new IllegalArgumentException(ResManager.loadKDString("来源数据查询脚本结果是空值（null）。", "DataCopyInput_3", "isc-iscb-platform-core", new Object[0]));
        throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("数据获取脚本结果类型应该是list,当前返回类型为:%s", "DataCopyInput_11", "isc-iscb-platform-core", new Object[0]), result.getClass().getName()));
    }

    /**
     * Sets the variables the retrieval script can see: the filter parameters, the source
     * connection, a service invoker and helper functions.
     */
    private Map<String, Object> initCtx() {
        Map<String, Object> ctx = new LinkedHashMap<String, Object>();
        ctx.put("params", param.getFilterParams());
        ConnectionWrapper cn = this.param.getSourceConnection();
        ctx.put("$src", cn);
        ctx.put("$service", new ServiceInvoker(cn, null));
        ctx.put("bizQuery", new BizQueryFunction());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("invoke_api", new InvokeAPI());
        ctx.put("query_data_set", new QueryDataSet());
        return ctx;
    }

    /**
     * Calls the configured source service with the filter parameters and accepts the same result
     * shapes as wrapResult(), checking for a reader first.
     */
    private ObjectReader<Map<String, Object>> executeApiQuery() {
        ConnectionWrapper cn = this.param.getSourceConnection();
        DynamicObject meta = this.param.getSourceSchema();
        Map<String, Object> data = this.param.getFilterParams();
        Object result = ServiceUtil.callService(cn, meta, data, null);

        if (result instanceof ObjectReader) {
            ObjectReader reader = (ObjectReader) result;
            this.totalCount = reader.getTotalCount();
            return createFilterReader(reader, param);
        }
        if (result instanceof Collection) {
            Collection list = (Collection) result;
            this.totalCount = list.size();
            return createFilterReader(new ListAsReader(list), param);
        }
        if (result == null)
            throw new NullPointerException(String.format(ResManager.loadKDString("服务（%s）的结果为空。", "DataCopyInput_12", "isc-iscb-platform-core", new Object[0]), meta.get("number")));
        throw new IllegalArgumentException(result.getClass().getName());
    }

    /**
     * Wraps the reader in a filtering MarkedReader only when the prepared filter has entries;
     * otherwise the reader is returned as is.
     */
    public static ObjectReader createFilterReader(ObjectReader reader, DataCopyProvider param) {
        List<Map<String, Object>> filter_entries = param.prepareFilter();
        if (filter_entries.size() > 0) {
            reader = new MarkedReader(reader, new Filter(filter_entries));
        }
        return reader;
    }

    /**
     * A single pushed map is treated as a one-row list. When file copy is supported, attachment
     * lists are filled in before wrapping, and totalCount is the number of pushed rows.
     */
    private ObjectReader<Map<String, Object>> pushedDataAsStream(Object data) {
        if (data instanceof Map) {
            if (param.supportsFileCopy())
                appendAttach((Map<String, Object>) data);
            this.totalCount = 1;
            return createFilterReader(new ListAsReader(Collections.singletonList(data)), param);
        } else if (data instanceof Collection) {
            Collection<Map<String, Object>> list = (Collection<Map<String, Object>>) data;
            if (param.supportsFileCopy())
                appendAttach(list);
            this.totalCount = list.size();
            return createFilterReader(new ListAsReader(list), param);
        }
        throw new UnsupportedOperationException(
                String.format(ResManager.loadKDString("推送数据格式不符合要求。类型：%s", "DataCopyInput_13", "isc-iscb-platform-core", new Object[0]), data.getClass()));
    }

    private void appendAttach(Collection<Map<String, Object>> list) {
        for (Map<String, Object> data : list) {
            appendAttach(data);
        }
    }

    /**
     * Attachments are fetched only when "$file_list" is missing or an empty collection. A
     * non-empty list, or a value that is not a collection, is left untouched.
     */
    private void appendAttach(Map<String, Object> data) {
        Object fileList = data.get("$file_list");
        Map<String, Object> invokeParam = new HashMap<>();
        invokeParam.put("id", data.get("id"));
        invokeParam.put("entity", param.getSourceSchema().getString(FULL_NAME));
        if (fileList == null) {
            retrieveAttachList(data, invokeParam);
        }
        if (fileList instanceof Collection) {
            Collection<?> list = (Collection<?>) fileList;
            if (list.size() == 0) {
                retrieveAttachList(data, invokeParam);
            }
        }

    }

    /**
     * The record is changed only when the source returns at least one attachment, so an empty
     * result keeps the original "$file_list" value.
     */
    private void retrieveAttachList(Map<String, Object> data, Map<String, Object> invokeParam) {
        List<Map<String, Object>> mapList =
                param.getSourceConnection().getFactory().retrieveAttachList(param.getSourceConnection(), invokeParam);
        if (mapList != null && mapList.size() > 0) {
            data.put("$file_list", mapList);
        }
    }

    /**
     * The primary key and, when configured, the timestamp field are added to the requested fields,
     * so every returned record carries them.
     */
    private ObjectReader<? extends Map<String, Object>> executeEntityQuery() {
        String entity = param.getSourceSchema().getString(FULL_NAME);
        Map<String, Object> requires = param.getSourceRequires();
        String pk = param.getSourcePrimaryKey();
        if (pk != null && !requires.containsKey(pk))
            requires.put(pk, 1);
        if (param.hasConfigSourceTsField()) {
            requires.put(param.getSourceTsField(), 1);
        }
        List<Map<String, Object>> filter = param.prepareFilter();
        // Ignored filter items are dropped here, while the SQL path writes them as 1=1.
        filter = removeIgnoredItems(filter);
        List<Map<String, String>> orderBy = prepareOrderBy();
        ObjectReader<Map<String, Object>> reader = innerExecuteEntityQuery(entity, requires, filter, orderBy);
        // The query parameters are stored with the stateful reader so that restoreObjectReader()
        // can run the same entity query again.
        if (param.isDataCopyStateSupported()) {
            Map<String, Object> params = new HashMap<>(8);
            params.put("entity", entity);
            params.put("requires", requires);
            params.put("filter", filter);
            params.put("orderBy", orderBy);
            reader = new StatefulObjectReader<>(reader, params, param.getSourcePrimaryKey());
        }
        return reader;
    }

    private ObjectReader<Map<String, Object>> innerExecuteEntityQuery(String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        ObjectReader<Map<String, Object>> reader = ConnectionManager.query(param.getSourceConnection(), entity, requires, filter, orderBy);
        this.totalCount = reader.getTotalCount();
        return reader;
    }

    /**
     * Removes ignored items from the given list in place and returns that same list.
     */
    private List<Map<String, Object>> removeIgnoredItems(List<Map<String, Object>> filter) {
        for (Iterator<Map<String, Object>> it = filter.iterator(); it.hasNext(); ) {
            Map<String, Object> item = it.next();
            Object value = item.get("filter_value");
            if (Filter.isIgnoredFilterItem(value))
                it.remove();
        }
        return filter;
    }

    /**
     * Turns each configured sort pair into a map with sort_field and sort_mode keys for the entity
     * query.
     */
    private List<Map<String, String>> prepareOrderBy() {
        List<Map<String, String>> orderBy = new ArrayList<>(2);
        for (Pair<String, String> p : this.param.getOrderBy()) {
            Map<String, String> item = new HashMap<>();
            item.put(SORT_FIELD, p.getKey());
            item.put(SORT_MODE, p.getValue());
            orderBy.add(item);
        }
        return orderBy;
    }

    private ObjectReader<DataRow> executeJdbcQuery() {
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String sql = prepareQuerySQL(types, values);
        ObjectReader<DataRow> reader = innerExecuteJdbcQuery(types, values, sql);
        if (param.isDataCopyStateSupported()) {
            Map<String, Object> params = new HashMap<>();
            params.put("types", types);
            params.put("values", values);
            params.put("sql", sql);
            reader = new StatefulObjectReader<>(reader, params, param.getSourcePrimaryKey());
        }
        return reader;
    }

    /**
     * When the connection can count rows, the count runs first and is logged, and a zero count
     * returns an empty reader without running the query. Otherwise totalCount keeps its previous
     * value, which is -1 for a reader that has not been built.
     */
    private ObjectReader<DataRow> innerExecuteJdbcQuery(List<Integer> types, List<Object> values, String sql) {
        if (param.getSourceConnection().supportsExecuteCount()) {
            this.totalCount = executeCount(sql, types, values);
            outputLogger(values, sql);
            if (totalCount > 0)
                return this.param.getSourceConnection().executeQuery(sql, values, types);
            return (ObjectReader) new NullObjectReader();
        } else {
            return this.param.getSourceConnection().executeQuery(sql, values, types);
        }
    }

    private void outputLogger(List<Object> params, String sql) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        Pair<String, String> p = param.getTaskNumber();
        info.put(p.getKey(), p.getValue());
        info.put("total_count", this.totalCount);
        info.put("sql", sql);
        info.put("params", params);
        logger.info(
                "集成云数据获取，集成对象：" + param.getSourceSchema().getString(NUMBER),
                Json.toString(info));
    }

    /**
     * totalCount is an int, so a source with more than Integer.MAX_VALUE rows is rejected instead
     * of being truncated.
     */
    private int executeCount(String sql, List<Integer> types, List<Object> values) {
        long count = this.param.getSourceConnection().executeCount(sql, values, types);
        if (count > Integer.MAX_VALUE)
            throw new IscBizException(
                    String.format(ResManager.loadKDString("行数太多（%s），不支持数据复制。", "DataCopyInput_14", "isc-iscb-platform-core", new Object[0]), count));
        return (int) count;
    }

    /**
     * A view's SQL is wrapped as a derived table aliased ISC_SOURCE_VIEW. createFilter() appends
     * to types and values in placeholder order, so these lists line up with the "?" marks in the
     * returned SQL.
     */
    private String prepareQuerySQL(List<Integer> types, List<Object> values) {
        Schema schema;
        String tableName;
        if (this.param.sourceIsTable()) {
            schema = this.param.getSourceTable();
            tableName = this.param.getSourceTable().getQuotedName();
        } else {
            schema = ViewUtil.getSchema(this.param.getSourceSchema(), this.param.getSourceConnection());
            tableName = "(" + ViewUtil.getSQL(this.param.getSourceSchema()) + ") ISC_SOURCE_VIEW ";
        }
        String select = createSelect(schema);
        String filter = createFilter(schema, types, values);
        String order_by = createOrderBy(schema);
        String sql = getSqlStr(select, filter, order_by, tableName);
        return sql;
    }

    /**
     * Required fields whose value is a map are nested entries and are skipped. The primary key and
     * timestamp columns are added after them, and duplicate bindings are removed, so fields bound
     * to fname and fid with primary key fid give "fname, fid".
     */
    private String createSelect(Schema tableSchema) {
        StringBuilder select = new StringBuilder();
        Set<String> fieldSet = new HashSet<String>();

        for (Map.Entry<String, Object> e : this.param.getSourceRequires().entrySet()) {
            if (e.getValue() instanceof Map)
                continue;
            String src = e.getKey();
            appendColumnFormMasterTable(tableSchema, select, fieldSet, src);
        }
        String primaryKeyName = tableSchema.getPrimaryKeyName();
        if (primaryKeyName != null) {
            appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
        }

        if (this.param.hasConfigSourceTsField()) {
            appendColumnFormMasterTable(tableSchema, select, fieldSet, this.param.getSourceTsField());
        }
        return select.toString();
    }

    private void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet,
                                             String src) {
        Column field = tableSchema.getField(src);
        String binding = field.getBinding();
        if (!fieldSet.contains(binding)) {
            // The separator is added only once the set holds a column, so the first column has no
            // leading comma.
            if (fieldSet.size() > 0)
                select.append(", ");
            select.append(binding);
        }
        fieldSet.add(binding);
    }

    /**
     * Produces text such as "fnumber ASC, fid DESC", taking the binding of each sort field and the
     * mode as configured.
     */
    private String createOrderBy(Schema table) {
        StringBuilder sort = new StringBuilder();
        for (Pair<String, String> item : this.param.getOrderBy()) {
            if (sort.length() > 0)
                sort.append(", ");
            Column field = table.getField(item.getKey());
            sort.append(field.getBinding());
            sort.append(' ');
            sort.append(item.getValue());
        }
        return sort.toString();
    }

    /**
     * The where and order by clauses are left out when their text is empty; for example, select
     * "fid", no filter and sort "fid ASC" on table t gives "select fid from t order by fid ASC".
     */
    private String getSqlStr(String select, String filter, String sort, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(select);
        sb.append(" from ");
        sb.append(tableName);

        if (filter.length() > 0) {
            sb.append(" where ");
            sb.append(filter);
        }
        if (sort.length() > 0) {
            sb.append(" order by ");
            sb.append(sort);
        }
        return sb.toString();
    }

    /**
     * Each item is written as its left bracket, its condition and its right bracket. The link
     * stored on an item joins it to the next item, so the last item's link is never used, and any
     * link other than "OR" becomes AND.
     */
    private String createFilter(Schema src_table, List<Integer> types, List<Object> values) {
        List<Map<String, Object>> filter_collection = this.param.prepareFilter();
        StringBuilder filter = new StringBuilder();

        for (int i = 0; i < filter_collection.size(); i++) {
            Map<String, Object> obj = filter_collection.get(i);
            filter.append(trim(obj.get("filter_left_bracket"))); // 左括号
            Object value = obj.get("filter_value");
            // An ignored value still writes a condition, 1=1, so the brackets around it stay
            // balanced.
            if (Filter.isIgnoredFilterItem(value)) {
                filter.append(" 1=1 ");
            } else {
                Column field = getFilterField(src_table, obj);
                filter.append(field.getBinding());
                if (value instanceof List) {
                    DataRetrieverApplication.handleListTypeParam(filter, values, field, ((List<?>) value), types,
                            D.s(obj.get("filter_compare")));
                } else {
                    // A string starting with "[" is read as a JSON array and handled like a list
                    // value. Any other value goes to the single-value handler.
                    if (isArray(value)) {
                        List<?> list = JSON.parseObject(value.toString(), List.class);
                        DataRetrieverApplication.handleListTypeParam(filter, values, field, list, types, D.s(obj.get("filter_compare")));
                    } else {
                        this.handleBaseTypeParam(filter, values, obj, field, value, types);
                    }
                }


            }
            filter.append(trim(obj.get("filter_right_bracket"))); // 右括号
            if (i < filter_collection.size() - 1) {
                filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
            }
        }
        return filter.toString().trim();
    }

    /**
     * Turns null into an empty string so that a missing bracket adds nothing to the filter.
     */
    private String trim(Object value) {
        String s = D.s(value);
        if (s == null)
            return "";
        return s;
    }

    private void handleBaseTypeParam(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field,
                                     Object value, List<Integer> types) {
        // types：数据库存储的类型，值：java.sql.Types中的常量。
        // value：用户输入的值，包含字符串类型的数字等。
        CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);
    }

    /**
     * Only strings whose first character is "[" count, so a leading space makes the value a plain
     * string.
     */
    private boolean isArray(Object value) {
        return value instanceof String && value.toString().startsWith("[");
    }

    private Column getFilterField(Schema table, Map<?, ?> filter_item) {
        String filter_field = (String) filter_item.get("filter_column");
        Column field = table.getField(filter_field);
        return field;
    }

    /**
     * Closes the reader first and then persists the final stream state, which is taken from the
     * reader object in memory.
     */
    public void dispose() {
        DbUtil.close(this.reader);
        saveDataStreamState();
    }

    /**
     * Writes nothing unless the reader is stateful. Otherwise the state is stored as JSON in
     * fsource_data_tag of the execution row whose fid is the execution id, using a connection
     * obtained just for this update and closed in finally.
     */
    private void saveDataStreamState() {
        Map<String, Object> state = compositeDataStreamState();
        if (state != null) {
            String stateJson = Json.toString(state, true);
            long executionId = D.l(this.param.getExecutionId());
            List<Object> values = D.asList(stateJson, executionId);
            List<Integer> types = D.asList(Types.VARCHAR, Types.BIGINT);
            String sql = "UPDATE t_isc_data_copy_execution SET fsource_data_tag = ? WHERE fid=?";
            Connection cn = TX.__getAloneConnection("ISCB", false, "t_isc_data_copy_execution");
            try {
                DbUtil.executeUpdate(cn, sql, values, types);
            } finally {
                DbUtil.close(cn, true);
            }
        }
    }

    /**
     * Writes to the log category of DataCopyTask, not of this class.
     */
    private static Log logger = LogFactory.getLog(DataCopyTask.class);


    public void initEntityQueryIdReader() {
        prepareQueryIdReader();
    }


    /**
     * Works like prepare() but builds a reader that returns only primary keys, with no debugger
     * trap and no change to the read statistics flag.
     */
    public synchronized void prepareQueryIdReader() {
        if (isNotReady()) {
            long beforeReadTick = System.currentTimeMillis();
            try {
                createQueryIdReader();
            } finally {
                this.param.getCounter().incReadTime(System.currentTimeMillis() - beforeReadTick);
            }
        }
    }

    /**
     * Only tables, views and entities can produce a key reader; any other type throws with the
     * type name.
     */
    private void createQueryIdReader() {
        if (this.param.sourceIsTable()) {
            reader = executeJdbcQueryId();
        } else if (this.param.sourceIsView()) {
            reader = executeJdbcQueryId();
        } else if (this.param.sourceIsEntity()) {
            reader = executeEntityQueryId();
        } else {
            throw new UnsupportedOperationException(D.s(param.getSourceSchema().get("type")));
        }
        param.getCounter().setTotalCount(totalCount);
    }

    /**
     * Unlike innerExecuteJdbcQuery(), this always runs the count query, whether or not the
     * connection reports count support.
     */
    private ObjectReader<DataRow> executeJdbcQueryId() {
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String sql = prepareQueryIdSQL(types, values);
        this.totalCount = executeCount(sql, types, values);
        outputLogger(values, sql);
        if (totalCount > 0)
            return this.param.getSourceConnection().executeQuery(sql, values, types);
        return (ObjectReader) new NullObjectReader();
    }

    /**
     * Selects only the primary key binding, using the same filter as the full query and an
     * ascending order on the key, for example "select fid from t where ... order by fid ASC".
     */
    private String prepareQueryIdSQL(List<Integer> types, List<Object> values) {
        Schema table;
        String tableName;
        if (this.param.sourceIsTable()) {
            table = this.param.getSourceTable();
            tableName = this.param.getSourceTableName();
        } else {
            table = ViewUtil.getSchema(this.param.getSourceSchema(), this.param.getSourceConnection());
            tableName = "(" + ViewUtil.getSQL(this.param.getSourceSchema()) + ") ISC_SOURCE_VIEW ";
        }
        String fieldName = table.getField(this.param.getSourcePrimaryKey()).getBinding();
        String filter = createFilter(table, types, values);
        String order_by = createOrderById(fieldName);
        String sql = getSqlStr(fieldName, filter, order_by, tableName);
        return sql;
    }

    private String createOrderById(String fieldName) {
        StringBuilder sort = new StringBuilder();
        sort.append(fieldName);
        sort.append(' ');
        sort.append("ASC");
        return sort.toString();

    }

    /**
     * Requests only the primary key, sorted ascending, and returns a plain reader that is never
     * wrapped in a stateful one.
     */
    private ObjectReader<? extends Map<String, Object>> executeEntityQueryId() {
        String entity = param.getSourceSchema().getString(FULL_NAME);
        Map<String, Object> requires = new HashMap<>();
        requires.put(this.param.getSourcePrimaryKey(), 1);
        List<Map<String, Object>> filt = param.prepareFilter();
        List<Map<String, Object>> filter = removeIgnoredItems(filt);
        List<Map<String, String>> orderBy = prepareOrderByIdASC();
        ObjectReader<Map<String, Object>> reader = ConnectionManager.query(param.getSourceConnection(), entity, requires, filter, orderBy);
        this.totalCount = reader.getTotalCount();
        return reader;
    }

    private List<Map<String, String>> prepareOrderByIdASC() {
        List<Map<String, String>> orderBy = new ArrayList<>();
        Map<String, String> item = new HashMap<>();
        item.put(SORT_FIELD, this.param.getSourcePrimaryKey());
        item.put(SORT_MODE, "ASC");
        orderBy.add(item);
        return orderBy;
    }
}
