/*
 * Declares the parameters of a trigger API by execution_type. PUSH takes a required data array and
 * other types declare no input; the output is one optional data structure. This matches what
 * CheckApiParamUtil.checkTriggerInput enforces at call time.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 启动方案API：PUSH 传入 data 数据列表，EXECUTE 以请求体为方案参数；返回执行结果。
 */
public class OpenApiFormIscDCTriggerApi extends AbstractIscApiBuilder {

	@Override
	protected List<OpenApiField> getInputFields(DynamicObject api) {
		return "PUSH".equals(api.getString("execution_type")) ? fields(data(true, true)) : fields();
	}

	@Override
	protected List<OpenApiField> getOutputFields(DynamicObject api) {
		return fields(data(false, false));
	}
}
