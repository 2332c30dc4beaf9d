/*
 * Builds the readers that feed a data comparison with rows from the source and target sides
 * described by a DataCompParam, and reads rows from them one at a time. Each reader is chosen by
 * the side's metadata "type": entities go through ConnectionManager.query, tables and views
 * through a counted JDBC select with bound parameters, and service queries through ServiceUtil
 * with the filters applied in memory. Rows come back converted by CompUtil.dataRow2Map, and source
 * rows also pass through the optional source decorator. dispose releases the copy parameters once
 * reading is done.
 */
package kd.isc.iscb.platform.core.datacomp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.builder.TableObjectReader;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.NullObjectReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 比对输入类
 */
public class DataCompInput {
	/**
	 * Holds the comparison settings; the copy parameters inside it supply connections, schemas,
	 * primary key and decorator for every reader built here.
	 */
	private DataCompParam param;
	private DataCopyMapping mapping;
	/**
	 * The mapping is derived once from the copy parameters at construction and shared through
	 * getMapping.
	 */
	DataCompInput(DataCompParam param) {
		this.param = param;
		this.mapping = new DataCopyMapping(param.getDataCopyParam());
	}
	
	public DataCompParam getParam() {
        return param;
    }

    public DataCopyMapping getMapping() {
        return mapping;
    }

	/**
	 * The target's configured fields and the condition fields are merged, so the select always
	 * covers both the compared columns and those used for matching.
	 */
	public ObjectReader<Map<String, Object>> getTarReader(List<Map<String, Object>> filters, List<String> conditionFields) {
	    Set<String> requireField = mergeFields(param.getTargetField(), conditionFields);
		return getObjectReader(param.getDataCopyParam().getTargetConnection(), param.getDataCopyParam().getTargetSchema(), filters, requireField);
	}

	public ObjectReader<Map<String, Object>> getSrcReader(List<Map<String, Object>> filters, List<String> conditionFields) {
	    Set<String> requireField = mergeFields(param.getSourceField(), conditionFields);
		return getObjectReader(param.getDataCopyParam().getSourceConnection(), param.getDataCopyParam().getSourceSchema(), filters, requireField);
	}
	
    /**
     * A HashSet drops duplicates, e.g. ["id","name"] and ["name","code"] give {id, name, code};
     * neither list may be null, since the HashSet constructor and addAll reject it.
     */
    private Set<String> mergeFields(List<String> list1, List<String> list2) {
        Set<String> mergedList = new HashSet<>(list1);
        mergedList.addAll(list2);
        return mergedList;
	}

    /**
     * Returns null when the reader is exhausted, which is how callers detect the end of the target
     * rows.
     */
    public Map<String, Object> readTarget(ObjectReader<? extends Map<String, Object>> tarReader) {
		Map<String, Object> data = tarReader.read();
		if (data != null) {
			data = CompUtil.dataRow2Map(data);
		}
        return data;
	}
	
    /**
     * Only the pull from the reader is locked; conversion and decoration run outside the lock so
     * concurrent callers overlap on that work.
     */
    public Map<String, Object> readSource(ObjectReader<Map<String, Object>> srcReader) {
		Map<String, Object> data = read(srcReader);
		if (data != null) {
			data = CompUtil.dataRow2Map(data);
			// 源数据装饰
			decorate(data);
		}
		return data;
	}

    /**
     * Synchronized on this instance so several threads sharing one source reader never call read
     * at the same time; the target read is not locked.
     */
    private synchronized Map<String, Object> read(ObjectReader<Map<String, Object>> srcReader) {
        return srcReader.read();
    }

    /**
     * The decorator is optional; when absent the row is left as converted.
     */
    private void decorate(Map<String, Object> data) {
        SourceDataDecorator decorator = param.getDataCopyParam().getSourceDataDecorator();
        if (decorator == null) {
            return;
        }
        decorator.decorate(data, param.getDataCopyParam());
    }

    private ObjectReader<Map<String, Object>> getObjectReader(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters, Set<String> conditionFields) {
		ObjectReader<Map<String, Object>> reader;

		// valueOf throws IllegalArgumentException for a type string outside MetaType before the
		// switch is reached; the default branch covers enum constants without a reader.
		MetaType metaType = MetaType.valueOf(meta.getString("type"));
		switch (metaType) {
		case ENTITY:
				reader = executeEntityQuery(cn, meta, filters, conditionFields);break;
		case TABLE:
		case VIEW:
				reader = executeJdbcQuery(cn, meta, filters, conditionFields);break;
		case QUERY:
				reader = executeApiQuery(cn, meta, filters);break;
		default:
			throw new IscBizException(
					String.format(ResManager.loadKDString("不支持的类型：%s。", "DataCompInput_5", "isc-iscb-platform-core"), metaType.name()));
		}

		return reader;
	}

	/**
	 * Removes "*" filter items from the caller's list in place, so the list passed in is changed
	 * for any later use.
	 */
	private ObjectReader<Map<String, Object>> executeEntityQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters, Set<String> conditionFields) {
		String entity = meta.getString("full_name");
		Map<String, Object> requires = getRequireFields(conditionFields);
		removeIgnoredItems(filters);
		return ConnectionManager.query(cn, entity, requires, filters, Collections.emptyList());
	}

	private ObjectReader<Map<String, Object>> executeJdbcQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters, Set<String> conditionFields) {
		// A view is read as a derived table: its SQL is wrapped in parentheses and aliased
		// ISC_SOURCE_VIEW so the same select and where can be applied to it.
		String metaType = getMetaType(meta).name();
		String tableName; 
		Schema schema;
		if(MetaType.TABLE.name().equals(metaType)) {
		    tableName = D.s(meta.get("table_name"));
	        schema = ConnectionManager.getTable(cn, tableName);
		}else {
            schema = ViewUtil.getSchema(meta, cn);
            tableName = "(" + ViewUtil.getSQL(meta) + ") ISC_SOURCE_VIEW ";
		}
		List<Integer> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();
        // createFilter fills types and values in placeholder order, and the same lists are passed
        // to both the count and the query.
        String select = createSelect(schema, conditionFields);
        String filter = createFilter(schema, types, values, filters);
		String sql = getSqlStr(select, filter, tableName);

		// The row count is taken first with the identical SQL because TableObjectReader needs the
		// total as an int; a count above Integer.MAX_VALUE is rejected instead of being truncated
		// by the cast.
		long totalCount = cn.executeCount(sql, values, types);
		if(totalCount > Integer.MAX_VALUE) {
			throw new IscBizException((String.format(ResManager.loadKDString("行数太多（%s），不支持数据对比。", "DataCompInput_6", "isc-iscb-platform-core"), totalCount)));
		}
		if(totalCount > 0) {
			return new TableObjectReader(cn.executeQuery(sql, values, types), (int) totalCount);
		} else {
			// With zero rows no query is run and an empty reader is returned.
			return new TableObjectReader(new NullObjectReader(), (int) totalCount);
		}
	}

	private MetaType getMetaType(DynamicObject meta) {
		return MetaType.valueOf(meta.getString("type"));
	}

	private ObjectReader<Map<String, Object>> executeApiQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters) {
		// The service is called with an empty parameter map; filtering happens afterwards on the
		// returned rows, not in the service.
		Map<String, Object> data = Collections.EMPTY_MAP;
        Object result = ServiceUtil.callService(cn, meta, data, null);
		if (result instanceof ObjectReader) {
			ObjectReader reader = (ObjectReader) result;
			return createFilterReader(reader, filters);
		} else if (result instanceof Collection) {
			Collection list = (Collection) result;
			return createFilterReader(new ListAsReader(list), filters);
		} else if (result == null) {
			throw new NullPointerException(String.format(ResManager.loadKDString("服务（%s）的结果为空。", "DataCompInput_7", "isc-iscb-platform-core"), meta.get("number")));
		} else {
			throw new IllegalArgumentException(result.getClass().getName());
		}
	}

	/**
	 * Each item adds its left bracket, a predicate and its right bracket, then a link to the next
	 * item; e.g. two items where the first has link "OR" and brackets "(" and ")" around them give
	 * "(col1 ... OR col2 ...)", with parameters appended to values and types as each predicate is
	 * written.
	 */
	private String createFilter(Schema src_table, List<Integer> types, List<Object> values,
								List<Map<String, Object>> filter_collection) {
		StringBuilder filter = new StringBuilder();

		for (int i = 0; i < filter_collection.size(); i++) {
			Map<String, Object> obj = filter_collection.get(i);
			filter.append(StringUtil.trim(D.s(obj.get("filter_left_bracket")), ""));

			// 参数是否为“*”
			Object value = obj.get("filter_value");
			if (isIgnoredFilterItem(value)) {
				// A "*" value becomes an always-true 1=1, which keeps the item's brackets and
				// links balanced while ignoring its condition.
				filter.append(" 1=1 ");
			} else {
				Column field = getFilterField(src_table, D.s(obj.get("filter_column")));

				filter.append(field.getBinding());

				//判断参数是否为集合类型
				if (value instanceof List) {
					DataRetrieverApplication.handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get("filter_compare")));

				} else if (isArray(value)) {
					// A string that starts with "[" is parsed as a JSON array and then handled
					// like a real List value.
					List<?> list = JSON.parseObject(value.toString(), List.class);
					DataRetrieverApplication.handleListTypeParam(filter, values, field, list, types, D.s(obj.get("filter_compare")));

				} else {
					handleBaseTypeParam(filter, values, obj, field, value, types);
				}
			}

			filter.append(StringUtil.trim(D.s(obj.get("filter_right_bracket")), ""));
			// The link stored on the current item joins it to the next one; any value other than
			// "OR" gives AND, and the last item's link is never used.
			if (i < filter_collection.size() - 1) {
				filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
			}
		}

		return filter.toString().trim();
	}

	/**
	 * Each condition field is registered through SQLUtil.setRequires, and the source primary key
	 * from the copy parameters is added with value 1 when it is not already present.
	 */
	private Map<String, Object> getRequireFields(Set<String> conditionFields) {

		Map<String, Object> map;

		map = new HashMap<>(conditionFields.size());
		for (String field : conditionFields) {
			SQLUtil.setRequires(map, field);
		}
		String pk = param.getDataCopyParam().getSourcePrimaryKey();
		if (pk != null && !map.containsKey(pk)) {
			map.put(pk, 1);
		}
		return map;
	}

	/**
	 * 忽略过滤项
	 * @param value
	 * @return
	 */
	private static boolean isIgnoredFilterItem(Object value) {
		return "*".equals(value);
	}

	/**
	 * 判断参数是否为数组格式
	 *
	 * @param value
	 * @return
	 */
	private boolean isArray(Object value) {
		return value instanceof String && value.toString().startsWith("[");
	}


	/**
	 * 参数过滤字段
	 *
	 * @param table
	 * @param filterColumn
	 * @return
	 */
	private static Column getFilterField(Schema table, String filterColumn) {
		return table.getField(filterColumn);
	}

	/**
	 * 处理非集合类型参数
	 *
	 * @param filter
	 * @param values
	 * @param obj
	 * @param field
	 * @param value
	 * @param types
	 */
	private void handleBaseTypeParam(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field,
									 Object value, List<Integer> types) {
		CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);
	}

	/**
	 * 获取jdbc sql语句
	 *
	 * @param select
	 * @param filter
	 * @param tableName
	 * @return
	 */
	private String getSqlStr(String select, String filter, String tableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(select);
		sb.append(" from ").append(tableName);
		if (filter.length() > 0) {
			sb.append(" where ").append(filter);
		}
		return sb.toString();
	}

	/**
	 * 构造jdbc查询语句的字段
	 * @param tableSchema
	 * @param conditionFields
	 * @return
	 */
	private String createSelect(Schema tableSchema, Set<String> conditionFields) {
		StringBuilder select = new StringBuilder();
		Set<String> fieldSet = new HashSet<>();
		for (String field : conditionFields) {
			if (field != null && field.indexOf('.') < 0) {
			    appendColumnFormMasterTable(tableSchema, select, fieldSet, field);
			}
		}
		String primaryKeyName = tableSchema.getPrimaryKeyName();
		if (primaryKeyName != null) {
		    appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
		}
		return select.toString();
	}

	/**
	 * Duplicates are detected by binding, not by field name, so two names resolving to the same
	 * column are selected once; the comma goes before every column after the first.
	 */
	private void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet, String src) {
		Column field = tableSchema.getField(src);
		String binding = field.getBinding();
		if (!fieldSet.contains(binding)) {
			if (fieldSet.size() > 0) {
				select.append(", ");
			}
			select.append(binding);
		}
		fieldSet.add(binding);
	}

    private void removeIgnoredItems(List<Map<String, Object>> filter) {
        // Removal goes through the iterator, since removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<Map<String, Object>> it = filter.iterator(); it.hasNext();) {
            Map<String, Object> item = it.next();
            Object value = item.get("filter_value");
            if (isIgnoredFilterItem(value)) {
                it.remove();
            }
        }
    }

	/**
	 * With no filter items the reader is returned unwrapped; otherwise MarkedReader applies the
	 * Filter to each row.
	 */
	private static ObjectReader createFilterReader(ObjectReader reader, List<Map<String, Object>> filterFields) {
		if (filterFields.size() > 0) {
			reader = new MarkedReader(reader, new Filter(filterFields));
		}
		return reader;
	}

	/**
	 * Disposing the copy parameters releases what they hold, so readers from this input should not
	 * be used afterwards.
	 */
	public void dispose() {
	    param.getDataCopyParam().dispose();
	}
}
