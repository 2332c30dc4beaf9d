/*
 * Turns a list of java.sql.Types codes into DataType objects and then uses such a list to convert
 * parameter values in place, position by position. ensureValuesType takes the list getDataTypes
 * builds, or any list with a type at each value's index.
 */
package kd.isc.iscb.util.connector.server.e;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * Brings statement parameter values (read back from saved JSON) to the types of their SQL
 * parameters.
 */
public class ExecuteClassify {

	public static List<DataType> getDataTypes(List<Integer> sqlTypes) {
		// The result keeps the order of sqlTypes, so type i belongs to parameter i.
		List<DataType> list = new ArrayList<>(sqlTypes.size());
		for (Integer t : sqlTypes) {
			list.add(DataTypes.forSqlType(t));
		}
		return list;
	}

	/**
	 * Replaces each value by its value in the type at the same place.
	 */
	public static void ensureValuesType(List<Object> values, List<DataType> types) {
		// Values are replaced in the caller's list, which must support set; types must be at least
		// as long as values or get throws IndexOutOfBoundsException, and extra types are ignored.
		for (int i = 0; i < values.size(); i++) {
			values.set(i, types.get(i).narrow(values.get(i)));
		}
	}
}
