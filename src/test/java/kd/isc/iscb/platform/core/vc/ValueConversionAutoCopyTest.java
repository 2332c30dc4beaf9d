/*
 * Sets up a source and a target table, a data copy between them matched on fcode, a trigger for
 * that copy and a value conversion rule that finds fcode in the target and returns fid. It then
 * asks the open API to convert codes. A code that is missing from the target but present in the
 * source is copied through the trigger first and then converted. A code found in neither table is
 * refused with a business exception. The setup runs once per class, so both tests share the
 * tables.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A rule that looks values up in a target table and, on a miss, copies the one source row through
 * its trigger first (the rule proxy's auto data copy).
 */
public class ValueConversionAutoCopyTest {

	@BeforeClass
	public static void setUp() throws Exception {
		DcFixture.init();
		// The DELETE statements clear rows left by an earlier run, because CREATE ... IF NOT
		// EXISTS keeps an existing table; afterwards only HZ and GZ exist in the source and the
		// target is empty.
		DcFixture.execute("CREATE TABLE IF NOT EXISTS TVC_CITY_SRC (FCODE VARCHAR(20) PRIMARY KEY, FNAME VARCHAR(50))",
				"CREATE TABLE IF NOT EXISTS TVC_CITY_TAR (FID BIGINT PRIMARY KEY, FCODE VARCHAR(20), FNAME VARCHAR(50))",
				"DELETE FROM TVC_CITY_SRC", "DELETE FROM TVC_CITY_TAR",
				"INSERT INTO TVC_CITY_SRC VALUES ('HZ', '杭州'), ('GZ', '广州')");
		long src = DcFixture.saveMeta("TVC_CITY_SRC", "fcode", "fcode", "fname");
		long tar = DcFixture.saveMeta("TVC_CITY_TAR", "fid", "fid", "fcode", "fname");
		DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		dc.set("number", "DC_VC_CITY");
		dc.set("name", "DC_VC_CITY");
		dc.set("source_schema", src);
		dc.set("target_schema", tar);
		dc.set("data_source", DcFixture.dataSource);
		dc.set("data_target", DcFixture.dataSource);
		DynamicObjectCollection m = dc.getDynamicObjectCollection("mapping_entries");
		for (String column : new String[] { "fcode", "fname" }) {
			DynamicObject row = m.addNew();
			row.set("mapping_src_column", column);
			row.set("mapping_tar_column", column);
			// Only fcode is flagged as candidate key; fname is mapped as a plain column.
			row.set("candidate_key", "fcode".equals(column));
		}
		SaveServiceHelper.save(new DynamicObject[] { dc });
		long trigger = DcFixture.save("isc_data_copy_trigger", DcFixture.map("number", "TRG_VC_CITY", "name", "TRG_VC_CITY",
				"enable", "1", "data_copy", dc.getPkValue()));
		DcFixture.save("isc_value_conver_rule", DcFixture.map("number", "VC_CITY_ID", "name", "VC_CITY_ID", "enable", "1",
				"source_data_schema", src, "target_data_schema", tar, "match_field", "fcode", "result_field", "fid",
				"data_copy_trigger", trigger));
	}

	@Test
	public void aMissCopiesTheSourceRowThenConverts() {
		Object id = DataCopyOpenApi.innerFindMappingValue("VC_CITY_ID", "HZ");
		assertEquals(id, DcFixture.query("SELECT FID FROM TVC_CITY_TAR WHERE FCODE='HZ'").get(0).get("fid"));
		// A second lookup of HZ returns the same id, and the next assertion shows there is still
		// exactly one target row, so a hit copies nothing again.
		assertEquals(id, DataCopyOpenApi.innerFindMappingValue("VC_CITY_ID", "HZ"));
		assertEquals(1, DcFixture.query("SELECT FID FROM TVC_CITY_TAR").size());
		// The copy is logged as an execution of trigger TRG_VC_CITY with init type AUTO_COM,
		// joined through the execution's trigger id.
		assertEquals("AUTO_COM", D.s(DcFixture.query("SELECT FINIT_TYPE FROM t_isc_data_copy_execution e"
				+ " JOIN t_isc_data_copy_trigger t ON e.fdata_copy_trigger=t.fid WHERE t.fnumber='TRG_VC_CITY'").get(0)
				.get("finit_type")));
	}

	@Test
	public void aValueWithNoSourceRowIsRefused() {
		try {
			DataCopyOpenApi.innerFindMappingValue("VC_CITY_ID", "SZ");
			fail("no source row is copied for SZ");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("0行"));
		}
	}
}
