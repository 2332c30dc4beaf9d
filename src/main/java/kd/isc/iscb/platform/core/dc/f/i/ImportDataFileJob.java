/*
 * Imports an uploaded XLSX file through a scheme. run reads the bytes with readFile, parses them
 * with ReadXLSXFnc into row maps, builds a DataCopyParam whose input is those rows, and runs
 * DataCopyRunner. The counter of that parameter is kept so getJobSummary can report success,
 * failure and ignored counts. It stays null, and the summary with it, until run has built the
 * parameter.
 */
package kd.isc.iscb.platform.core.dc.f.i;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;

/**
 * Imports the rows of an XLSX file on the file service (first row: source field names) through a
 * scheme: each row is mapped and written to the scheme's target.
 */
public class ImportDataFileJob extends DataFileJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("ImportDataFileJob", ImportDataFileJob::new);

	private volatile Counter counter;

	/**
	 * param: schema (scheme id), url (the file's path on the file service).
	 */
	public ImportDataFileJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		byte[] content = readFile();
		// The script function is called directly, with a null script context and the content as
		// its only argument.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) new ReadXLSXFnc().call(null, new Object[] { content });
		DataCopyParam dc = new DataCopyParam(DataCopySchema.get(D.l(params.get("schema"))), null, null, null, rows);
		// Stored before the runner starts, so a summary asked for during the run reads this
		// counter rather than null.
		counter = dc.getCounter();
		new DataCopyRunner(dc, null).run();
	}

	@Override
	public String getJobSummary() {
		Counter c = counter;
		return c == null ? null : String.format(ResManager.loadKDString("导入完成：成功 %1$s 行，失败 %2$s 行，忽略 %3$s 行。",
				"ImportDataFileJob_0", "isc-iscb-platform-core", new Object[0]), c.getSuccessCount(), c.getFailedCount(),
				c.getIgnoredCount());
	}
}
