/*
 * Data conversion node whose stage function converts data by the mapping of the given scheme.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import kd.isc.iscb.platform.core.sf.res.dc.ConvertFunction;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 数据转换：按集成方案的映射转换数据。
 */
public class DataConversionParser extends DataStageParser {

	@Override
	NativeFunction stage(long schemaId) {
		return new ConvertFunction(schemaId);
	}
}
