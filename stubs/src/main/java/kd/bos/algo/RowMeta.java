// Stand-in for the host's data-set row metadata: the column names.
package kd.bos.algo;

public class RowMeta {

	private final Field[] fields;

	public RowMeta(Object[] names) {
		fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(String.valueOf(names[i]));
		}
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public int indexOf(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("no field " + name);
	}
}
