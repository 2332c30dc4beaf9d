/*
 * Both refresh forms take the done count and the total; the second also takes the not-exist,
 * not-update and not-same counts.
 */
package kd.isc.iscb.platform.core.datacomp.util;

/**
 * Shows the progress of a comparison or compensation to the page that started it.
 */
public interface IProgressRefresher {

	int refresh(int done, int total);

	int refresh(int i, int total, int noExist, int noUpdate, int noSame);

	void reset();

	void notifyError();

	void notifyCancel();

	void setCount(int sucCount, int errCount);
}
