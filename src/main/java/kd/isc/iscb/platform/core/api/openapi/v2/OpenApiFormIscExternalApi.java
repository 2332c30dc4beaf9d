package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 外部API：请求体 data 转给外部API，返回其结果。
 */
public class OpenApiFormIscExternalApi extends AbstractDataApiBuilder {
}
