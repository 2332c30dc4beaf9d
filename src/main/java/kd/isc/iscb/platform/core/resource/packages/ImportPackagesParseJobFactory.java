/*
 * Factory for ImportPackagesParseJob. The lambda passes D.l(param) first and the title second, the
 * reverse of the order restore receives them.
 */
package kd.isc.iscb.platform.core.resource.packages;

import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 资源包导入解析作业的工厂，参数为导入记录（isc_dts_imp_packages）的标识。
 */
public class ImportPackagesParseJobFactory extends SimpleJobFactory {

	public ImportPackagesParseJobFactory() {
		super("ImportPackagesParseJob", (title, param) -> new ImportPackagesParseJob(D.l(param), title));
	}
}
