/*
 * Reads a UTF-8 resource from the class loader line by line and imports each non-blank line with
 * ImportDynamicObject.innerImport, counting in the inherited total and success counters.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 导入随程序包（jar）发布的资源：参数为类路径上 DTS 文件的路径，逐行导入，依赖资源在前。
 */
public class JarResourceImportJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("JarResourceImportJob", JarResourceImportJob::new);

	public JarResourceImportJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		InputStream in = JarResourceImportJob.class.getClassLoader().getResourceAsStream(getParam());
		// A missing resource fails the job before anything is imported.
		if (in == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("找不到资源文件：%s", "JarResourceImportJob_0",
					"isc-iscb-platform-core", new Object[0]), getParam()));
		}
		// Closing the reader also closes the resource stream, whether the loop finishes or throws.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				SignalManager.checkCancelSignal();
				if (!line.trim().isEmpty()) {
					// total is raised before the import and success after it, so a line whose
					// import throws counts only in total; that exception is not caught here and
					// ends the run.
					total++;
					ImportDynamicObject.innerImport(line);
					success.incrementAndGet();
				}
			}
		} catch (IOException e) {
			throw new IscBizException(e);
		}
	}
}
