package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 微服务API：请求体 data 作为微服务的参数，返回其结果。
 */
public class OpenApiFormIscMServiceApi extends AbstractDataApiBuilder {
}
