/*
 * Background job that reads an uploaded resource package zip and stages each resource in it as a
 * database row. run takes the first attachment of the import record, and readDtsFile splits the
 * zip's entries line by line into main and reference JSON strings. parseResourceFile parses each
 * string and inserts it into the main or the reference staging table. The counters main_imported
 * and ref_imported grow during parsing and are read by getRealtimeProgress and the summaries,
 * while total is set once before the loops. On success the record is marked parsed with the
 * summary; any exception marks it failed and is rethrown.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.imp.AbstractFileResourceJob;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ImportPackagesParseJob extends AbstractFileResourceJob {

	public static final JobFactory FACTORY = new ImportPackagesParseJobFactory();

	/**
	 * Maps entity name to display title, so FileResourceUtil.getEntityTitle runs once per entity
	 * type within a job.
	 */
	private Map<String, String> entities = new HashMap<>(32);
	/**
	 * Read by getRealtimeProgress and the summaries; each counter also gives the 1-based sequence
	 * of the row being saved.
	 */
	private AtomicInteger ref_imported = new AtomicInteger(0);
	private AtomicInteger main_imported = new AtomicInteger(0);
	/**
	 * Count of main plus reference lines found; it stays 0 until the zip has been read, so early
	 * progress reports a total of 0.
	 */
	private int total;

	public ImportPackagesParseJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String getJobSummary() {
		return getDetailedSummary();
	}

	private String getDetailedSummary() {
		int num = main_imported.get() + ref_imported.get();
		return String.format(ResManager.loadKDString(
				"共解析资源%1$s个。主资源%2$s，依赖资源%3$s个",
				"ImportPackagesParseJob_3",
				"isc-iscb-platform-core",
				new Object[0]),
				num, main_imported.get(), ref_imported.get());
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		int num = main_imported.get() + ref_imported.get();
		String tips = String.format(ResManager.loadKDString(
				"共有资源%1$s个，已解析%2$s个。",
				"ImportPackagesParseJob_4",
				"isc-iscb-platform-core",
				new Object[0]),
				total, num);
		return new Job.Progress(total, num, tips);
	}


	@Override
	public void run() {
		long id = getId();
		try {
			List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_dts_imp_packages", id);


			SignalManager.checkCancelSignal();
			// Only the first attachment is parsed. An empty list makes get(0) throw, which lands
			// in the failure branch below.
			parseResourceFile(files.get(0));
			FileResourceUtil.setParsed(id, getDetailedSummary());
		} catch (Exception e) {
			FileResourceUtil.setFailed(id);
			throw D.e(e);
		}

	}

	@SuppressWarnings("unchecked")
	private void parseResourceFile(Map<String, Object> file) {
		List<String> mainDtsJsons = new ArrayList<>();
		List<String> refDtsJsons = new ArrayList<>();
		readDtsFile(file, mainDtsJsons, refDtsJsons);
		// A zip that yields no main lines is rejected, even if it has reference lines.
		if (mainDtsJsons.isEmpty()) {
			throw new IscBizException(
					ResManager.loadKDString(
							"压缩文件中获取的内容为空，无法加载，请确保集成资源zip包完整。",
							"ImportPackagesParseJob_1",
							"isc-iscb-platform-core",
							new Object[0]));
		}

		String fileName = getFileName(file);
		// Passed through StringUtil.trim with 50 before it is stored in each row's file column.
		fileName = StringUtil.trim(fileName, 50);
		total = mainDtsJsons.size() + refDtsJsons.size();
		for (String json : mainDtsJsons) {
			SignalManager.checkCancelSignal();
			Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
			// Lines that parse to null are skipped and not counted, so the parsed count can end
			// below total.
			if (data != null) {
				String entityTitle = innerGetEntityTitle(D.s(data
						.get("$entityname")));
				// Incremented before the save, so saveMainResource reads the new value as this
				// row's sequence and the first main resource gets 1.
				main_imported.getAndIncrement();
				saveMainResource(json, data, entityTitle, fileName);
			}
		}

		for (String json : refDtsJsons) {
			SignalManager.checkCancelSignal();
			Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
			if (data != null) {
				String entityTitle = innerGetEntityTitle(D.s(data
						.get("$entityname")));
				ref_imported.getAndIncrement();
				saveRefResource(json, data, entityTitle, fileName);
			}
		}

	}

	private String innerGetEntityTitle(String entity) {
		String title = entities.get(entity);
		if (title == null) {
			title = FileResourceUtil.getEntityTitle(entity);
			entities.put(entity, title);
		}
		return title;
	}

	/**
	 * Inserts one row into the main staging table with operation UPDATE and state READY, keyed by
	 * this job's id and a freshly generated entry id. resTime is taken from the package data's
	 * time field, and localTime from this system's record with the same primary key. A missing
	 * source_trace is stored as a single space.
	 */
	private void saveMainResource(String json, Map<String, Object> data,
			String entityTitle, String file) {
		int seq = main_imported.get();
		long entryId = IDService.get().genLongId();
		String name = getResName(data);
		String number = getNumber(data);
		String resPk = D.s(data.get("id"));
		String entity = D.s(data.get("$entityname"));
		Timestamp localTime = getLocalTime(entity, resPk);
		Timestamp resTime = D.t(data.get(getTimeField(entity)));
		String operation = "UPDATE";
		String state = "READY";
		String sourceTrace = D.s(data.get("source_trace"));
		sourceTrace = sourceTrace == null ? " " : sourceTrace;
		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE, "
				+ "        FCONTENT,FRES_PK, FTYPE, FFILE, FSOURCE_TRACE)"
				+ "VALUES(?,?,?,?,    ?,?,?,?,?,    ?,?,?,?,?)";
		// This list must follow the column order of the SQL above, position by position.
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
				Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
				name, number, resTime, localTime, state, json, resPk, entityTitle,
				file, sourceTrace);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Works like saveMainResource but writes to the reference table, with operation INSERT and a
	 * sequence taken from ref_imported. The type column sits seventh here, so the values and types
	 * lists follow a different order.
	 */
	private void saveRefResource(String json, Map<String, Object> data,
			String entityTitle, String file) {
		int seq = ref_imported.get();
		long entryId = IDService.get().genLongId();
		String name = getResName(data);
		String number = getNumber(data);
		String resPk = D.s(data.get("id"));
		String entity = D.s(data.get("$entityname"));
		Timestamp localTime = getLocalTime(entity, resPk);
		Timestamp resTime = D.t(data.get(getTimeField(entity)));
		String operation = "INSERT";
		String state = "READY";
		String sourceTrace = D.s(data.get("source_trace"));
		sourceTrace = sourceTrace == null ? " " : sourceTrace;
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FTYPE,FRES_TIME,"
				+ "    FLOCAL_TIME,FSTATE,FCONTENT,FRES_PK, FFILE, FSOURCE_TRACE)"
				+ "VALUES(?,?,?,?,     ?,?,?,?,"
				+ "    ?,?,?,?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
				Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR);
		List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
				name, number, entityTitle, resTime, localTime, state, json,
				resPk, file,sourceTrace);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Uses the multi-language name value; when that resolves to null, the localized placeholder
	 * (无) is returned, just as getNumber does for a missing number.
	 */
	private String getResName(Map<String, Object> data) {
		String s = MultiLangUtil.getMultiLangValue(data.get("name"));
		return s == null ? ResManager.loadKDString(
				"(无)",
				"ImportPackagesParseJob_2",
				"isc-iscb-platform-core",
				new Object[0]) : s;
	}

	private String getNumber(Map<String, Object> data) {
		String number = D.s(data.get("number"));
		return number == null ? ResManager.loadKDString(
				"(无)",
				"ImportPackagesParseJob_2",
				"isc-iscb-platform-core",
				new Object[0]) : number;
	}

	/**
	 * Rebuilds the file name from the attachment's name and type: name pkg and type zip give
	 * pkg.zip.
	 */
	private String getFileName(Map<String, Object> file) {
		return file.get("name") + "." + file.get("type");
	}

	/**
	 * Returns the time field of the local record whose id matches the resource key, after parsing
	 * that key with FileResourceUtil.parseResPK for the entity. The result is null when the entity
	 * has no such field or when no local record matches.
	 */
	private Timestamp getLocalTime(String entity, String pk) {
		String field = getTimeField(entity);
		boolean hasField = EntityMetadataCache.getDataEntityType(entity)
				.getProperties().containsKey(field);
		DynamicObject obj = null;
		if (hasField) {
			Object id = FileResourceUtil.parseResPK(pk, entity);
			obj = QueryServiceHelper.queryOne(entity, field,
					new QFilter[] { new QFilter("id", "=", id) });
		}
		return obj == null ? null : D.t(obj.get(field));
	}

	/**
	 * Chooses the field that holds a resource's timestamp. Two entity types have their own field,
	 * and every other type uses modifytime. The same choice applies to the package data and to the
	 * local query.
	 */
	private String getTimeField(String entity) {
		switch (entity) {
		case "isc_apic_permission":
			return "created_time";
		case "iscx_resource_ext":
			return "extended_time";
		default:
			return "modifytime";
		}
	}

	/**
	 * Streams the zip from the attachment file service and skips directories. A .pkgdts entry
	 * whose name starts with main or ref adds all its lines to that list. Errors are wrapped in
	 * IscBizException, and the zip stream is closed at the end.
	 */
	private void readDtsFile(Map<String, Object> file,
			List<String> mainDtsJsons, List<String> refDtsJsons) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		ZipInputStream in = null;
		try {
			InputStream inputStream = fileService.getInputStream((String) file
					.get("srcUrl"));
			in = new ZipInputStream(inputStream);
			while (true) {
				ZipEntry entry = in.getNextEntry();
				if (entry == null) {
					break;
				} else if (entry.isDirectory()) {
					continue;
				} else {
					String name = entry.getName();
					if (name.endsWith(".pkgdts") && name.startsWith("main")) {
						mainDtsJsons.addAll(parseDtsFile(in));
					} else if (name.endsWith(".pkgdts")
							&& name.startsWith("ref")) {
						refDtsJsons.addAll(parseDtsFile(in));
					} else {
						List<String> strings = parseDtsFile(in);
						// Any other entry is read as a combined file: its last line is the main
						// resource and the earlier lines are references. An empty entry of this
						// kind makes remove throw.
						String removed = strings.remove(strings.size() - 1);
						mainDtsJsons.add(removed);
						refDtsJsons.addAll(strings);
					}

				}
			}
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(in);
		}

	}

	/**
	 * Reads the current zip entry to its end, one string per line without line endings. The reader
	 * is left open because closing it would close the shared ZipInputStream, and getNextEntry
	 * could then not reach later entries.
	 */
	private List<String> parseDtsFile(InputStream input) throws Exception {
		List<String> dts = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new BufferedInputStream(input, 32768), StandardCharsets.UTF_8));
		String s = reader.readLine();
		while (s != null) {
			dts.add(s);
			s = reader.readLine();
		}
		return dts;
	}

}
