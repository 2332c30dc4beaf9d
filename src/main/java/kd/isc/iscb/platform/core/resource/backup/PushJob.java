/*
 * Backs up a resource package by loading each resource listed in its entries and exporting them
 * all into one file named after the package id. All loading comes first. total is set to the
 * resource count, and success jumps to it only after the file is written, so progress stays at
 * zero until then.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 备份资源包：把资源包（isc_res_packages，参数为其标识）的主资源连同其依赖资源导出到备份目录的 &lt;标识&gt;.dts 文件。
 * 备份目录取系统属性 isc.backup.dir，未设置时为临时目录下的 iscb_backup。
 */
public class PushJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("PushJob", PushJob::new);

	public PushJob(String title, String param) {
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

	static File getBackupFile(String packagesId) {
		// Example: with isc.backup.dir unset, the file lies in iscb_backup under java.io.tmpdir
		// and is named after the package id with the extension .dts.
		String dir = System.getProperty("isc.backup.dir", System.getProperty("java.io.tmpdir") + File.separator + "iscb_backup");
		return new File(dir, D.l(packagesId) + ".dts");
	}

	@Override
	public void run() {
		DynamicObject packages = BusinessDataServiceHelper.loadSingle(D.l(getParam()), "isc_res_packages");
		List<DynamicObject> resources = new ArrayList<DynamicObject>();
		for (DynamicObject res : packages.getDynamicObjectCollection("entryentity")) {
			// Cancel is checked per resource only while loading. Once the export starts it runs to
			// the end.
			SignalManager.checkCancelSignal();
			// The number of the resource type names the entity that is used both to parse the
			// stored primary key and to load the record.
			String entity = res.getDynamicObject("res_type").getString("number");
			resources.add(BusinessDataServiceHelper.loadSingle(FileResourceUtil.parseResPK(res.getString("res_pk"), entity), entity));
		}
		total = resources.size();
		File file = getBackupFile(getParam());
		try {
			// Creates the backup directory on first use. newOutputStream then truncates any
			// earlier backup of the same package.
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				ExportDynamicObject.export(out, resources.toArray(new DynamicObject[0]), true);
			}
		} catch (IOException e) {
			throw new IscBizException(e);
		}
		// Reached only after the export and the stream close succeed, so a failed export leaves
		// success at zero.
		success.set(total);
	}
}
