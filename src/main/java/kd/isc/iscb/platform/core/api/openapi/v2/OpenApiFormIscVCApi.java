/*
 * Declares a value conversion API with one required string input named value and an optional
 * string output named data.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 值转换API：传入源值 value，返回转换后的值。
 */
public class OpenApiFormIscVCApi extends AbstractIscApiBuilder {

	@Override
	protected List<OpenApiField> getInputFields(DynamicObject api) {
		return fields(new OpenApiField("value", "string", false, null, true));
	}

	@Override
	protected List<OpenApiField> getOutputFields(DynamicObject api) {
		return fields(new OpenApiField(DATA, "string"));
	}
}
