package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 服务流程API：请求体 data 作为流程的输入，返回流程结果。
 */
public class OpenApiFormIscFlowApi extends AbstractDataApiBuilder {
}
