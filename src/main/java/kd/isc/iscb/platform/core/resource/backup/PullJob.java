/*
 * Restores a backed-up resource package by reading the file PushJob wrote for the same package id
 * and importing it line by line. Progress uses the inherited total and success counters.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 恢复资源包的备份：逐行导入 PushJob 写出的 &lt;标识&gt;.dts 文件（依赖资源在前），参数为资源包标识。
 */
public class PullJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("PullJob", PullJob::new);

	public PullJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		return D.l(getParam());
	}

	@Override
	public void run() {
		// Uses the same path rule as PushJob, so both jobs need the same isc.backup.dir setting to
		// find the file.
		File file = PushJob.getBackupFile(getParam());
		List<String> lines;
		try {
			// The whole file is read into memory. An IOException, such as a missing backup, is
			// wrapped in IscBizException before anything is imported.
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IscBizException(e);
		}
		total = lines.size();
		for (String line : lines) {
			// Checked before each line, so a cancel stops between imports and the lines already
			// imported stay imported.
			SignalManager.checkCancelSignal();
			ImportDynamicObject.innerImport(line);
			success.incrementAndGet();
		}
	}
}
