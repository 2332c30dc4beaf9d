// Stand-in for the host platform's OLAP save command: the dimensions and measures of the rows written.
package kd.bos.olap.dataSources;

import java.util.List;

public class SaveCommandInfo {
	private List<String> dimensions;
	private List<String> measures;

	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions;
	}

	public void setMeasures(List<String> measures) {
		this.measures = measures;
	}

	@Override
	public String toString() {
		return "save " + measures + " by " + dimensions;
	}
}
