// Stand-in for the host platform's OpenAPI save result.
package kd.bos.openapi.api.result;

import java.util.List;

public class ApiSaveResult {
	private final List<ApiSaveItemData> result;

	public ApiSaveResult(List<ApiSaveItemData> result) {
		this.result = result;
	}

	public List<ApiSaveItemData> getResult() {
		return result;
	}
}
