// Stand-in for the host platform's OpenAPI save result: the outcome for one bill of the batch.
package kd.bos.openapi.api.result;

import java.util.List;

public class ApiSaveItemData {
	private final int billIndex;
	private final Object id;
	private final String type;
	private final boolean billStatus;
	private final List<ApiSaveRowErrorData> errors;

	public ApiSaveItemData(int billIndex, Object id, String type, boolean billStatus, List<ApiSaveRowErrorData> errors) {
		this.billIndex = billIndex;
		this.id = id;
		this.type = type;
		this.billStatus = billStatus;
		this.errors = errors;
	}

	public int getBillIndex() {
		return billIndex;
	}

	public Object getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public boolean isBillStatus() {
		return billStatus;
	}

	public List<ApiSaveRowErrorData> getErrors() {
		return errors;
	}
}
