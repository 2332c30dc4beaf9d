// Stand-in for the host platform's OpenAPI definition types.
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	WSDL("WSDL");

	private final String code;

	ApiDefType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
