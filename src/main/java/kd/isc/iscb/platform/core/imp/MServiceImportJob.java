/*
 * Runs FileResourceImportJob's import limited by accepts to isc_apic_mservice resources; rows of
 * other entities stay READY for another job.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 导入一条导入记录中的微服务API（isc_apic_mservice）资源。
 */
public class MServiceImportJob extends FileResourceImportJob {

	/**
	 * Its own factory type lets a stored job be rebuilt as this subclass.
	 */
	public static final JobFactory FACTORY = new SimpleJobFactory("MServiceImportJob",
			(title, param) -> new MServiceImportJob(D.l(param), title));

	public MServiceImportJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected boolean accepts(String entity) {
		return "isc_apic_mservice".equals(entity);
	}
}
