// Stand-in for the host platform's OpenAPI save result: one row error.
package kd.bos.openapi.api.result;

public class ApiSaveRowErrorData {
	private final Object rowMsg;

	public ApiSaveRowErrorData(Object rowMsg) {
		this.rowMsg = rowMsg;
	}

	public Object getRowMsg() {
		return rowMsg;
	}
}
