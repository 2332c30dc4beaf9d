/*
 * Runs SQL from the script of a released service flow against a data source whose link is of the
 * CurrentDB type. setUp registers the script functions with Functions.init first, then saves the
 * link and a data source that stores the link's id, in that order. The flow test reads the
 * script's variable r through ConnectorTestUtil.flowGave. The other test calls GetConnection
 * directly, outside any flow.
 */
package kd.isc.iscb.platform.core.connector;

import static kd.isc.iscb.platform.core.connector.ConnectorTestUtil.values;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.func.GetConnection;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The SQL functions of a flow's script node (executeUpdate, executeBatch, executeCall) on the connection of a
 * data source whose link is this platform's own database; getConnection of an unknown data source.
 */
public class SqlScriptFunctionTest {

	@BeforeClass
	public static void setUp() {
		Functions.init();
		long link = ConnectorTestUtil.save("isc_database_link", values("number", "SQL_FN_DB", "name", "SQL_FN_DB",
				"database_type", "CurrentDB"));
		ConnectorTestUtil.save("isc_data_source", values("number", "SQL_FN_DS", "name", "SQL_FN_DS", "dblink", link));
	}

	@Test
	public void updateBatchAndCallInScriptNode() throws Exception {
		// The flow takes one parameter, a, and is started with 2. The batch inserts two rows, so
		// n.length is 2. The update matches both rows, since both have FID > 0, so u is 2. The
		// select on FID 2 returns fname c. r is therefore "2:2:c".
		long flow = ConnectorTestUtil.releaseFlow("SQL_FN_FLOW", "var cn = getConnection('SQL_FN_DS');"
				+ "try {"
				+ "  executeUpdate(cn, 'CREATE TABLE IF NOT EXISTS T_SQL_FN (FID INT PRIMARY KEY, FNAME VARCHAR(20))');"
				+ "  var n = executeBatch(cn, 'INSERT INTO T_SQL_FN VALUES (?, ?)', [[1, 'a'], [2, 'b']]);"
				+ "  var u = executeUpdate(cn, 'UPDATE T_SQL_FN SET FNAME = ? WHERE FID > ?', ['c', 0]);"
				+ "  var rows = executeCall(cn, 'SELECT FNAME FROM T_SQL_FN WHERE FID = ?', [a]);"
				+ "  cn.commit();"
				+ "  r = n.length + ':' + u + ':' + rows[0].fname;"
				+ "} finally { cn.close(); }", "a");
		ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(flow), new Object[] { 2 });
		assertTrue(ConnectorTestUtil.flowGave(flow, "r", "2:2:c"));
	}

	@Test
	public void getConnectionNamesAnUnknownDataSource() {
		try {
			// Called with a null script context. The unknown number must appear in the message of
			// the IscBizException.
			new GetConnection().call(null, new Object[] { "NO_SUCH_DS" });
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_DS"));
		}
	}
}
