/*
 * Maps a variable's category to the DataType used when the flow builder declares the variable.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * 流程变量的类别（流程定义中变量的 category）。
 */
public enum DataTypeCategory {
	/**
	 * 简单值：type 为 SimpleDataTypes 的名称
	 */
	ISC_TYPE_SIMPLE_VALUE {
		@Override
		public DataType getType(String type) {
			return SimpleDataTypes.valueOf(type).getType();
		}
	},
	/**
	 * 集成对象：type 为集成对象的 id，值为一条数据（Map）
	 */
	ISC_METADATA_SCHEMA {
		@Override
		public DataType getType(String type) {
			// The type string is ignored here, so every variable of this category gets
			// DataTypes.UNKNOWN.
			return DataTypes.UNKNOWN;
		}
	};

	public abstract DataType getType(String type);
}
