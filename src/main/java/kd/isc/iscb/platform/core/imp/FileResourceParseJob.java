/*
 * Reuses ImportPackagesParseJob's parsing unchanged and only ties it to its own factory type, so a
 * stored job can be rebuilt from its title and parameter.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.resource.packages.ImportPackagesParseJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 解析导入记录所附的资源文件（.dts 文件打成的 zip），把每个资源登记为待导入行。
 */
public class FileResourceParseJob extends ImportPackagesParseJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("FileResourceParseJob",
			(title, param) -> new FileResourceParseJob(D.l(param), title));

	public FileResourceParseJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
