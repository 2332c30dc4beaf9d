/*
 * Data loading node whose stage function pushes data to the target of the given scheme.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import kd.isc.iscb.platform.core.sf.res.dc.PushFunction;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 数据加载：把数据写入集成方案的目标，写入的行数存入 tar_var。
 */
public class DataLoaderParser extends DataStageParser {

	@Override
	NativeFunction stage(long schemaId) {
		return new PushFunction(schemaId);
	}
}
