/*
 * Wraps another row reader, passing read and close straight through while reporting a total fixed
 * at construction.
 */
package kd.isc.iscb.platform.core.datacomp.builder;

import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

/**
 * A reader of table rows whose total was counted beforehand.
 */
public class TableObjectReader implements ObjectReader<Map<String, Object>> {

	private final ObjectReader<? extends Map<String, Object>> reader;
	private final int totalCount;

	public TableObjectReader(ObjectReader<? extends Map<String, Object>> reader, int totalCount) {
		this.reader = reader;
		this.totalCount = totalCount;
	}

	@Override
	public Map<String, Object> read() {
		return reader.read();
	}

	@Override
	public int getTotalCount() {
		// Returned exactly as given; it is never checked against the number of rows actually read.
		return totalCount;
	}

	@Override
	public void close() {
		reader.close();
	}
}
