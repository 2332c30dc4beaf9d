/*
 * Holds the steps of one scheme as debugger lines. A line's number is its position in the order
 * the step was first registered. Methods are synchronized because copy threads register steps and
 * the debugger reads them at the same time.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.isc.iscb.util.debugger.DebuggableResource;

/**
 * The steps of one data copy scheme, one line each, as the debugger shows them.
 */
public class DataCopyDebuggableResource extends DebuggableResource {

	/**
	 * The key DataCopyDebugger registers this resource under.
	 */
	private final String resourceId;
	private final List<String> lineIds = new ArrayList<String>();
	private final List<String> texts = new ArrayList<String>();

	DataCopyDebuggableResource(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceId() {
		return resourceId;
	}

	synchronized void register(String lineId, String text) {
		int i = lineIds.indexOf(lineId);
		if (i < 0) {
			lineIds.add(lineId);
			texts.add(text);
		} else {
			texts.set(i, text);
		}
	}

	/**
	 * 1-based line of the step, 0 when it was never registered.
	 */
	synchronized int getLineNumber(String lineId) {
		// indexOf gives -1 for an unknown step, hence 0.
		return lineIds.indexOf(lineId) + 1;
	}

	/**
	 * Every line from 1 to the count, in order.
	 */
	synchronized Set<Integer> getLines() {
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (int i = 1; i <= lineIds.size(); i++) {
			set.add(i);
		}
		return set;
	}

	@Override
	public synchronized String getLine(int line) {
		// A line out of range gives an empty text.
		return line < 1 || line > texts.size() ? "" : texts.get(line - 1);
	}

	@Override
	public synchronized int getLineCount() {
		return texts.size();
	}
}
