/*
 * Shared helpers for operation results and SQL filters. check turns a failed OperationResult into
 * one exception. formatDataType and the two compare helpers translate names into integration or
 * query terms, and filterCompareHandle passes a single-value condition to
 * DataRetrieverApplication. parseCompareType and parseCompareValue are meant to be applied to the
 * same compare code together.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CommonUtil {

	/**
	 * 操作失败时抛出异常，异常信息为各条错误或校验信息。
	 */
	public static void check(OperationResult result) {
		if (!result.isSuccess()) {
			// Messages are joined with newlines and no leading separator. A failed result with no
			// infos throws with an empty message.
			StringBuilder message = new StringBuilder();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				if (message.length() > 0) {
					message.append('\n');
				}
				message.append(info.getMessage());
			}
			throw new IscBizException(message.toString());
		}
	}

	/**
	 * 跳过权限校验的操作选项。
	 */
	public static OperateOption getSkipPermissionOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		return option;
	}

	/**
	 * null、空白文本、空集合、空Map都算空。
	 */
	public static boolean isEmpty(Object value) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// A non-empty collection or map is never empty. Any other value, including numbers, is
		// judged only by whether D.s yields null.
		return D.s(value) == null;
	}

	/**
	 * 实体属性的Java类型名转换为集成的数据类型名，如Long为LONG、BigDecimal为DECIMAL、Date为DATETIME。
	 */
	public static String formatDataType(String javaType) {
		// Names are matched case-sensitively, and a null javaType throws from the switch.
		switch (javaType) {
			case "int":
			case "Integer":
			case "short":
			case "Short":
				return "INTEGER";
			case "long":
			case "Long":
				return "LONG";
			case "BigDecimal":
			case "double":
			case "Double":
			case "float":
			case "Float":
				return "DECIMAL";
			case "Date":
			case "Timestamp":
				return "DATETIME";
			case "boolean":
			case "Boolean":
				return "BOOLEAN";
			default:
				// Unlisted types are upper-cased. For example, String becomes STRING, and integer
				// in lower case becomes INTEGER only by this path.
				return javaType.toUpperCase();
		}
	}

	/**
	 * n个item以sep连接，如join(3, "?", ", ")为"?, ?, ?"。
	 */
	public static String join(int n, String item, String sep) {
		StringBuilder sb = new StringBuilder();
		// An n of 0 or less gives an empty string.
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * 过滤条件的比较符转换为查询的比较符：STARTS_WITH等为like/not like，IS_NULL为is null，其他原样。
	 */
	public static String parseCompareType(String compare) {
		// A null compare throws from the switch. Unknown codes such as >= pass through unchanged.
		switch (compare) {
			case "STARTS_WITH":
			case "CONTAINS":
			case "ENDS_WITH":
				return "like";
			case "NOT_STARTS_WITH":
			case "NOT_CONTAINS":
			case "NOT_ENDS_WITH":
				return "not like";
			case "IS_NULL":
				return "is null";
			case "IS_NOT_NULL":
				return "is not null";
			default:
				return compare;
		}
	}

	/**
	 * 与parseCompareType配对的比较值：like类加上%，is null类没有值。
	 */
	public static Object parseCompareValue(String compare, Object value) {
		switch (compare) {
			case "STARTS_WITH":
			case "NOT_STARTS_WITH":
				// For example, STARTS_WITH with ab gives ab%, CONTAINS gives %ab%, and ENDS_WITH
				// gives %ab.
				return value + "%";
			case "CONTAINS":
			case "NOT_CONTAINS":
				return "%" + value + "%";
			case "ENDS_WITH":
			case "NOT_ENDS_WITH":
				return "%" + value;
			case "IS_NULL":
			case "IS_NOT_NULL":
				// is null and is not null take no parameter, so null here means no value is bound.
				return null;
			default:
				return value;
		}
	}

	/**
	 * 单值过滤条件（比较符取自条件项的filter_compare）写入SQL，参数与类型按占位符顺序加入values、types。
	 */
	public static void filterCompareHandle(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field, Object value,
			List<Integer> types) {
		String compare = D.s(obj.get("filter_compare"));
		// An empty filter_compare falls back to =. The code is passed on as it is and does not go
		// through parseCompareType.
		DataRetrieverApplication.handleBaseTypeParam(filter, values, StringUtil.isEmpty(compare) ? "=" : compare, field, value, types);
	}
}
