/*
 * run walks the READY rows of the dependency table and then the main table; importOne parses each
 * row's JSON, lets accepts filter by entity, imports or skips it and writes the row's new state.
 * Three per-job counters feed getJobSummary, which run stores on the import record with
 * FileResourceUtil.setImported.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入一条导入记录中已解析（READY）的资源：先依赖资源（T_ISCB_DTS_IMP_RRS2），再主资源（T_ISCB_DTS_IMP_MRS2），
 * 按导入控制应跳过的标为 IGNORED，其余导入后标为 IMPORTED，出错的标为 FAILED。
 */
public class FileResourceImportJob extends AbstractFileResourceJob {

	private static final Log LOG = LogFactory.getLog(FileResourceImportJob.class);

	public static final JobFactory FACTORY = new SimpleJobFactory("FileResourceImportJob",
			(title, param) -> new FileResourceImportJob(D.l(param), title));

	/**
	 * Order matters: dependency resources are imported before the main resources that rely on
	 * them.
	 */
	private static final String[] TABLES = { "T_ISCB_DTS_IMP_RRS2", "T_ISCB_DTS_IMP_MRS2" };

	private final AtomicInteger imported = new AtomicInteger();
	private final AtomicInteger ignored = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();

	public FileResourceImportJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	/**
	 * Whether a staged resource of this entity is imported by this job.
	 */
	protected boolean accepts(String entity) {
		// A false result leaves the row READY because importOne returns before updating state;
		// MServiceImportJob narrows this to one entity.
		return true;
	}

	@Override
	public void run() {
		for (String table : TABLES) {
			for (DataRow row : loadReady(table)) {
				SignalManager.checkCancelSignal();
				importOne(table, D.l(row.get("fentryid")), D.s(row.get("fcontent")));
			}
		}
		// Reached only if no exception left the loops, so an aborted run does not set the record
		// to I.
		FileResourceUtil.setImported(getId(), getJobSummary());
	}

	@SuppressWarnings("unchecked")
	private void importOne(String table, long entryId, String content) {
		// Parsed before the try, so content that is not a JSON object aborts the run instead of
		// marking the row FAILED.
		String entity = D.s(((Map<String, Object>) Json.toObject(content)).get("$entityname"));
		if (!accepts(entity)) {
			return;
		}
		String state;
		try {
			if (ImportController.isOmitted(table, entryId)) {
				state = "IGNORED";
				ignored.incrementAndGet();
			} else {
				ImportDynamicObject.innerImport(content);
				state = "IMPORTED";
				imported.incrementAndGet();
			}
		} catch (Exception e) {
			LOG.warn("import resource " + entryId + " failed", e);
			state = "FAILED";
			failed.incrementAndGet();
		}
		// Outside the try so every accepted row gets exactly one state update, whichever branch
		// set state.
		DbUtil.executeUpdate("ISCB", "UPDATE " + table + " SET FSTATE = ? WHERE FENTRYID = ?", Arrays.asList(state, entryId),
				Arrays.asList(Types.VARCHAR, Types.BIGINT));
	}

	private List<DataRow> loadReady(String table) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The whole READY list is read and the connection closed before any import, so state
			// updates during the loop do not change the rows iterated; ORDER BY FSEQ keeps file
			// order.
			return DbUtil.executeList(cn, "SELECT FENTRYID, FCONTENT FROM " + table + " WHERE FID = ? AND FSTATE = 'READY' ORDER BY FSEQ",
					Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}

	@Override
	public String getJobSummary() {
		// With 3 imported, 1 ignored and 0 failed, the three placeholders receive 3, 1 and 0 in
		// that order.
		return String.format(ResManager.loadKDString("已导入%1$s个，忽略%2$s个，失败%3$s个。", "FileResourceImportJob_0",
				"isc-iscb-platform-core", new Object[0]), imported.get(), ignored.get(), failed.get());
	}
}
