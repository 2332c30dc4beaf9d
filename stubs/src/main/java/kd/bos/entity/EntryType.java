// Stand-in for the host's entry type: rows of a child table (fentryid, fid, fseq).
package kd.bos.entity;

public class EntryType extends EntityType {
	public EntryType(String name) {
		super(name);
	}
}
