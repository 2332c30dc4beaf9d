/*
 * Gives APIs that pass a body straight through a shared parameter shape: both input and output are
 * a single optional data structure, not an array, whatever the API record holds.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以请求体 data 为输入、返回结果 data 的集成API（脚本、服务流程、外部API、微服务）。
 */
public abstract class AbstractDataApiBuilder extends AbstractIscApiBuilder {

	@Override
	protected List<OpenApiField> getInputFields(DynamicObject api) {
		return fields(data(false, false));
	}

	@Override
	protected List<OpenApiField> getOutputFields(DynamicObject api) {
		return fields(data(false, false));
	}
}
