/*
 * Records an index as its name, a uniqueness flag and column names in the order they are added;
 * toString shows a unique index IDX_A on a and b as UNIQUE IDX_A[a, b].
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

/**
 * 表上的一个索引：名称、是否唯一、按次序的列。
 */
public class Index {

	private final String name;
	private final boolean unique;
	private final List<String> columns = new ArrayList<String>();

	public Index(String name, boolean unique) {
		this.name = name;
		this.unique = unique;
	}

	public void addColumn(String column) {
		columns.add(column);
	}

	@Override
	public String toString() {
		return (unique ? "UNIQUE " : "") + name + columns;
	}
}
