/*
 * Declares no input fields, leaving the body's condition entries undeclared, and declares an
 * optional array named data as the output.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成对象API：以请求体为查询条件，返回数据列表。
 */
public class OpenApiFormIscMetaApi extends AbstractIscApiBuilder {

	@Override
	protected List<OpenApiField> getInputFields(DynamicObject api) {
		return fields();
	}

	@Override
	protected List<OpenApiField> getOutputFields(DynamicObject api) {
		return fields(data(true, false));
	}
}
