/*
 * Registers type PackagesExportJob, restored through the PackagesExportJob constructor that takes
 * title, then param.
 */
package kd.isc.iscb.platform.core.resource.packages;

import kd.isc.iscb.platform.core.solution.SimpleJobFactory;

/**
 * 资源包导出作业的工厂。
 */
public class PackagesExportJobFactory extends SimpleJobFactory {

	public PackagesExportJobFactory() {
		super("PackagesExportJob", PackagesExportJob::new);
	}
}
