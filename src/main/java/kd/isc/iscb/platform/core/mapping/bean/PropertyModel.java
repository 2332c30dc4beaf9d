/*
 * Holds one property of an integration object as PropertyUtil builds it: a name prefixed with its
 * parent path, a description carrying the parent labels, and, for an entries property, its child
 * properties.
 */
package kd.isc.iscb.platform.core.mapping.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 集成对象的一个属性：名称、带上级路径的说明和（分录的）子属性。
 */
public class PropertyModel {

	private final String name;
	private final String detailedDesc;
	/**
	 * Keeps insertion order, so children follow the order of the entry rows. The map is returned
	 * live and is filled by the caller through getChildProps.
	 */
	private final Map<String, PropertyModel> childProps = new LinkedHashMap<>();

	public PropertyModel(String name, String detailedDesc) {
		this.name = name;
		this.detailedDesc = detailedDesc;
	}

	public String getName() {
		return name;
	}

	public String getDetailedDesc() {
		return detailedDesc;
	}

	public Map<String, PropertyModel> getChildProps() {
		return childProps;
	}
}
