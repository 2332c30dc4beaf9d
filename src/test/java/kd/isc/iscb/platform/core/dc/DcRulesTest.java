/*
 * Checks the building blocks of a data copy one at a time, with no database work. Filter rows are
 * built as maps and matched against a plain row. Merged filter lists are inspected and then
 * matched. Path evaluators read a list entry that PropertyAssembler then fills. Max and min
 * aggregations are run over mixed values. The CSV and XLSX script functions write a file and read
 * it back.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.dc.e.v.AggregationFactory;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteXLSXFnc;
import kd.isc.iscb.util.dt.D;

/**
 * The rules the copy rests on (filters, paths, filter merge) and data file round trips.
 */
public class DcRulesTest {

	/**
	 * Builds one filter row under the keys Filter and DataCopyParam.merge read; an empty string
	 * means no bracket, and a null link marks the last row.
	 */
	private static Map<String, Object> item(String left, String column, String compare, Object value, String right, String link) {
		return DcFixture.map("filter_left_bracket", left, "filter_column", column, "filter_compare", compare, "filter_value",
				value, "filter_right_bracket", right, "filter_link", link);
	}

	@Test
	public void filterBindsAndBeforeOrAndKeepsBrackets() {
		Map<String, Object> row = DcFixture.map("a", 1, "b", "x", "c", "zz");
		// a=2 OR b=x AND c=zz  → true (AND first)
		assertTrue(new Filter(Arrays.asList(item("", "a", "=", 2, "", "OR"), item("", "b", "=", "x", "", "AND"),
				item("", "c", "=", "zz", "", null))).matches(row));
		// (a=2 OR b=x) AND c=yy → false
		assertFalse(new Filter(Arrays.asList(item("(", "a", "=", 2, "", "OR"), item("", "b", "=", "x", ")", "AND"),
				item("", "c", "=", "yy", "", null))).matches(row));
		// The in operator takes its list as bracketed text, so a=1 matches [1,3].
		assertTrue(new Filter(Arrays.asList(item("", "a", "in", "[1,3]", "", null))).matches(row));
		// The value "*" matches whatever a holds, here 1.
		assertTrue(new Filter(Arrays.asList(item("", "a", "=", "*", "", null))).matches(row));
	}

	@Test
	public void mergeJoinsTwoFiltersByAnd() {
		// Joining two lists must bracket the first so its OR stays inside. The first list's last
		// row had a null link and is given AND to reach the second list.
		List<Map<String, Object>> merged = DataCopyParam.merge(Arrays.asList(item("", "a", "=", 2, "", "OR"), item("", "b", "=", "x", "", null)),
				Arrays.asList(item("", "c", "=", "zz", "", null)));
		assertEquals("(", merged.get(0).get("filter_left_bracket"));
		assertEquals("AND", merged.get(1).get("filter_link"));
		// Traced: a=1 fails a=2 and b=y fails b=x, so the bracket is false, and AND with c=zz
		// gives false.
		assertFalse(new Filter(merged).matches(DcFixture.map("a", 1, "b", "y", "c", "zz")));
	}

	@Test
	public void pathsReadAndFillEntries() {
		Map<String, Object> src = DcFixture.map("entry", Arrays.asList(DcFixture.map("qty", 1), DcFixture.map("qty", 2)));
		// A path through a list entry returns one value per entry as an array: entry.qty over two
		// rows gives {1, 2}.
		Object value = EvaluatorFactory.get("entry.qty", null, null).eval(null, src, null);
		assertArrayEquals(new Object[] { 1, 2 }, (Object[]) value);
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		// Setting an array through lines.amount creates one lines row per element, so the two
		// values give two rows.
		new PropertyAssembler(null, "lines.amount", 0).set(tar, value);
		assertEquals(2, ((List<?>) tar.get("lines")).size());
		// A fixed value is returned as it is, whatever the path or source holds.
		assertEquals("fixed", EvaluatorFactory.get("x", "fixed", null).eval(null, src, null));
	}

	/**
	 * Max and min run before value conversion, so they meet dates, text and blanks as well as numbers.
	 */
	@Test
	public void maxAndMinTakeDatesAndNumbers() {
		// The blank string sits between the two dates and becomes neither the max nor the min.
		Object[] dates = { "2024-03-01", "", "2024-11-20" };
		assertEquals("2024-11-20", AggregationFactory.get("d", "max").calc(dates, null));
		assertEquals("2024-03-01", AggregationFactory.get("d", "min").calc(dates, null));
		// 3 and "12" are compared as numbers and the result comes back as a BigDecimal; as text,
		// "3" would be the larger.
		assertEquals(new BigDecimal("12"), AggregationFactory.get("q", "max").calc(new Object[] { 3, "12" }, null));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void csvAndXlsxRoundTrips() {
		// A comma, embedded quotes and a line break check that CSV quoting survives the round
		// trip.
		List<Map<String, Object>> rows = Arrays.asList(DcFixture.map("code", "A,1", "name", "say \"hi\""),
				DcFixture.map("code", "B2", "name", "line\nbreak"));
		// The second argument gives the columns and their order.
		byte[] csv = (byte[]) new WriteCSVFnc().call(null, new Object[] { rows, Arrays.asList("code", "name") });
		List<Map<String, Object>> back = (List<Map<String, Object>>) new ReadCSVFnc().call(null, new Object[] { csv });
		// Equality with the input maps shows each quoted value reads back exactly, with its quotes
		// and line break restored.
		assertEquals(rows, back);

		List<Map<String, Object>> nums = Arrays.asList(DcFixture.map("code", "A", "qty", 12), DcFixture.map("code", "B", "qty", 3.5));
		byte[] xlsx = (byte[]) new WriteXLSXFnc().call(null, new Object[] { nums, Arrays.asList("code", "qty") });
		List<Map<String, Object>> sheet = (List<Map<String, Object>>) new ReadXLSXFnc().call(null, new Object[] { xlsx });
		assertEquals("A", sheet.get(0).get("code"));
		// D.i and D.s compare the cells by value, whatever type the sheet reader gives back; 3.5
		// reads back as "3.5".
		assertEquals(12, D.i(sheet.get(0).get("qty")));
		assertEquals("3.5", D.s(sheet.get(1).get("qty")));
	}
}
