// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {
	String getEntityId();

	FormShowParameter getFormShowParameter();

	void openUrl(String url);

	void showForm(FormShowParameter parameter);

	void showSuccessNotification(String msg);

	void showSuccessNotification(String msg, int millis);

	void showTipNotification(String msg, int millis);
}
