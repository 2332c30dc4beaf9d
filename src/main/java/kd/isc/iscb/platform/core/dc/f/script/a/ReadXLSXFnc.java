/*
 * Reads one sheet of an XLSX workbook into a list of row maps keyed by the header row's texts,
 * with cell values converted by valueOf. The whole workbook is built in memory from the argument's
 * bytes and closed when reading ends. An IOException is rethrown through D.e.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.isc.iscb.util.dt.D;

/**
 * readXLSX(content[, sheetIndex]): the rows of a sheet (the first by default), keyed by the texts
 * of its first row. Numbers come back as decimals, dates as dates.
 */
public class ReadXLSXFnc extends DataFileFnc {

	@Override
	public String name() {
		return "readXLSX";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The try-with-resources closes the workbook on every path, including the early return for
		// a sheet without rows.
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(toBytes(args[0], java.nio.charset.StandardCharsets.UTF_8)))) {
			// The optional second argument picks the sheet by its zero-based position and is
			// converted with D.i.
			Sheet sheet = wb.getSheetAt(args.length > 1 ? D.i(args[1]) : 0);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// The header is the first row that physically exists, not necessarily row 0. A sheet
			// without any row gives an empty list.
			Row header = sheet.getRow(sheet.getFirstRowNum());
			if (header == null) {
				return rows;
			}
			// Rows that do not exist in the file come back as null and are skipped, so rows after
			// a gap stay in sheet order without placeholders.
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				// getLastCellNum is one past the last cell's index, or -1 for a row with no cells,
				// so the strict comparison covers every header cell.
				for (int c = 0; c < header.getLastCellNum(); c++) {
					Cell name = header.getCell(c);
					// A missing header cell leaves its column out of every map. Header cells are
					// expected to hold text, since getStringCellValue is read from them.
					if (name != null) {
						map.put(name.getStringCellValue(), valueOf(row.getCell(c)));
					}
				}
				rows.add(map);
			}
			return rows;
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	private static Object valueOf(Cell cell) {
		if (cell == null) {
			return null;
		}
		// A formula cell is judged by its cached result, so the value is whatever the file last
		// saved, not a fresh recalculation.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue();
			}
			// The double goes through its shortest decimal text before trailing zeros are
			// stripped. For example, 3.0 gives 3, 2.50 gives 2.5, and 100.0 gives 1E+2 with scale
			// -2.
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case STRING:
			return cell.getStringCellValue();
		// Blank and error cells, and any other type, give null.
		default:
			return null;
		}
	}
}
