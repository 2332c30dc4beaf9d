/*
 * Connects the integration platform to a multidimensional (OLAP) database. It lists cubes as
 * entities, describes a cube and its dimensions as entity metadata, runs filtered select queries,
 * and writes cube rows or dimension members. Names of the form "cube.dimension" are split on the
 * dot throughout: the cube part picks the catalog, and the dimension part switches to member-level
 * handling. Queries, writes and dimension lookups borrow a connection through a proxy from a pool
 * held in a static map. That map is keyed by URL, user, password, provider and cube, and each
 * proxy is released in a finally block. The connection test, caption lookup and measure lookup
 * open a direct connection and close it themselves.
 */
package kd.isc.iscb.platform.core.connector.olap;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.Script;

/**
 * 连接器：多维数据库
 */
public class OlapConnectionWrapper extends ConnectionWrapper implements OlapConstant {

    public OlapConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    /**
     * 维度国际化
     */
    private static final Map<String, String> DIMENSION_TITLE = new HashMap<>(24);

    static {
        // Gives built-in dimension names and the "FMONEY" measure a localized label; parseLabel
        // falls back to the raw name for anything not listed here.
        DIMENSION_TITLE.put("Entity", ResManager.loadKDString("组织", "OlapConnectionWrapper_0", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("Account", ResManager.loadKDString("科目", "OlapConnectionWrapper_1", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("Year", ResManager.loadKDString("年份", "OlapConnectionWrapper_2", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("Period", ResManager.loadKDString("期间", "OlapConnectionWrapper_3", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("Scenario", ResManager.loadKDString("情景", "OlapConnectionWrapper_4", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("Process", ResManager.loadKDString("过程", "OlapConnectionWrapper_5", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("Currency", ResManager.loadKDString("币别", "OlapConnectionWrapper_6", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("AuditTrail", ResManager.loadKDString("审计线索", "OlapConnectionWrapper_7", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("ChangeType", ResManager.loadKDString("变动类型", "OlapConnectionWrapper_8", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("InternalCompany", ResManager.loadKDString("往来组织", "OlapConnectionWrapper_9", "isc-iscb-platform-core", new Object[0]));
        DIMENSION_TITLE.put("FMONEY", ResManager.loadKDString("度量值", "OlapConnectionWrapper_10", "isc-iscb-platform-core", new Object[0]));
    }

    /**
     * Shared by every wrapper instance and keyed by getCacheKey; getConnectionPool reads and fills
     * it under the class lock, and in this class entries are removed only by
     * clearConnectionProviders.
     */
    private static Map<String, OlapConnectionPool> CONNECTION_PROVIDERS = new HashMap<>(16);

    /**
     * Nothing to release here, because every public operation closes its own connection or proxy
     * before returning.
     */
    @Override
    public void close() {

    }

    /**
     * Opens a direct connection with no catalog and asks for the root metadata names without
     * children; any error from opening or from the function call reaches the caller, and the
     * connection is closed either way.
     */
    public void test(DynamicObject cfg) {
        OlapConnection cn = openConnection(cfg, null);
        try {
            executeGetMetaDataFunction(cn, "", "false");
        } finally {
            if (cn != null) {
                cn.close();
            }
        }
    }

    /**
     * Asks the root path for its children, which are the cube names; the inner finally closes the
     * borrowed OlapConnection and the outer one releases the proxy.
     */
    public Map<String, MetaType> getMetaList(DynamicObject cfg) {
        OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, null);
        try {
            OlapConnection cn = connectionProxy.getOlapConnection();
            try {
                PropertyBag metaData = executeGetMetaDataFunction(cn, "", "true");
                return parseMetaList(metaData);
            } finally {
                if (cn != null) {
                    cn.close();
                }
            }
        } finally {
            connectionProxy.close();
        }
    }

    /**
     * Children arrive as one newline-separated string, e.g. "Sales\nBudget" gives {Sales: ENTITY,
     * Budget: ENTITY}; a null value yields an empty map instead of failing.
     */
    private Map<String, MetaType> parseMetaList(PropertyBag metaData) {
        String children = D.s(metaData.get("children"));

        Map<String, MetaType> response = new HashMap<>(24);

        if (children == null) {
            return response;
        }

        String[] cubeNames = children.split("\n");
        for (String cubeName : cubeNames) {
            response.put(cubeName, MetaType.ENTITY);
        }

        return response;
    }

    /**
     * An empty path addresses the root (the cubes), while a cube name as path addresses that
     * cube's dimensions; the children flag is passed as the text "true" or "false".
     */
    private PropertyBag executeGetMetaDataFunction(OlapConnection cn, String path, String children) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);
        propertyBag.set("children", children);
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = new OlapCommand(cn, functionCommandInfo);
        return cmd.executeFunction();
    }

    public List<Map<String, Object>> getEntityInfo(DynamicObject cfg, String cubeName) {
        // split takes a regex, so the dot is escaped; only exactly two parts count as
        // "cube.dimension", so "a.b.c" stays whole and is treated as a cube name.
        String[] split = cubeName.split("\\.");
        String dimensionName = null;
        if (split.length == 2) {
            cubeName = split[0];
            dimensionName = split[1];
        }
        // Dimension names and the caption are fetched in both branches, because the caption is
        // also the prefix of each dimension entity's title.
        String[] dimensionNames = getDimensionNames(cfg, cubeName);

        // Get the caption.
        String caption = getCaption(cfg, cubeName);

        // Room for one cube entity plus one entity per dimension.
        List<Map<String, Object>> entities = new ArrayList<>(dimensionNames.length + 1);

        // "Sales" yields the cube entity followed by one entity per dimension except FMONEY;
        // "Sales.Account" yields only the Account dimension entity and needs no measure lookup.
        if (dimensionName == null) {
            // cube
            OlapConnection cn = openConnection(cfg, cubeName);
            try {
                Map<String, Object> cubeMeasuresMap = getCubeMeasuresMap(cn);
                buildEntity(entities, dimensionNames, cubeName, caption, cubeMeasuresMap);
                buildEntry(entities, dimensionNames, cubeName, caption);
            } finally {
                if (cn != null) {
                    cn.close();
                }
            }
        } else {
            // dimension
            buildEntry(entities, new String[] {dimensionName}, cubeName, caption);
        }

        return entities;
    }

    /**
     * Each dimension becomes its own entity: full_name "cube.dim", title "caption.dim", and name
     * mur32("cube.dim"). That name equals the data_schema that getDataSchema gives the same
     * dimension field on the cube entity, which links the field to this entity. Its single
     * property gets a null cube and an empty measure map, so it is typed "string" with a null
     * data_schema.
     */
    private void buildEntry(List<Map<String, Object>> entities, String[] dimensionNames, String cubeName, String caption) {
        for (String dimensionName: dimensionNames) {
            if (dimensionName.equals("FMONEY")) {
                continue;
            }

            Map<String, Object> entityInfo = new HashMap<>(12);
            String fullName = cubeName + "." + dimensionName;
            String title = caption + "." + dimensionName;
            String dataSchema = Hash.mur32(fullName);
            setBaseInfo(entityInfo, fullName, title, dataSchema);
            setProp(entityInfo, new String[] {dimensionName}, null, new HashMap<>(1));
            entities.add(entityInfo);
        }
    }

    /**
     * The cube entity keeps the cube name as its name (dataSchema is null) and carries every
     * dimension, measures included, as a property typed from the measure map.
     */
    private void buildEntity(List<Map<String, Object>> entities, String[] dimensionNames, String cubeName, String caption, Map<String, Object> cubeMeasuresMap) {
        Map<String, Object> entityInfo = new HashMap<>(12);
        setBaseInfo(entityInfo, cubeName, caption, null);
        setProp(entityInfo, dimensionNames, cubeName, cubeMeasuresMap);
        entities.add(entityInfo);
    }

    /**
     * Calls the "getProperties" function on a connection opened for that catalog; when no caption
     * comes back, the cube name is used as the title.
     */
    private String getCaption(DynamicObject cfg, String cubeName) {
        OlapConnection cn = openConnection(cfg, cubeName);
        try {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeName);
            FunctionCommandInfo functionCommand = new FunctionCommandInfo("getProperties", propertyBag);
            OlapCommand olapCommand = new OlapCommand(cn, functionCommand);
            PropertyBag result = olapCommand.executeFunction();
            String caption = D.s(result.get("caption"));
            caption = caption == null ? cubeName : caption;
            return caption;
        } finally {
            if (cn != null) {
                cn.close();
            }
        }
    }

    /**
     * 根据维度名设置字段信息
     * 
     * @param entityInfo
     * @param dimensionNames
     */
    private void setProp(Map<String, Object> entityInfo, String[] dimensionNames, String cubeName, Map<String, Object> cubeMeasuresMap) {
        // Each property's index is its position in dimensionNames, so field order follows the
        // order of the server's children list.
        int length = dimensionNames.length;
        List<Object> props = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            Map<String, Object> fieldInfo = getFieldInfo(dimensionNames[i], i, cubeName, cubeMeasuresMap);
            props.add(fieldInfo);
        }

        entityInfo.put("properties", props);
    }

    /**
     * 获取字段基本信息
     * 
     * @param dimensionName
     * @param index
     * @return
     */
    private Map<String, Object> getFieldInfo(String dimensionName, int index, String cubeName, Map<String, Object> cubeMeasuresMap) {
        // Dimension fields are never primary keys and are always nullable; only the label, type
        // and data schema vary per field.
        Map<String, Object> fieldInfo = new HashMap<>(12);
        fieldInfo.put("name", dimensionName);
        fieldInfo.put("label", parseLabel(dimensionName));
        fieldInfo.put("data_type", parseDataType(dimensionName, cubeMeasuresMap));
        fieldInfo.put("data_schema", getDataSchema(cubeName, dimensionName, cubeMeasuresMap));
        fieldInfo.put("is_primary_key", Boolean.FALSE);
        fieldInfo.put("is_nullable", Boolean.TRUE);
        fieldInfo.put("index", index);
        fieldInfo.put("remark", null);
        return fieldInfo;
    }

    /**
     * A null cube means the field belongs to a dimension entity and gets no schema. A measure
     * field also gets none, since it holds values rather than members. Any other field of the cube
     * gets mur32("cube.dim"), e.g. "Sales.Account", which matches the dimension entity's name.
     */
    private String getDataSchema(String cubeName, String dimensionName, Map<String, Object> cubeMeasuresMap) {
        if (cubeName == null) {
            return null;
        }

        // With no measure information at all, every field, FMONEY included, is treated as a
        // dimension and receives a hash.
        if (cubeMeasuresMap == null || cubeMeasuresMap.isEmpty()) {
            return Hash.mur32(cubeName + "." + dimensionName);
        }

        Object obj = cubeMeasuresMap.get(dimensionName);
        if (obj != null) {
            return null;
        }

        return Hash.mur32(cubeName + "." + dimensionName);
    }

    /**
     * Only measures carry a real type; any field not found in the measure map is typed "string".
     */
    private String parseDataType(String dimensionName, Map<String, Object> cubeMeasuresMap) {
        String dataType = "string";
        if (cubeMeasuresMap == null || cubeMeasuresMap.isEmpty()) {
            return dataType;
        }

        Object obj = cubeMeasuresMap.get(dimensionName);
        if (obj == null) {
            return dataType;
        }
        // Values in the map are the per-measure maps that getCubeMeasuresMap stores under each
        // measure's name.
        Map<String, Object> measure = (Map<String, Object>)obj;
        String type = D.s(measure.get("dataType"));
        if (type == null) {
            return dataType;
        }
        String typeLowerCase = type.toLowerCase();
        // The match ignores case, so "Int64" maps to long, "INT32" to int, and "BigDecimal" or
        // "decimal" to decimal; "object" and any type not listed become "unknown".
        switch (typeLowerCase) {
            case "int64":
                dataType = "long";
                break;
            case "int32":
                dataType = "int";
                break;
            case "bigdecimal":
            case "decimal":
                dataType = "decimal";
                break;
            case "string":
                dataType = "string";
                break;
            case "object":
            default:
                // 其他数据类型不支持
                dataType = "unknown";
                break;
        }
        return dataType;
    }

    /**
     * 根据维度名获取标签名
     * 
     * @param dimensionName
     * @return
     */
    private String parseLabel(String dimensionName) {
        // E.g. "Account" gets its localized label, while an unlisted name such as "Region" is
        // returned unchanged.
        String label = DIMENSION_TITLE.get(dimensionName);
        label = label == null ? dimensionName : label;

        return label;
    }

    /**
     * 设置基本信息
     * 
     * @param entityInfo
     * @param cubeName
     * @param caption
     * @param dataSchema
     */
    private void setBaseInfo(Map<String, Object> entityInfo, String cubeName, String caption, String dataSchema) {
        // full_name and table_name always hold the given name, while "name" takes the hashed data
        // schema when one is supplied.
        entityInfo.put("full_name", cubeName);
        entityInfo.put("title", caption);
        entityInfo.put("table_name", cubeName);
        entityInfo.put("name", dataSchema == null ? cubeName : dataSchema);
        entityInfo.put("type", MetaType.ENTITY.name());
    }

    /**
     * 获取维度名
     * 
     * @param cubeName
     * @return
     */
    private String[] getDimensionNames(DynamicObject cfg, String cubeName) {
        // Uses a pool with no catalog and passes the cube name as the metadata path, so the
        // newline-separated children are that cube's dimensions.
        OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, null);
        try {
            OlapConnection cn = connectionProxy.getOlapConnection();
            PropertyBag metaData = executeGetMetaDataFunction(cn, cubeName, "true");
            return metaData.get("children").split("\n");
        } finally {
            connectionProxy.close();
        }
    }

    /**
     * The cube name picks the pooled catalog, and the reader is built over the connection borrowed
     * from that proxy.
     */
    public ObjectReader<Map<String, Object>> query(DynamicObject cfg, Map<String, Object> requires, List<Map<String, Object>> filter, String cubeName) {
        OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, cubeName);
        try {
            OlapConnection cn = connectionProxy.getOlapConnection();
            return createOlapReader(requires, filter, cn);
        } finally {
            connectionProxy.close();
        }
    }

    /**
     * Sets the query flags first, then sorts the requested fields into dimensions and measures,
     * adds them to the command, and finally adds the AND-only filters.
     */
    private OlapReader createOlapReader(Map<String, Object> requires, List<Map<String, Object>> filter, OlapConnection cn) {
        SelectCommandInfo selectInfo = new SelectCommandInfo();

        // 重置查询配置参数
        resetSelectCmdParams(requires, selectInfo);

        // 获取 cube 中度量值字段
        Set<String> measuresSet = OlapCubeMeasuresCache.getCachedCubeMeasuresSet(cn);

        // 字段区分
        List<String> dimensionFields = new ArrayList<>();
        List<String> measureFields = new ArrayList<>();
        // Keys starting with "$" are option flags read by resetSelectCmdParams, not fields to
        // select.
        for (String propName : requires.keySet()) {
            if (propName.startsWith("$")) {
                continue;
            }
            // A field counts as a measure only if the cached measure set contains it. E.g.
            // requires {Entity, Account, FMONEY, $set_excludeNull_true} with measures {FMONEY}
            // gives dims [Entity, Account] and measures [FMONEY].
            if (measuresSet.contains(propName)) {
                // 度量值字段
                measureFields.add(propName);
            } else {
                // 维度字段
                dimensionFields.add(propName);
            }
        }

        // 添加维度、度量值到查询命令
        addMeasuresAndDimsForCmd(selectInfo, dimensionFields, measureFields, measuresSet);

        // 添加过滤条件
        addFilters(selectInfo, filter);

        OlapCommand queryCmd = new OlapCommand(cn, selectInfo);
        // The reader receives only the dimension field list, in the order they came out of the
        // requires key set.
        OlapReader reader = new OlapReader(queryCmd, dimensionFields);
        return reader;
    }

    private static void resetSelectCmdParams(Map<String, Object> requires, SelectCommandInfo selectInfo) {
        // Flags are tested by key presence, not by value. Dynamic-calc results are excluded unless
        // "$exclude_dynamic_calc_result" is present, which turns the exclusion off.
        boolean calcResult = requires.get("$exclude_dynamic_calc_result") == null;
        selectInfo.setExcludeDynamicCalcResult(calcResult);

        // The two null-exclusion options are off by default and switch on when their
        // "$set_..._true" key is present.
        boolean excludeNull = requires.get("$set_excludeNull_true") != null;
        selectInfo.setExcludeNull(excludeNull);
        boolean excludeNullOrDefault = requires.get("$set_excludeNullOrDefault_true") != null;
        selectInfo.setExcludeNullOrDefault(excludeNullOrDefault);
    }

    private static void addMeasuresAndDimsForCmd(SelectCommandInfo selectInfo, List<String> dimensionFields, List<String> measureFields, Set<String> measuresSet) {
        selectInfo.addDims(dimensionFields.toArray(new String[0]));
        // When no measure was requested, FMONEY is added as the default measure if the cube has
        // one; otherwise the command gets no measures.
        if (!measureFields.isEmpty()) {
            selectInfo.addMeasures(measureFields.toArray(new String[0]));
        } else if (measuresSet.contains("FMONEY")) {
            selectInfo.addMeasures(new String[] {"FMONEY"});
        }
    }

    /**
     * Indexed by each measure's "name" value; if two measures share a name, the later one wins.
     */
    private static Map<String, Object> getCubeMeasuresMap(OlapConnection cn) {
        // 获取度量值详细信息
        List<Map<String, Object>> measuresList = getMeasuresList(cn);

        // 组装度量数据
        Map<String, Object> measuresMap = new HashMap<>(measuresList.size());
        for (Map<String, Object> obj : measuresList) {
            measuresMap.put(D.s(obj.get("name")), obj);
        }
        return measuresMap;
    }

    private static List<Map<String, Object>> getMeasuresList(OlapConnection cn) {
        PropertyBag propertyBag = new PropertyBag();
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeMeasures", propertyBag);
        OlapCommand cmd = new OlapCommand(cn, functionCommandInfo);
        PropertyBag execFuncBag = cmd.executeFunction();
        // The "measures" result is JSON text, and parsing it yields a list of per-measure maps.
        List<Map<String, Object>> measuresList = (List<Map<String, Object>>)Script.parseJson(execFuncBag.get("measures"));
        return measuresList;
    }

    /**
     * Filters are always combined with AND; a single entry whose link is "OR", in any case,
     * rejects the whole query. An empty list adds no filter.
     */
    private void addFilters(SelectCommandInfo selectInfo, List<Map<String, Object>> filter) {
        for (Map<String, Object> f : filter) {
            String link = D.s(f.get("filter_link"));
            if ("OR".equalsIgnoreCase(link)) {
                // 不支持“OR”
                throw new IscBizException(ResManager.loadKDString("多维数据库查询只支持AND连接。", "OlapConnectionWrapper_11", "isc-iscb-platform-core", new Object[0]));
            }

            addFilter(selectInfo, f);
        }
    }

    private void addFilter(SelectCommandInfo selectInfo, Map<String, Object> f) {
        String column = D.s(f.get("filter_column"));
        String compare = D.s(f.get("filter_compare"));
        Object value = f.get("filter_value");
        // "=" adds a single value compared as a string, and "in" (any case) adds several; anything
        // else, such as ">", throws and names the operator.
        if ("=".equals(compare)) {
            // 默认以等于字符串比较
            selectInfo.addFilter(column, new String[] {D.s(value)});
        } else if ("in".equalsIgnoreCase(compare)) {
            // 多值
            multiValue(selectInfo, column, value);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("多维数据库查询不支持的比较符：%s", "OlapConnectionWrapper_20", "isc-iscb-platform-core", new Object[0]), compare));
        }
    }

    /**
     * A List is passed through as-is, an Object array is converted element by element with D.s,
     * and a String must be a bracketed list parsed by handleString.
     */
    private void multiValue(SelectCommandInfo selectInfo, String column, Object value) {
        if (value instanceof List) {
            List<String> values = (List<String>)value;
            selectInfo.addFilter(column, values.toArray(new String[0]));
        } else if (value instanceof Object[]) {
            Object[] array = (Object[])value;
            String[] values = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                values[i] = D.s(array[i]);
            }
            selectInfo.addFilter(column, values);
        } else if (value instanceof String) { // 如果过滤条件的值是字符串类型，只支持“[,……,]”或“(,……,)”格式
            handleString(selectInfo, column, value);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("多维数据库查询不支持的过滤条件的值：%s", "OlapConnectionWrapper_21", "isc-iscb-platform-core", new Object[0]), value));
        }
    }

    /**
     * 处理过滤条件的值
     * @param selectInfo
     * @param column
     * @param value
     */
    private void handleString(SelectCommandInfo selectInfo, String column, Object value) {
        String s = D.s(value);
        // "[a,b]" is parsed directly, while "(a,b)" first has its parentheses replaced by square
        // brackets so it can go through the same JSON parse.
        if (s.startsWith("[") && s.endsWith("]")) {
            castArray(selectInfo, column, s);
        }  else if (s.startsWith("(") && s.endsWith(")")) {
            String replace = s.replace('(', '[').replace(')', ']');
            castArray(selectInfo, column, replace);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("多维数据库查询不支持的过滤条件的值：%s", "OlapConnectionWrapper_21", "isc-iscb-platform-core", new Object[0]), value));
        }
    }

    private void castArray(SelectCommandInfo selectInfo, String column, String s) {
        // Parses the bracketed text as a JSON array and stringifies each element with D.s, so [1,
        // 2] becomes the filter values "1" and "2".
        List<Object> list = JSON.parseObject(s, List.class);
        String[] values = new String[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = D.s(list.get(i));
        }
        selectInfo.addFilter(column, values);
    }

    public Response doBizAction(DynamicObject cfg, List<String> actions, Map<String, Object> data, String cubeName) {
        OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, cubeName);
        try {
            OlapConnection cn = connectionProxy.getOlapConnection();
            return saveData(cn, cfg, actions, data, cubeName);
        } finally {
            connectionProxy.close();
        }
    }

    /**
     * Exactly one action is accepted and it must be _SAVE; an empty list and a list of several
     * actions each fail with their own message.
     */
    private Response saveData(OlapConnection cn, DynamicObject cfg, List<String> actions, Map<String, Object> data, String cubeName) {
        int size = actions.size();
        if (size == 1) {
            String action = actions.get(0);

            if (action.equals(TableAction._SAVE.name())) {
                return saveOperation(cn, cfg, data, cubeName);
            }
            throw new IscBizException(String.format(ResManager.loadKDString("多维数据库为目标数据源时不支持操作:%s", "OlapConnectionWrapper_22", "isc-iscb-platform-core", new Object[0]), actions));
        } else if (size > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("多维数据库为目标数据源时不支持配置操作列表：%s", "OlapConnectionWrapper_23", "isc-iscb-platform-core", new Object[0]), actions));
        } else {
            throw new IscBizException(ResManager.loadKDString("多维数据库为目标数据源时未指定操作。", "OlapConnectionWrapper_16", "isc-iscb-platform-core", new Object[0]));
        }
    }

    private Response saveOperation(OlapConnection cn, DynamicObject cfg, Map<String, Object> data, String cubeName) {
        // "cube.dimension" saves members of that dimension; a plain cube name saves a data row,
        // which must map at least one measure and is typed from the platform's stored metadata.
        String[] split = cubeName.split("\\.");
        if (split.length == 2) {
            // 保存members
            OlapMember.saveMember(cn, cubeName, data, split[1]);
        } else {

            // 保存数据
            // get度量缓存
            Set<String> cubeMeasuresSet = OlapCubeMeasuresCache.getCachedCubeMeasuresSet(cn);

            checkContainsMeasures(data, cubeMeasuresSet);

            // 从isc中获取维度数据属性字段
            Map<String, DataType> metaData = getMetaDataFromIsc(cfg, cubeName);

            OlapCube.saveRow(cn, data, metaData, cubeMeasuresSet);
        }
        // Writes return no identifier; only the save type is reported.
        return new Response(null, SaveDataType.SAVE, null);
    }

    /**
     * Passes as soon as the row has a key for any measure; only the key is checked, so a measure
     * mapped to null still passes.
     */
    private void checkContainsMeasures(Map<String, Object> data, Set<String> cubeMeasuresSet) {
        // 验证写入数据是否包含度量值字段
        boolean containsMeasure = false;
        for (String measure : cubeMeasuresSet) {
            if (data.containsKey(measure)) {
                containsMeasure = true;
                break;
            }
        }

        if (!containsMeasure) {
            throw new IscBizException(ResManager.loadKDString("没有对多维数据表的度量值字段做映射赋值。", "OlapConnectionWrapper_24", "isc-iscb-platform-core", new Object[0]));
        }
    }

    private Map<String, DataType> getMetaDataFromIsc(DynamicObject cfg, String cubeName) {
        // Finds the platform data source by this connection config's id, then loads the ENTITY
        // schema stored under the same cube name.
        DataSource dataSource = DataSource.getByDbLink(cfg.getLong("id"));
        long dataSourceId = dataSource.getConfig().getLong("id");
        DynamicObject dynamicObject = MetaDataSchema.get(dataSourceId, cubeName, MetaType.ENTITY.name());
        DynamicObjectCollection entities = dynamicObject.getDynamicObjectCollection("prop_entryentity");

        Map<String, DataType> metaData = new HashMap<>();
        // Each schema property contributes prop_name mapped to the DataType resolved from its
        // data_type text.
        for (DynamicObject entity : entities) {
            String propName = entity.getString("prop_name");
            String dataType = entity.getString("data_type");
            metaData.put(propName, DataTypes.get(dataType));
        }
        return metaData;
    }

    public List<Response> doBatchBizAction(DynamicObject cfg, List<Map<String, Object>> batch, String action, String cubeName) {
        OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, cubeName);
        try {
            OlapConnection cn = connectionProxy.getOlapConnection();
            return batchSave(cn, cfg, batch, action, cubeName);
        } finally {
            connectionProxy.close();
        }
    }

    private List<Response> batchSave(OlapConnection cn, DynamicObject cfg, List<Map<String, Object>> batch, String action,
        String cubeName) {
        List<Response> responses = new ArrayList<>(batch.size());
        // Only _SAVE is accepted; any other action throws before anything is written.
        if (TableAction._SAVE.name().equals(action)) {
            batchSaveOperation(cn, cfg, batch, cubeName, responses);
            return responses;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("多维数据库为目标数据源时不支持的操作：%s", "OlapConnectionWrapper_25", "isc-iscb-platform-core", new Object[0]), action));
    }

    private void batchSaveOperation(OlapConnection cn, DynamicObject cfg, List<Map<String, Object>> batch, String cubeName,
        List<Response> responses) {
        // Same split as saveOperation: "cube.dimension" saves members in bulk, while a plain cube
        // name saves data rows.
        String[] split = cubeName.split("\\.");
        if (split.length == 2) {
            // 批量保存members
            OlapMember.batchSaveMembers(cn, cubeName, batch, split[1]);
        } else {

            // 保存数据
            // get度量缓存
            Set<String> cubeMeasuresSet = OlapCubeMeasuresCache.getCachedCubeMeasuresSet(cn);

            // Only the first row of the batch is checked for a mapped measure before all rows are
            // passed to the cube writer.
            checkContainsMeasures(batch.get(0), cubeMeasuresSet);

            // 从isc中获取维度数据属性字段
            Map<String, DataType> metaData = getMetaDataFromIsc(cfg, cubeName);

            OlapCube.batchSaveRows(cn, batch, metaData, cubeMeasuresSet);
        }

        // One identical success Response per input row, added only after the bulk save returns
        // without throwing.
        for (int i = 0; i < batch.size(); i++) {
            responses.add(new Response("", SaveDataType.SAVE, null));
        }
    }

    /**
     * Builds the connection string from the provider and remote URL, and sets the initial catalog
     * only when a cube is given. It then applies the credentials and opens the connection; the
     * caller owns it and must close it.
     */
    private OlapConnection openConnection(DynamicObject cfg, String cubeName) {
        OlapContext olapContext = new OlapContext(cfg);
        String remoteURL = olapContext.getRemoteURL();
        OlapConnectionStringBuilder cnStr = new OlapConnectionStringBuilder();
        cnStr.setProvider(olapContext.getProvider());
        cnStr.setDataSource(remoteURL);
        if (cubeName != null) {
            cnStr.setInitialCatalog(cubeName);
        }
        OlapConnection cn = new OlapConnection(cnStr.toString());
        cn.setUserName(olapContext.getUser());
        cn.setPassword(olapContext.getPwd());
        cn.Open();
        return cn;
    }

    /**
     * 清理缓存的多维连接池映射集合
     */
    private void clearConnectionProviders() {
        // Removes every pool entry from the shared map, so the next getConnectionPool call for any
        // key builds a new pool.
        CONNECTION_PROVIDERS.clear();
    }

    /**
     * 获取一个多维连接代理
     * @param cfg
     * @param cubeName
     * @return
     */
    private OlapConnectionProxy getConnectionProxy(DynamicObject cfg, String cubeName) {

        // "cube.dimension" is cut to the cube, so every dimension of a cube shares that cube's
        // pool.
        if (cubeName != null) {
            String[] split = cubeName.split("\\.");
            if (split.length == 2) {
                cubeName = split[0];
            }
        }

        OlapConnectionPool connectionPool = getConnectionPool(cfg, cubeName);
        return connectionPool.getConnection();
    }

    /**
     * The check-then-insert runs under the class lock, so wrapper instances sharing a key get one
     * pool. A new pool is registered together with its close-connection task, submitted to
     * ScheduleManager with the value 600.
     */
    private synchronized OlapConnectionPool getConnectionPool(DynamicObject cfg, String cubeName) {
        OlapContext olapContext = new OlapContext(cfg);
        String remoteURL = olapContext.getRemoteURL();
        String key = getCacheKey(remoteURL, olapContext.getUser(), olapContext.getPwd(),
            cubeName, olapContext.getProvider());
        synchronized (OlapConnectionWrapper.class) {
            OlapConnectionPool pool = CONNECTION_PROVIDERS.get(key);
            if (pool == null) {
                pool = new OlapConnectionPool(cfg, cubeName);
                ScheduleManager.submit(pool.getCloseCnTask(), 600);
                CONNECTION_PROVIDERS.put(key, pool);
            }
            return pool;
        }
    }

    private String getCacheKey(String url, String user, String password, String cubeName, String provider) {
        // E.g. url "U", user "A", password "P", cube "Sales" and provider "V" give
        // "U;A;P;V;Sales"; a null cube is concatenated as "null", giving catalog-less pools their
        // own key.
        return url + ";" + user + ";" + password +";" + provider + ";" + cubeName;
    }
}
