// Stand-in for the host platform's OLAP select command: dimensions, measures, filters and options.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The command is only recorded and shown by toString; no query runs, since each OlapCommand call
 * here fails.
 */
public class SelectCommandInfo {
	private final List<String> dims = new ArrayList<>();
	private final List<String> measures = new ArrayList<>();
	private final Map<String, List<String>> filters = new LinkedHashMap<>();
	private boolean excludeNull;
	private boolean excludeNullOrDefault;
	private boolean excludeDynamicCalcResult;

	public void addDims(String[] names) {
		dims.addAll(Arrays.asList(names));
	}

	public void addMeasures(String[] names) {
		measures.addAll(Arrays.asList(names));
	}

	public void addFilter(String dim, String[] members) {
		filters.computeIfAbsent(dim, k -> new ArrayList<>()).addAll(Arrays.asList(members));
	}

	public void setExcludeNull(boolean excludeNull) {
		this.excludeNull = excludeNull;
	}

	public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
		this.excludeNullOrDefault = excludeNullOrDefault;
	}

	public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
		this.excludeDynamicCalcResult = excludeDynamicCalcResult;
	}

	@Override
	public String toString() {
		return "select " + measures + " by " + dims + " where " + filters + " (excludeNull=" + excludeNull
				+ ", excludeNullOrDefault=" + excludeNullOrDefault + ", excludeDynamicCalc=" + excludeDynamicCalcResult + ")";
	}
}
