/*
 * Immutable description of one property of an integration object, serialized as an item of the
 * properties list. The JSONField annotation makes fastjson write the data type under data_type,
 * the key that EntrySetter.PROPERTIES reads.
 */
package kd.isc.iscb.platform.core.meta;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 集成对象的一个属性（序列化为元数据信息中 properties 的一项）。
 */
public class PropInfo {

	private final int index;
	private final String name;
	private final String dataType;
	private final String label;

	public PropInfo(int index, String name, String dataType, String label) {
		this.index = index;
		this.name = name;
		this.dataType = dataType;
		this.label = label;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	@JSONField(name = "data_type")
	public String getDataType() {
		return dataType;
	}

	public String getLabel() {
		return label;
	}
}
