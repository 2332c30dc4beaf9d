/*
 * Writes one nested record at a time into a POI sheet, putting each leaf value in the column index
 * set in a parallel field map. curRowIndex holds the last row used, and each write starts on the
 * row after it. Lists inside a record spill onto further rows, and helpWrite reports the furthest
 * row reached so the next record does not overlap. A system property switches to writing a
 * pre-flattened form built by DataFlattenerUtil.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SheetDataWriteHelper {

	private Sheet sheet;
	/**
	 * Mirrors the record's shape: a leaf key maps to an Integer column index, and a sub-record or
	 * list maps to a nested Map.
	 */
	private Map<String, Object> targetFields;
	/**
	 * Because write increments this before using it, the first record lands on row 1 and row 0 is
	 * never written here.
	 */
	private int curRowIndex = 0;
	
	public SheetDataWriteHelper(Sheet sheet, Map<String, Object> targetFields) {
		this.sheet = sheet;
		this.targetFields = targetFields;
	}
	
	/**
	 * Returns the last row index used by this record. In flatten mode the record becomes a list of
	 * dotted-key rows and is written as a collection against the flattened field map, so each key
	 * is looked up by its full path.
	 */
	public int write(Map<String, Object> data) {
		if (D.x(System.getProperty("ISC_XLSX_WRITE_BY_FLATTEN"))) {
			List<Map<String, Object>> list = DataFlattenerUtil.flattenTheList(data);
			Map<String,Object> requireFields = DataFlattenerUtil.flattenTheMap(targetFields);
			helpWrite(list, "", requireFields, ++curRowIndex, "");
		}
		else {
			helpWrite(data, "", targetFields, ++curRowIndex, "");
		}
		return curRowIndex;
		
	}
	
	/**
	 * Removes the leading dot from paths built as fullName + "." + key, so .creator.number becomes
	 * creator.number for error messages.
	 */
	private String getFullName(String fullName) {
		return fullName.length() == 0 ? "" : fullName.substring(1);
	}
	
	/**
	 * Dispatches on the value's type and the config's type together, and returns the furthest row
	 * written. A Map value needs a Map config, a collection with an Integer config goes into one
	 * cell, and a scalar with a Map config is rejected.
	 */
	private int helpWrite(Object value, String key, Object fieldMap, int rowIndex, String fullName) {
		if (value instanceof Map) {
			if (fieldMap instanceof Map) {
				return writeMap((Map) value, (Map) fieldMap, rowIndex, fullName);
			}
			throw new DataFileJobFailException(String.format(ResManager.loadKDString(
					"字段 “%s” 配置错误，Excel不支持导出Map结构的数据，请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN", "SheetDataWriteHelper_7",
					"isc-iscb-platform-core"), getFullName(fullName)));
		}
		if (value instanceof Collection) {
			if (fieldMap instanceof Integer) {
				return writeSingleField(key, value, fieldMap, rowIndex);
			}
			int tmpCurRowIndex = writeEntry((Collection) value, (Map) fieldMap, rowIndex, fullName);
			// Row growth from a nested list is also pushed into curRowIndex, so the next write
			// starts below it.
			curRowIndex = Math.max(curRowIndex, tmpCurRowIndex);
			return tmpCurRowIndex;
		}
		if (fieldMap instanceof Map) {
			fullName = getFullName(fullName);
			throw new IscBizException(String.format(ResManager.loadKDString(
					"字段 “%1$s” 配置错误，若选择了导出creator.number,不应再选择creator,应选择creator.id。请检查导出方案中字段“%2$s”是否为基础资料，而导出方案中又包含该基础资料.其他字段。请调整导出字段“%3$s”为“%4$s.id”，避免在导出的基础资料为空时导致偶发出错",
					"SheetDataWriteHelper_10", "isc-iscb-platform-core"), fullName, fullName, fullName, fullName));
		}
		return writeSingleField(key, value, fieldMap, rowIndex);
	}

	/**
	 * Every entry starts on the same row, and the result is the largest row any entry reached,
	 * never less than rowIndex.
	 */
	private int writeMap(Map<String, Object> value, Map<String, Object> fieldMap, int rowIndex, String fullName) {
		int lastRowIndex = rowIndex;
		for (Map.Entry<String, Object> entry : value.entrySet()) {
			int tmpRowIndex = helpWrite(entry.getValue(), entry.getKey(), fieldMap.get(entry.getKey()), rowIndex,
					fullName + "." + entry.getKey());
			lastRowIndex = Math.max(lastRowIndex, tmpRowIndex);
		}
		return lastRowIndex;
	}

	/**
	 * Each element starts one row after the furthest row the previous element used. With rowIndex
	 * 5 and two flat elements, rows 5 and 6 are written, nextRowIndex ends at 7, and 6 is
	 * returned. An empty collection returns rowIndex - 1, which the callers' Math.max absorbs.
	 */
	private int writeEntry(Collection<?> value, Map<String, Object> fieldMap, int rowIndex, String fullName) {
		int nextRowIndex = rowIndex;
		for (Object data : value) {
			Map<String, Object> map = (Map) data;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object entryValue = entry.getValue();
				int tmpRowIndex = helpWrite(entryValue, entry.getKey(), fieldMap.get(entry.getKey()), rowIndex,
						fullName + "." + entry.getKey());
				nextRowIndex = Math.max(nextRowIndex, tmpRowIndex);
			}
			rowIndex = ++nextRowIndex;
		}
		nextRowIndex--;
		return nextRowIndex;
	}

	/**
	 * The row is created even when the field has no column, so each record index has a row before
	 * any cell is set.
	 */
	private int writeSingleField(String key, Object value, Object fieldMap, int rowIndex) {
		Integer fieldCellIndex = (Integer) fieldMap;
		Row row = createRowIfNoExist(rowIndex);
		if (fieldCellIndex == null) {
			// 未配置导出的字段不写入单元格
			return rowIndex;
		}
		row.createCell(fieldCellIndex).setCellValue(ExcelFileWriter.toString(key, value));
		return rowIndex;
	}

	/**
	 * A row index beyond the sheet's last row number gets a new row; otherwise the existing row is
	 * fetched.
	 */
	private Row createRowIfNoExist(int rowIndex) {
		if (sheet.getLastRowNum() < rowIndex) {
			return sheet.createRow(rowIndex);
		}
		return sheet.getRow(rowIndex);
	}
	
}
