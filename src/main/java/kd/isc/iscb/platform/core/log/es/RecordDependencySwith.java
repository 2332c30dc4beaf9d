/*
 * Reports whether the es_record_dependency app parameter is exactly "true"; any other value, and
 * null, gives false.
 */
package kd.isc.iscb.platform.core.log.es;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;

/**
 * 从ES还原的日志对象是否加上标记（应用参数es_record_dependency为true时）。
 */
public class RecordDependencySwith {

	public static boolean needRecord() {
		return "true".equals(AppParameterServiceHelper.getParameterFromCache("es_record_dependency"));
	}
}
