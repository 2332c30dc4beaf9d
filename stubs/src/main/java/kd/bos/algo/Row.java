// Stand-in for the host's data-set row: values by index or column name.
package kd.bos.algo;

public class Row {

	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String name) {
		return values[meta.indexOf(name)];
	}
}
