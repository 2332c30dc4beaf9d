// Stand-in for the host's data-set field: a column name.
package kd.bos.algo;

public class Field {

	private final String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
