/*
 * Builds a one-sheet XLSX workbook in memory from rows and returns its bytes. Row 0 holds the
 * column names, and each map fills the next row in column order. Numbers are written as numeric
 * cells and other values as text from ExcelFileWriter.toString, while null values get no cell.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;

/**
 * writeXLSX(rows[, columns]): the XLSX bytes of the rows, a header row first. Numbers stay
 * numbers, anything else is written as text.
 */
public class WriteXLSXFnc extends DataFileFnc {

	@Override
	public String name() {
		return "writeXLSX";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		List<Map<String, Object>> rows = rows(args[0]);
		List<String> columns = columns(args, 1, rows);
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet();
			Row header = sheet.createRow(0);
			// Header cells sit at the same indexes as the data cells below them, and ReadXLSXFnc
			// keys each column by its header text.
			for (int c = 0; c < columns.size(); c++) {
				header.createCell(c).setCellValue(columns.get(c));
			}
			for (int r = 0; r < rows.size(); r++) {
				// Data rows start at 1 because row 0 is the header.
				Row row = sheet.createRow(r + 1);
				for (int c = 0; c < columns.size(); c++) {
					Object value = rows.get(r).get(columns.get(c));
					if (value instanceof Number) {
						// The number is parsed from its text into a BigDecimal and then narrowed
						// to double, so it keeps only double precision. For example, 12.50 is
						// stored as 12.5.
						row.createCell(c).setCellValue(new BigDecimal(value.toString()).doubleValue());
					} else if (value != null) {
						row.createCell(c).setCellValue(ExcelFileWriter.toString(columns.get(c), value));
					}
				}
			}
			// Writing must happen before the workbook is closed by the try-with-resources, and the
			// bytes are taken from the in-memory stream.
			wb.write(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
