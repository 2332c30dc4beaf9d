// Stand-in for the host's data set: a forward-only iterator over query rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {

	private final RowMeta meta;
	private final Iterator<Object[]> rows;

	/** rows.get(0) holds the column names. */
	public DataSet(List<Object[]> rows) {
		this.meta = new RowMeta(rows.get(0));
		this.rows = rows.subList(1, rows.size()).iterator();
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Row next() {
		return new Row(meta, rows.next());
	}

	@Override
	public void close() {
		// rows are held in memory
	}
}
