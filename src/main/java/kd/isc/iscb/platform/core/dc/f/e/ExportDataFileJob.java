/*
 * Exports a scheme's mapped rows to an XLSX workbook and uploads it. run builds the scheme
 * parameters and writes a header from the target field tree. It then reads source rows through
 * DataCopyInput, maps each with DataCopyMapping and hands the result to SheetDataWriteHelper. The
 * field tree is shared state: writeHeader replaces each leaf with its column index, and the writer
 * receives the same map only afterwards. url and count are volatile so getJobSummary, called from
 * another thread, reads their latest values.
 */
package kd.isc.iscb.platform.core.dc.f.e;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.t.excel.SheetDataWriteHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

/**
 * Exports the rows of a scheme (read and mapped, not written) into an XLSX file on the file
 * service: one column per target field, entry rows below their bill.
 */
public class ExportDataFileJob extends DataFileJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("ExportDataFileJob", ExportDataFileJob::new);

	private volatile String url;
	private volatile int count;

	/**
	 * param: schema (scheme id), params (its filter parameters), file_name.
	 */
	public ExportDataFileJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// params "schema" is the scheme id and params "params" its filter parameters, passed on as
		// they are.
		DataCopyParam dc = new DataCopyParam(DataCopySchema.get(D.l(params.get("schema"))),
				(Map<String, Object>) params.get("params"));
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet();
			Map<String, Object> fields = SQLUtil.prepareTargetFields(dc.getSchema());
			// The one-element array is a counter shared across the recursive calls, so columns
			// number 0, 1, 2 straight through nested entries.
			writeHeader(sheet.createRow(0), fields, "", new int[1]);
			SheetDataWriteHelper writer = new SheetDataWriteHelper(sheet, fields);
			DataCopyInput input = new DataCopyInput(dc);
			DataCopyMapping mapping = new DataCopyMapping(dc);
			try {
				for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
					// Polled once per row; anything it throws leaves through the finally block,
					// which still disposes the input and the scheme parameters.
					SignalManager.checkCancelSignal();
					// Rows marked as ignored are neither written nor counted.
					if (!MarkedReader.isIgnored(src)) {
						writer.write(mapping.translateAll(src));
						count++;
					}
				}
			} finally {
				input.dispose();
				dc.dispose();
			}
			// The workbook is serialized only after every row is written and uploaded whole from
			// memory; if anything before this fails, url stays null.
			wb.write(out);
			url = DataFileUtils.uploadFileToServer(new ByteArrayInputStream(out.toByteArray()), D.s(params.get("file_name")));
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * Numbers the leaf fields (column indexes replace the 1 marks) and writes their paths as
	 * header.
	 */
	@SuppressWarnings("unchecked")
	private static void writeHeader(Row header, Map<String, Object> fields, String prefix, int[] index) {
		// Iterates a copy while putting into fields; for {a: 1, e: {b: 1, c: 1}} in that order,
		// the header reads a, e.b, e.c in cells 0, 1, 2 and the map becomes {a: 0, e: {b: 1, c:
		// 2}}.
		for (Map.Entry<String, Object> e : new LinkedHashMap<String, Object>(fields).entrySet()) {
			if (e.getValue() instanceof Map) {
				writeHeader(header, (Map<String, Object>) e.getValue(), prefix + e.getKey() + ".", index);
			} else {
				header.createCell(index[0]).setCellValue(prefix + e.getKey());
				fields.put(e.getKey(), index[0]++);
			}
		}
	}

	@Override
	public String getJobSummary() {
		return String.format(ResManager.loadKDString("导出 %1$s 行，文件：%2$s", "ExportDataFileJob_0", "isc-iscb-platform-core",
				new Object[0]), count, url);
	}
}
