/*
 * Builds a record reader for a named entity from three caller-supplied inputs: filter condition
 * rows, sort specs and a map of required fields. get turns the conditions into one parameterized
 * QFilter through parseFilter, which checks field names and brackets, casts each value to its
 * property's type and rewrites dotted paths. It also turns the sort specs into an order-by string.
 * It then picks one of three readers: a flat-row reader when only plain header fields are asked
 * for, a batched reader when TableUtil.useBatchQuery says so, and a per-id reader otherwise.
 * Whether any filter reaches into an entry property is passed on to the last two readers.
 */
package kd.isc.iscb.platform.core.connector.self;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public class RetrieveData {
  /**
   * requires must not be null, because its size and keys are read before anything else. The
   * filter, entry-filter flag and order-by string are all computed up front, even though the
   * header-only path ignores the entry-filter flag.
   */
  public static ObjectReader<Map<String, Object>> get(String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
    QFilter[] qFilters = parseFilter(entity, filter);
    boolean hasEntryFilter = checkIfContainsEntryFilter(entity, filter);
    String orderBys = parseOrderBys(orderBy);
    // On the header-only path the keys become column names for a single query, so marker keys
    // beginning with "#" or "$" are dropped. For example, {"name":1, "#x":…,
    // "$header_fields_only":true} yields the columns name and id, in HashSet order.
    if (headerFieldsOnly(entity, requires)) {
      Set<String> keys = new HashSet<String>(requires.size());
      for (String key : requires.keySet()) {
        if (!(key.startsWith("#") || key.startsWith("$"))) {
          keys.add(key);
        }
      }
      // id is always added because SelfObjectReaderX copies it into "$id".
      keys.add("id");
      String fields = StringUtil.join(keys);
      return new SelfObjectReaderX(entity, fields, qFilters, orderBys);
    }
    if (TableUtil.useBatchQuery(requires)) {
      return new SelfObjectReaderB(entity, requires, qFilters, orderBys, hasEntryFilter);
    }
    return new SelfObjectReader(entity, requires, qFilters, orderBys, hasEntryFilter);
  }

  /**
   * Returns true only when the "$header_fields_only" flag is truthy per D.x and every other key
   * not starting with "#" maps to an Integer and names a direct property of the entity. Other "$"
   * keys are not skipped here, so they must pass both tests too. A dotted key such as "entry.qty",
   * or a non-Integer value such as a nested map, makes this return false and sends the call to a
   * full reader.
   */
  private static boolean headerFieldsOnly(String entity, Map<String, Object> requires) {
    if (!D.x(requires.get("$header_fields_only"))) {
      return false;
    }
    MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
    DataEntityPropertyCollection properties = meta.getProperties();
    for (Map.Entry<String, Object> e : requires.entrySet()) {
      if ("$header_fields_only".equals(e.getKey())) {
        continue;
      }
      if (e.getKey().startsWith("#")) {
        continue;
      }
      if (!(e.getValue() instanceof Integer)) {
        return false;
      }
      if (!properties.containsKey(e.getKey())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true on the first condition whose column, up to its first dot, names an EntryProp of
   * the entity. Paths through basedata references, such as "org.name", do not count. A null or
   * empty list gives false.
   */
  private static boolean checkIfContainsEntryFilter(String entity, List<Map<String, Object>> conditionList) {
    if (CollectionUtils.isEmpty(conditionList)) {
      return false;
    }
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
    for (Map<String, Object> condition : conditionList) {
      String filter_column = D.s(condition.get("filter_column"));
      int index = filter_column.indexOf('.');
      if (index >= 0) {
        String entryName = filter_column.substring(0, index);
        DynamicProperty property = entityType.getProperty(entryName);
        if (property instanceof EntryProp) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A null or empty list returns null, not an empty array. Conditions are appended left to right
   * as brackets, field, operator, placeholders and brackets. Each condition links to the next by
   * its own filter_link: OR only when the value is exactly "OR", otherwise AND, and the last
   * condition's link is ignored. For fields a then b, where the first has link "OR", the text
   * reads a <op> ? OR b <op> ? with the parameters in the same order.
   */
  public static QFilter[] parseFilter(String entity, List<Map<String, Object>> conditionList) {
    if (CollectionUtils.isEmpty(conditionList)) {
      return null;
    }
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
    StringBuilder sql = new StringBuilder();
    List<Object> params = new ArrayList<Object>();
    for (int i = 0; i < conditionList.size(); i++) {
      Map<String, Object> map = conditionList.get(i);
      sql.append(checkBrackets(map.get("filter_left_bracket"), '('));
      String field = D.s(map.get("filter_column"));
      String filterCompare = D.s(map.get("filter_compare"));
      String compare = CommonUtil.parseCompareType(filterCompare);
      // cast runs first so the value already matches the property type when parseCompareValue
      // adapts it to the operator.
      Object filterValue = cast(entityType, field, map.get("filter_value"));
      Object value = CommonUtil.parseCompareValue(filterCompare, filterValue);
      sql.append(formatFieldName(entityType, checkFieldName(field))).append(' ').append(compare).append(' ');
      // A collection becomes one placeholder per element inside parentheses. A three-element list
      // gives (?, ?, ?) and adds three parameters.
      if (value instanceof Collection) {
        Collection<?> c = (Collection<?>) value;
        sql.append('(').append(CommonUtil.join(c.size(), "?", ", ")).append(')');
        params.addAll(c);
      } else if (value != null) {
        sql.append(" ? ");
        params.add(value);
      } else if (!(compare.equals("is null") || compare.equals("is not null"))) {
        throw new IscBizException(String.format(ResManager.loadKDString("过滤字段%s值为null，请检查数据是否规范。", "RetrieveData_9", "isc-iscb-platform-core"), field));
      }
      sql.append(checkBrackets(map.get("filter_right_bracket"), ')'));
      if (i != (conditionList.size() - 1)) {
        sql.append("OR".equals(map.get("filter_link")) ? " OR " : " AND ");
      }
    }
    // All conditions are combined into a single QFilter, returned in a one-element array.
    return new QFilter[] {QFilter.of(sql.toString(), params.toArray())};
  }

  /**
   * Rewrites a dotted field path for the query. After each multi-basedata segment it inserts
   * "fbasedataid.", so "tags.name", where tags is a MulBasedataProp, becomes
   * "tags.fbasedataid.name". A path without a dot is returned unchanged.
   */
  private static String formatFieldName(EntityType entityType, String fieldFullName) {
    StringBuilder newField = new StringBuilder();
    innerFormat(entityType, fieldFullName, newField);
    return newField.toString();
  }

  private static void innerFormat(EntityType entityType, String fieldFullName, StringBuilder newField) {
    int index = fieldFullName.indexOf('.');
    if (index < 0) {
      newField.append(fieldFullName);
    } else {
      String propertyName = fieldFullName.substring(0, index);
      newField.append(propertyName).append('.');
      DynamicProperty property = entityType.getProperty(propertyName);
      if (property instanceof MulBasedataProp) {
        newField.append("fbasedataid").append('.');
      }
      // The remainder of the path is resolved against the referenced or entry type. Any other
      // property kind makes findPropertyType throw.
      EntityType propertyType = findPropertyType(entityType, property);
      innerFormat(propertyType, fieldFullName.substring(index + 1), newField);
    }
  }

  /**
   * Basedata and multi-basedata properties are resolved through the metadata cache by their
   * complex type's name. An entry property uses its collection item type.
   */
  private static EntityType findPropertyType(EntityType entityType, DynamicProperty property) {
    if (property instanceof BasedataProp) {
      String name = ((BasedataProp) property).getComplexType().getName();
      return EntityMetadataCache.getDataEntityType(name);
    } else if (property instanceof EntryProp) {
      DynamicObjectType entryType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
      return (EntityType) entryType;
    } else if (property instanceof MulBasedataProp) {
      String name = ((MulBasedataProp) property).getComplexType().getName();
      return EntityMetadataCache.getDataEntityType(name);
    } else {
      throw new IllegalArgumentException(String.format(ResManager.loadKDString("只支持引用或分录类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件。", "RetrieveData_11", "isc-iscb-platform-core"), entityType.getName(), property.getName()));
    }
  }

  /**
   * Returns null for a null or empty list. Otherwise it returns each "field mode" pair, joined by
   * commas, so two specs give "number desc,id asc".
   */
  private static String parseOrderBys(List<Map<String, String>> orderByList) {
    if (CollectionUtils.isEmpty(orderByList)) {
      return null;
    }
    StringBuilder sBuilder = new StringBuilder();
    for (Map<String, String> order : orderByList) {
      if (sBuilder.length() > 0) {
        sBuilder.append(',');
      }
      sBuilder.append(checkFieldName(order.get("sort_field"))).append(' ').append(checkSortMode(order.get("sort_mode")));
    }
    return sBuilder.toString();
  }

  /**
   * Only letters, digits, underscore and dot are allowed. These names are spliced directly into
   * query text, so any other character throws. A null name passes through.
   */
  private static String checkFieldName(String name) {
    if (name != null) {
      for (int i = 0; i < name.length(); i++) {
        char c = name.charAt(i);
        if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.')) {
          throw new IllegalArgumentException(String.format("Invalid field name: %s", name));
        }
      }
    }
    return name;
  }

  /**
   * Accepts null, blank, or asc/desc in any case. It returns the original untrimmed string.
   */
  private static String checkSortMode(String mode) {
    if (mode == null) {
      return mode;
    }
    String m = mode.trim();
    if (m.isEmpty() || "asc".equalsIgnoreCase(m) || "desc".equalsIgnoreCase(m)) {
      return mode;
    }
    throw new IllegalArgumentException(String.format("Invalid sort mode: %s", mode));
  }

  /**
   * The value may contain only the given bracket character and whitespace: "(( " passes, "(a"
   * throws. A null value becomes "".
   */
  private static Object checkBrackets(Object value, char bracket) {
    String s = value != null ? value.toString() : "";
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != bracket && !Character.isWhitespace(c)) {
        throw new IllegalArgumentException(String.format("Invalid bracket: %s", s));
      }
    }
    return trim(value);
  }

  /**
   * Only replaces null with an empty string; whitespace is not stripped.
   */
  public static Object trim(Object value) {
    return value != null ? value : "";
  }

  /**
   * Lists and arrays are cast element by element, recursively, and keep their container kind. A
   * string wrapped in square brackets is parsed as a JSON list, so "[1,2]" becomes a list of two
   * cast values. Any other value is cast singly, and null stays null.
   */
  public static Object cast(EntityType entityType, String field, Object oldValue) {
    if (oldValue == null) {
      return null;
    }
    if (oldValue instanceof List) {
      return castList(entityType, field, (List<?>) oldValue);
    }
    if (oldValue instanceof Object[]) {
      return castArray(entityType, field, (Object[]) oldValue);
    }
    String s = oldValue.toString();
    if (s.startsWith("[") && s.endsWith("]")) {
      List list = JSON.parseObject(s, List.class);
      return castList(entityType, field, list);
    }

    return castSingleValue(entityType, field, oldValue);
  }

  /**
   * For a basedata property, the value is converted to the type of its referenced id property. A
   * multi-language value given as a Map yields the entry for the current language name. Any
   * conversion failure is rethrown as IllegalArgumentException, naming the field, the value and
   * the property class.
   */
  public static Object castSingleValue(EntityType entityType, String field, Object oldValue) {
    Object property = getProperty(entityType, field);
    if (property instanceof BasedataProp) {
      property = ((BasedataProp) property).getRefIdProp();
    }
    String s = null;

    try {
      if (oldValue == null) {
        return null;
      } else if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
        return ((Map) oldValue).get(Lang.get().name());
      } else if (property instanceof DateTimeProp) {
        return D.t(oldValue);
      } else if (property instanceof LongProp || property instanceof BigIntProp) {
        return D.l(oldValue);
      } else if (property instanceof IntegerProp) {
        return D.i(oldValue);
      } else if (property instanceof BooleanProp) {
        return D.x(oldValue);
      } else if (property instanceof VarcharProp && (s = D.s(oldValue)) != null) {
        return s;
      } else if (property instanceof TextProp) {
        return oldValue.toString();
      } else if (property instanceof DecimalProp) {
        return D.n(oldValue);
      } else {
        return oldValue;
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型。", "RetrieveData_10", "isc-iscb-platform-core"), field, oldValue, property.getClass()), e);
    }
  }

  /**
   * Walks a dotted path recursively through basedata, entry and multi-basedata types and returns
   * the leaf property. For "entry.material.number", it steps to the entry item type, then to the
   * material's entity type, then returns the number property.
   */
  public static DynamicProperty getProperty(EntityType entityType, String field) {
    int index = field.indexOf('.');
    if (index < 0) {
      return entityType.getProperty(field);
    }
    DynamicProperty property = entityType.getProperty(field.substring(0, index));
    if (property instanceof BasedataProp) {
      String name = ((BasedataProp) property).getComplexType().getName();
      MainEntityType type = EntityMetadataCache.getDataEntityType(name);
      return getProperty(type, field.substring(index + 1));
    } else if (property instanceof EntryProp) {
      DynamicObjectType type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
      return getProperty((EntityType) type, field.substring(index + 1));
    } else if (property instanceof MulBasedataProp) {
      String name = ((MulBasedataProp) property).getComplexType().getName();
      MainEntityType type = EntityMetadataCache.getDataEntityType(name);
      return getProperty(type, field.substring(index + 1));
    } else {
      throw new IllegalArgumentException(String.format(ResManager.loadKDString("只支持引用或分录类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件。", "RetrieveData_11", "isc-iscb-platform-core"), entityType.getName(), property.getName()));
    }
  }

  /**
   * Builds a new list, casting each element through cast so nested lists or JSON strings are
   * handled too.
   */
  private static Object castList(EntityType entityType, String field, List<?> array) {
    List<Object> list = new ArrayList<Object>(array.size());
    for (Object item : array) {
      list.add(cast(entityType, field, item));
    }
    return list;
  }

  /**
   * Builds a new array of the same length, with each element passed through cast.
   */
  private static Object castArray(EntityType entityType, String field, Object[] array) {
    Object[] ret = new Object[array.length];
    Object item;
    for (int i = 0; i < array.length; i++) {
      item = array[i];
      ret[i] = cast(entityType, field, item);
    }
    return ret;
  }
}
