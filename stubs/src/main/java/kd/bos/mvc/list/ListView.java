// Stand-in for the host platform's list view. There is no UI here: the view records what it is asked to do, in order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ListView implements IFormView {
	private final String billFormId;
	private final FormShowParameter showParameter = new FormShowParameter();
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	public ListView(String billFormId) {
		this.billFormId = billFormId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public List<String> getCalls() {
		return new ArrayList<>(calls);
	}

	@Override
	public String getEntityId() {
		return billFormId;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public void openUrl(String url) {
		calls.add("openUrl " + url);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		calls.add("showForm " + parameter);
	}

	@Override
	public void showSuccessNotification(String msg) {
		calls.add("success " + msg);
	}

	/**
	 * Here the duration is ignored, as in showTipNotification; the platform shows the notice for
	 * that long.
	 */
	@Override
	public void showSuccessNotification(String msg, int millis) {
		calls.add("success " + msg);
	}

	@Override
	public void showTipNotification(String msg, int millis) {
		calls.add("tip " + msg);
	}
}
