/*
 * Base for byte-stream data types whose values cannot be saved, since forSave always throws
 * UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.sf.file;

import kd.isc.iscb.util.dt.DataType;

public abstract class AbstractByteStreamType implements DataType {

	@Override
	public Object forSave(Object innerValue) {
		throw new UnsupportedOperationException();
	}

}
