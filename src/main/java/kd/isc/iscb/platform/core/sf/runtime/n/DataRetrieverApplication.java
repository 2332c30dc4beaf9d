/*
 * Reads records from the source described by metaSchema and stores them in a flow variable. invoke
 * opens a connection from the schema and checks a license when the connection is not free. It then
 * branches on the schema's type. ENTITY builds field, filter and sort maps for
 * ConnectionManager.query. TABLE and VIEW build a parameterized SQL string. QUERY calls a service
 * with named parameters. Every reader result passes through getResult, which enforces the
 * single-row rule and a size cap, before the value is assigned to assignmentVar.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.IntegrateObjectApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.data.ValueRange;

public class DataRetrieverApplication implements Application {

	/**
	 * Keys of sort rows in sortList, reused as keys of the sort maps built for entity queries.
	 */
	private static final String SORT_FIELD = "sort_field";
	private static final String SORT_MODE = "sort_mode";

	/**
	 * Operators written by handleBaseTypeParam for the six pattern comparisons.
	 */
	private static final String LIKE = "like";
	private static final String NOT_LIKE = "not like";
	/**
	 * Keys of filter rows in filterList, reused as keys of the filter maps passed to entity
	 * queries.
	 */
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_COLUMN = "filter_column";
	/**
	 * Its "type" selects the branch in invoke; the other keys read here are table_name, full_name,
	 * prop_entryentity and number.
	 */
	private DynamicObject metaSchema;
	private String assignmentVar;
	/**
	 * Each entry carries "reader_field"; a dotted value is a path into an entry, not a
	 * master-table column.
	 */
	private List<Map<String, Object>> fieldList;
	private List<Map<String, Object>> filterList;
	private List<Map<String, Object>> sortList;
	private List<Map<String, Object>> paramList;
	/**
	 * When false, a second row raises an error and the single row or null is returned;
	 * result_is_Map turns DataRow rows into maps.
	 */
	private boolean is_array;
	private boolean result_is_Map;

	public DataRetrieverApplication(DynamicObject metaSchema, String assignmentVar, List<Map<String, Object>> fieldList, List<Map<String, Object>> filterList, List<Map<String, Object>> sortList, List<Map<String, Object>> paramList, boolean is_array, boolean result_is_Map) {
		this.metaSchema = metaSchema;
		this.assignmentVar = assignmentVar;
		this.fieldList = fieldList;
		this.filterList = filterList;
		this.sortList = sortList;
		this.paramList = paramList;
		this.is_array = is_array;
		this.result_is_Map = result_is_Map;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	/**
	 * The connection is closed by try-with-resources before the variable is set, so each handler
	 * must return fully read data; getResult reads every row into memory. On any exception the
	 * variable is left unchanged.
	 */
	@Override
	public void invoke(Execution e) {
		String title = e.getDefine().getTitle();
		MetaType metaType = MetaType.valueOf(metaSchema.getString("type"));
		Object result = null;
		try (ConnectionWrapper cn = IntegrateObjectApiDispatcher.createConnection(metaSchema)) {
			if (!cn.isFree()) IscLicenseUtil.check_PRO_ISCB_License();
			switch (metaType) {
				case ENTITY:
					result = handleEntity(cn, e, title);
					break;
				case TABLE:
				case VIEW:
					result = handleSql(cn, e, title);
					break;
				case QUERY:
					result = handleApi(cn, e, title);
					break;
				default:
					throw new IscBizException(String.format(ResManager.loadKDString("%1$s: 不支持的类型：%2$s","DataRetrieverApplication_8",
							"isc-iscb-platform-core", new Object[0]), title, metaType.name()));
			}
		}
		// Null is assigned when nothing matched and is_array is false.
		e.set(assignmentVar, result);
	}

	/**
	 * For TABLE the raw table_name is replaced by the schema's quoted name. For VIEW the view SQL
	 * becomes a derived table aliased ISC_SOURCE_VIEW. createFilter appends one type and one value
	 * for each '?' it writes, so both lists start empty and stay aligned for executeQuery.
	 */
	private Object handleSql(ConnectionWrapper cn, Execution e, String title) {
		String metaType = metaSchema.getString("type");
		Schema schema;
		String tableName;
		if (MetaType.TABLE.name().equals(metaType)) {
			tableName = D.s(metaSchema.get("table_name"));
			schema = ConnectionManager.getTable(cn, tableName);
			tableName = schema.getQuotedName();
		} else {
			schema = ViewUtil.getSchema(metaSchema, cn);
			tableName = "(" + ViewUtil.getSQL(metaSchema) + ") ISC_SOURCE_VIEW ";
		}

		// Only master-table fields and the primary key are selected; dotted reader fields are
		// skipped here.
		String select = createSelect(schema);
		List<Integer> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		String filter = createFilter(schema, types, values, e);
		String orderBy = createOrderBy(schema);
		String sql = getSqlStr(select, filter, orderBy, tableName);
		ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
		return getResult(reader, title);
	}

	/**
	 * Parameters with a null name are skipped, and ExprGetter values are evaluated against the
	 * execution. A reader result goes through getResult. A collection with is_array false yields
	 * its first element, or null when empty, and more than one element throws. Any other result is
	 * size-checked by QueryList.checkTotalBytes and returned as is.
	 */
	private Object handleApi(ConnectionWrapper cn, Execution e, String title) {
		Map<String, Object> data = new HashMap<>(paramList.size());
		for (Map<String, Object> map : paramList) {
			String paramName = D.s(map.get("param_name"));
			if (paramName == null) continue;
			Object paramValue = getValue(e, map.get("param_value"));
			data.put(paramName, paramValue);
		}
		Object result = ServiceUtil.callService(cn, metaSchema, data, null);

		if (result instanceof ObjectReader) return getResult((ObjectReader<DataRow>) result, title);

		if (!is_array && result instanceof Collection) {
			Collection<?> collection = (Collection<?>) result;
			if (collection.size() > 1)
				throw new IscBizException(String.format(ResManager.loadKDString("%1$s: 赋值的流程变量（%2$s）的不是多值，而实际取数有多行。","DataRetrieverApplication_9",
						"isc-iscb-platform-core", new Object[0]), title, assignmentVar));
			Iterator<?> iterator = collection.iterator();
			if (iterator.hasNext()) return iterator.next();
			return null;
		}
		QueryList.checkTotalBytes(result);
		return result;
	}

	/**
	 * Describes the query as maps instead of SQL and lets ConnectionManager.query run it against
	 * the entity named by full_name.
	 */
	private Object handleEntity(ConnectionWrapper cn, Execution e, String title) {
		String entity = metaSchema.getString("full_name");
		Map<String, Object> requires = prepareRequires();
		List<Map<String, Object>> filter = prepareFilter(e);
		List<Map<String, String>> orderBy = prepareOrderBy();
		ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, entity, requires, filter, orderBy);
		return getResult(reader, title);
	}

	/**
	 * Plain reader fields map to 1, and dotted ones are split into segments for
	 * SQLUtil.addEntryProperty. Filter columns are required too, so the query can evaluate them.
	 * The primary key is added when getPrimaryKey finds exactly one. For example, fields "name"
	 * and "entry.qty" with filter column "code" give name and code at 1, plus whatever
	 * addEntryProperty records for ["entry","qty"].
	 */
	private Map<String, Object> prepareRequires() {
		Map<String, Object> requires = new TreeMap<>();
		for (Map<String, Object> map : fieldList) {
			String readerField = D.s(map.get("reader_field"));
			if (readerField == null) continue;
			if (readerField.indexOf('.') < 0) {
				requires.putIfAbsent(readerField, 1);
				continue;
			}
			String[] path = readerField.split("\\.");
			SQLUtil.addEntryProperty(requires, path);
		}
		for (Map<String, Object> map : filterList) {
			String filterColumn = D.s(map.get("filter_column"));
			if (filterColumn != null) requires.putIfAbsent(filterColumn, 1);
		}
		String pk = getPrimaryKey();
		if (pk != null && !requires.containsKey(pk)) requires.put(pk, 1);
		return requires;
	}

	/**
	 * Returns the prop_name of the one property flagged is_primary_key. With no flagged property,
	 * or as soon as a second one is found, the result is null.
	 */
	private String getPrimaryKey() {
		String pk = null;
		for (DynamicObject item : metaSchema.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				if (pk == null) pk = D.s(item.get("prop_name"));
				else return null;
			}
		}
		return pk;
	}

	/**
	 * Rows without a filter column are skipped. Each value is evaluated, then checked by
	 * checkFilterValue. A ValueRange is expanded by DataCopyTaskUtil.handleValueRange into the
	 * same list. Any other value is copied with its brackets, comparison and link. Finally, rows
	 * whose value is "*" are dropped.
	 */
	private List<Map<String, Object>> prepareFilter(Execution e) {
		List<Map<String, Object>> filter = new ArrayList<>(filterList.size());
		for (Map<String, Object> map : filterList) {
			Object filterColumn = map.get(FILTER_COLUMN);
			if (filterColumn == null) continue;
			Object compare = map.get(FILTER_COMPARE);
			Object filterValue = getValue(e, map.get(FILTER_VALUE));
			checkFilterValue(filterColumn, compare, filterValue);

			if (filterValue instanceof ValueRange) {
				DataCopyTaskUtil.handleValueRange(filter, map, filterColumn, (ValueRange) filterValue);
			} else {
				Map<String, Object> item = new HashMap<>();
				item.put(FILTER_LEFT_BRACKET, map.get(FILTER_LEFT_BRACKET));
				item.put(FILTER_COLUMN, filterColumn);
				item.put(FILTER_COMPARE, compare);
				item.put(FILTER_VALUE, filterValue);
				item.put(FILTER_RIGHT_BRACKET, map.get(FILTER_RIGHT_BRACKET));
				item.put(FILTER_LINK, map.get(FILTER_LINK));
				filter.add(item);
			}
		}
		return removeIgnoredItems(filter);
	}

	/**
	 * A null value is accepted only with IS_NULL or IS_NOT_NULL; otherwise this throws, naming the
	 * column.
	 */
	public static void checkFilterValue(Object filterColumn, Object compare, Object filterValue) {
		if (filterValue == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
			throw new IscBizException(String.format(ResManager.loadKDString("条件字段(%s)没有设置比较值。","DataRetrieverApplication_10",
					"isc-iscb-platform-core", new Object[0]), filterColumn));
		}
	}

	/**
	 * Removes in place through the iterator and returns the same list.
	 */
	public static List<Map<String, Object>> removeIgnoredItems(List<Map<String, Object>> filter) {
		for (Iterator<Map<String, Object>> it = filter.iterator(); it.hasNext(); ) {
			Map<String, Object> item = it.next();
			Object value = item.get(FILTER_VALUE);
			if (isIgnoredFilterItem(value)) it.remove();
		}
		return filter;
	}
	/**
	 * A value of exactly "*" marks a filter row to ignore; createFilter renders such a row as 1=1
	 * so its brackets and links still form valid SQL.
	 */
	public static boolean isIgnoredFilterItem(Object value) {
		return "*".equals(value);
	}

	/**
	 * Rows without a sort field are skipped; sort_mode is copied as a string and may be null.
	 */
	private List<Map<String, String>> prepareOrderBy() {
		List<Map<String, String>> orderBy = new ArrayList<>(sortList.size());
		for (Map<String, Object> map : sortList) {
			String sortField = D.s(map.get(SORT_FIELD));
			if (sortField == null) continue;
			Map<String, String> item = new HashMap<>(2);
			item.put(SORT_FIELD, sortField);
			item.put(SORT_MODE, D.s(map.get(SORT_MODE)));
			orderBy.add(item);
		}
		return orderBy;
	}

	/**
	 * Reads until read returns null, closing the reader in finally even when it throws. The
	 * single-row check runs before a second row is added. The size check compares the bytes of
	 * rows already kept, so the last row may push the total over the cap unnoticed. For example,
	 * with a threshold of 100 and rows of 60 and 50 bytes, a third row throws (110 > 100), but
	 * exactly two rows are returned.
	 */
	public Object getResult(ObjectReader reader, String title) {
		List<Object> rowList = new ArrayList<>();
		try {
			long size = 0;
			Object row = reader.read();
			while (row != null) {
				if (!is_array && rowList.size() > 0)
					throw new IscBizException(String.format(ResManager.loadKDString("%1$s: 赋值的流程变量（%2$s）的不是多值，而实际取数有多行。","DataRetrieverApplication_9",
							"isc-iscb-platform-core", new Object[0]), title, assignmentVar));
				
				int threshold = QueryList.getResultSetMaxSize(); 
				if (size > threshold) {
					throw new IscBizException(String.format(ResManager.loadKDString("服务流程的查询内容超过了上限“%s字符”。建议解决办法：调整服务流程设计，减少流程变量中存放的内容；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。","DataRetrieverApplication_11",
							"isc-iscb-platform-core", new Object[0]), threshold));
				}
				if (result_is_Map && (row instanceof DataRow))
					row = ((DataRow) row).toMap();

				rowList.add(row);
				IscRuntimeInfo.get().incDataCopyReadTotalCount();
				size += DbUtil.getObjectSize(row);
				row = reader.read();
			}
		} finally {
			if (reader != null) reader.close();
		}
		return is_array ? rowList : rowList.size() > 0 ? rowList.get(0) : null;
	}

	/**
	 * fieldSet removes duplicates by column binding. The primary key comes last and is not
	 * repeated if already selected.
	 */
	private String createSelect(Schema tableSchema) {
		StringBuilder select = new StringBuilder();
		Set<String> fieldSet = new HashSet<>();
		for (Map<String, Object> map : fieldList) {
			String readerField = D.s(map.get("reader_field"));

			if (readerField != null && readerField.indexOf('.') < 0){ //主表字段显示
				appendColumnFormMasterTable(tableSchema, select, fieldSet, readerField);
			}
		}

		String primaryKeyName = tableSchema.getPrimaryKeyName();
		if (primaryKeyName != null) {
			appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
		}
		return select.toString();
	}
	/**
	 * A comma is written only when a binding was already added, so the first has none. For
	 * example, "a", "b", "a" give "a, b".
	 */
	public static void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet, String readerField) {
		Column field = tableSchema.getField(readerField);
		String binding = field.getBinding();
		if (!fieldSet.contains(binding)) {
			if (fieldSet.size() > 0) select.append(", ");
			select.append(binding);
		}
		fieldSet.add(binding);
	}

	/**
	 * Each row writes its left bracket, its condition and its right bracket, then " OR " when the
	 * link is exactly "OR" and " AND " otherwise, except after the last row. For example, rows (a
	 * = 1, OR) and (b, [2,3]) give "a = ?  OR b in (?,?)" with three values. A List value becomes
	 * IN, and a String starting with '[' is parsed by fastjson into a list first.
	 */
	private String createFilter(Schema table, List<Integer> types, List<Object> values, Execution e) {
		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < filterList.size(); i++) {
			Map<String, Object> obj = filterList.get(i);
			Object filterLeftBracket = obj.get(FILTER_LEFT_BRACKET);
			filter.append(filterLeftBracket == null ? "" : filterLeftBracket);
			
			Object value = getValue(e, obj.get(FILTER_VALUE));
			if (isIgnoredFilterItem(value)) {
				filter.append(" 1=1 ");
			} else {
				Column field = getFilterField(table, D.s(obj.get(FILTER_COLUMN)));
				filter.append(field.getBinding());

				if (value instanceof List) {
					handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get(FILTER_COMPARE)));
				}else if (isArray(value)) {
					List<?> list = JSON.parseObject(value.toString(),List.class);
					handleListTypeParam(filter, values, field, list, types, D.s(obj.get(FILTER_COMPARE)));
				} else {
					handleBaseTypeParam(filter, values, D.s(obj.get(FILTER_COMPARE)), field, value, types);
				}
			}
			Object filterRightBracket = obj.get(FILTER_RIGHT_BRACKET);
			filter.append(filterRightBracket == null ? "" : filterRightBracket);
			if (i < filterList.size() - 1) filter.append("OR".equals(obj.get(FILTER_LINK)) ? " OR " : " AND ");
		}
		return filter.toString().trim();
	}

	/**
	 * ExprGetter values are evaluated against the execution; any other value is returned
	 * unchanged.
	 */
	public static Object getValue(Execution e, Object value) {
		if (value instanceof ExprGetter) {
			ExprGetter exprGetter = (ExprGetter) value;
			value = exprGetter.get(e);
		}
		return value;
	}

	/**
	 * Any comparison other than "not in" (case-insensitive) becomes "in". For example, [1, 2]
	 * appends " in (?,?)" and two converted values. An empty list replaces the column with " 1=0 "
	 * for "in" and " 1=1 " for "not in".
	 */
	public static void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list, List<Integer> types, String filterCompare) {
		String com = "not in".equalsIgnoreCase(filterCompare) ? "not in" : "in";
		if (list.isEmpty()) {
			// createFilter has just appended the column binding, so it is cut off the end of the
			// buffer before the constant condition is written.
			filter.setLength(filter.length() - field.getBinding().length());
			filter.append("in".equals(com) ? " 1=0 " : " 1=1 ");
			return;
		}
		filter.append(' ');
		filter.append(com);
		filter.append(" (");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) filter.append(',');
			filter.append('?');
			// One type and one converted value are added per placeholder, keeping both lists
			// aligned with the '?' marks.
			types.add(field.getSqlType());
			values.add(field.toSqlParam(list.get(i)));
		}
		filter.append(')');
	}

	/**
	 * The value is first passed through ExprEvaluator.calc. The six pattern cases wrap it in '%'
	 * on the chosen side without toSqlParam. The default case writes filterCompare verbatim as the
	 * operator and converts the value with toSqlParam. IS_NULL and IS_NOT_NULL return early,
	 * adding no placeholder and no value. For example, CONTAINS with "ab" appends " like ? " and
	 * the value "%ab%".
	 */
	public static void handleBaseTypeParam(StringBuilder filter, List<Object> values, String filterCompare, Column field, Object value, List<Integer> types) {
		value = ExprEvaluator.calc(value, null, null, null);
		filter.append(' ');
		switch (filterCompare) {
			case "STARTS_WITH":
				filter.append(LIKE);
				values.add(value + "%");
				types.add(field.getSqlType());
				break;
			case "CONTAINS":
				filter.append(LIKE);
				values.add("%" + value + "%");
				types.add(field.getSqlType());
				break;
			case "ENDS_WITH":
				filter.append(LIKE);
				values.add("%" + value);
				types.add(field.getSqlType());
				break;
			case "NOT_STARTS_WITH":
				filter.append(NOT_LIKE);
				values.add(value + "%");
				types.add(field.getSqlType());
				break;
			case "NOT_CONTAINS":
				filter.append(NOT_LIKE);
				values.add("%" + value + "%");
				types.add(field.getSqlType());
				break;
			case "NOT_ENDS_WITH":
				filter.append(NOT_LIKE);
				values.add("%" + value);
				types.add(field.getSqlType());
				break;
			case "IS_NULL":
				filter.append("is null");
				return;
			case "IS_NOT_NULL":
				filter.append("is not null");
				return;
			default:
				filter.append(filterCompare);
				values.add(field.toSqlParam(value));
				types.add(field.getSqlType());
				break;
		}
		filter.append(" ? ");
	}

    /**
     * Only a String whose first character is '[' counts; leading whitespace makes it a plain
     * value.
     */
    public static boolean isArray(Object value){
    	return (value instanceof String) && value.toString().startsWith("[");
	}
	public static Column getFilterField(Schema table, String filterColumn) { return table.getField(filterColumn);};
	/**
	 * Joins "binding mode" pairs with ", "; sort rows (a, asc) and (b, desc) give "a asc, b desc".
	 */
	private String createOrderBy(Schema table) {
		StringBuilder sort = new StringBuilder();
		for (int i = 0; i < sortList.size(); i++) {
			if (i > 0) sort.append(", ");
			Map<String, Object> map = sortList.get(i);
			String sort_field = D.s(map.get(SORT_FIELD));
			Column field = table.getField(sort_field);
			sort.append(field.getBinding());
			sort.append(' ');
			String sort_mode = D.s(map.get(SORT_MODE));
			sort.append(sort_mode);
		}
		return sort.toString();
	}

	/**
	 * The where and order by clauses are added only when their text is non-empty. For example,
	 * select "a, id", table T and empty filter and sort give "select a, id from T".
	 */
	public static String getSqlStr(String select, String filter, String sort, String tableName) {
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

	@Override
	public String toString() {
		return "DataRetrieverApplication：" + metaSchema.getString("number");
	}
}
