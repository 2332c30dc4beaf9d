package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 脚本API：请求体 data 作为脚本的输入，返回脚本结果。
 */
public class OpenApiFromIscScriptApi extends AbstractDataApiBuilder {
}
