/*
 * Declares the parameters of a scheme API by its type. TRANSFER and PUSH take a required data
 * array, other types declare no input fields, and every type returns an optional data array.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成方案API：PULL、EXECUTE 以请求体为查询参数；TRANSFER、PUSH 传入 data 数据列表；都返回数据列表。
 */
public class OpenApiFormIscDCSchemaApi extends AbstractIscApiBuilder {

	@Override
	protected List<OpenApiField> getInputFields(DynamicObject api) {
		String type = api.getString("type");
		return "TRANSFER".equals(type) || "PUSH".equals(type) ? fields(data(true, true)) : fields();
	}

	@Override
	protected List<OpenApiField> getOutputFields(DynamicObject api) {
		return fields(data(true, false));
	}
}
