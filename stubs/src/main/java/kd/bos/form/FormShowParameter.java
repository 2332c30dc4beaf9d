// Stand-in for the host platform's form show parameters (there is no UI here; a view records what it is asked to show).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, String> customParams = new LinkedHashMap<>();
	private String formId;
	private OperationStatus status;
	private CloseCallBack closeCallBack;
	private String serviceAppId = "iscb";

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setCustomParam(String key, String value) {
		customParams.put(key, value);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public String getServiceAppId() {
		return serviceAppId;
	}

	@Override
	public String toString() {
		return "form " + formId + " " + status + " " + openStyle + " " + customParams + " callback " + closeCallBack;
	}
}
