/*
 * Exercises the self link type, whose connection reaches this platform itself. setUp registers the
 * script functions, saves the SELF_T link and releases a flow whose script r = bill.number reads
 * its input bill. The two event tests reuse that flow and check its result through
 * ConnectorTestUtil.flowGave. Bill actions, the link test, the entity list and event binding go
 * through the link's factory, and rows are read with ConnectionManager.query. The script actions
 * go through a data source bound to the link. The last test writes an event row with
 * EventBindingUtil and hands a matching message to PushDataConsumer.
 */
package kd.isc.iscb.platform.core.connector.self;

import static kd.isc.iscb.platform.core.connector.ConnectorTestUtil.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.bos.mq.MessageAcker;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorTestUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * The connection to this platform itself: the link test and its entity list, a bill action and a query on its
 * entities, the script bill actions, a bill event pushed to the service flow bound to it, and the MQ consumer of
 * pushed events.
 */
public class SelfConnectorTest {

	private static long link;
	private static long flow;

	@BeforeClass
	public static void setUp() {
		Functions.init();
		link = ConnectorTestUtil.save("isc_database_link", values("number", "SELF_T", "name", "SELF_T", "database_type", "self"));
		// a flow that takes the event's bill as its input and gives its number
		flow = ConnectorTestUtil.releaseFlow("SELF_EVT_FLOW", "r = bill.number;", "bill");
	}

	@Test
	public void billActionThenQuery() {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			// doBizAction runs save on a new isc_data_source record. A null error message in the
			// Response is taken as success.
			Response r = cn.getFactory().doBizAction(cn, "isc_data_source", values("number", "DS_BY_SELF", "name", "by self"),
					Collections.singletonMap("$", Collections.singletonList("number")), Collections.singletonList("save"), null);
			assertEquals(null, r.getErrorMessage());
			// query takes the entity and then the fields to read. Rows are read until read returns
			// null.
			ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, "isc_data_source", "id", "number", "name");
			List<Object> numbers = new ArrayList<Object>();
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				numbers.add(row.get("number"));
			}
			reader.close();
			assertTrue(numbers.toString(), numbers.contains("DS_BY_SELF"));
		}
	}

	@Test
	public void linkTestListsThisPlatformsEntities() {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			cn.getFactory().test(cn);
			assertEquals(MetaType.ENTITY, cn.getFactory().getMetaList(cn).get("isc_data_source"));
		}
	}

	@Test
	public void scriptActionsInsertWithoutIdAndBatch() throws Exception {
		ConnectorTestUtil.save("isc_data_source", values("number", "SELF_T_DS", "name", "SELF_T_DS", "dblink", link));
		// r joins the type of each action. DS_ACT is new and gives INSERT. Saving DS_ACT again in
		// the batch gives UPDATE, and DS_ACT2 is new and gives INSERT. The result is
		// "INSERT:UPDATE:INSERT".
		long f = ConnectorTestUtil.releaseFlow("SELF_ACT_FLOW", "var cn = getConnection('SELF_T_DS'); try {"
				+ " var a = invokeAction(cn, 'isc_data_source', {number: 'DS_ACT', name: 'a'}, 'save');"
				+ " var b = batchInvokeAction(cn, 'isc_data_source', [{number: 'DS_ACT', name: 'b'}, {number: 'DS_ACT2', name: 'c'}], 'id', 'save');"
				+ " r = a.type + ':' + b[0].type + ':' + b[1].type; } finally { cn.close(); }");
		ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(f), new Object[0]);
		assertTrue(ConnectorTestUtil.flowGave(f, "r", "INSERT:UPDATE:INSERT"));
	}

	@Test
	public void billEventStartsBoundFlow() throws Exception {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			String hub = ConnectorUtil.getIscHub(cn.getConfig());
			// Binds the shared flow to saves of isc_circuit_breaker_rule through this link's hub.
			cn.getFactory().attachEvents(cn, hub, EventBindingUtil.TriggerType.ServiceFlowTrigger, flow, "isc_circuit_breaker_rule",
					new String[] { "save" }, values("id", 1, "number", 1));
			try {
				// Saving a rule must start the bound flow with that bill, so r equals its number.
				ConnectorTestUtil.save("isc_circuit_breaker_rule", values("number", "EVT_RULE", "name", "EVT_RULE"));
				assertTrue(ConnectorTestUtil.flowGave(flow, "r", "EVT_RULE"));
			} finally {
				// Detaching in finally keeps later saves of this entity from starting the flow.
				cn.getFactory().detachEvents(cn, hub, EventBindingUtil.TriggerType.ServiceFlowTrigger, flow, "isc_circuit_breaker_rule");
			}
		}
	}

	@Test
	public void pushConsumerStartsFlowAndMarksEvent() throws Exception {
		String id;
		// The event row is written and the connection is closed before the consumer runs, so the
		// consumer can find the row by its id.
		Connection c = TX.getConnection("ISCB", false);
		try {
			id = EventBindingUtil.saveEventArgs(c, "bd_x", "save", "1", "hub", "ServiceFlowTrigger", String.valueOf(flow),
					"{\"number\":\"MQ_BILL\"}", null);
		} finally {
			DbUtil.close(c, true);
		}
		MessageAcker acker = new MessageAcker();
		// The message repeats the saved row's id, hub, trigger and data. The flow must give
		// MQ_BILL from the data, and the row's fstate must then read S.
		new PushDataConsumer().onMessage(values("id", id, "isc_hub", "hub", "trigger_id", String.valueOf(flow), "trigger_type",
				"ServiceFlowTrigger", "data", "{\"number\":\"MQ_BILL\"}"), "m1", false, acker);
		assertTrue(ConnectorTestUtil.flowGave(flow, "r", "MQ_BILL"));
		try (Connection q = TX.getConnection("ISCB", true)) {
			assertEquals("S", DbUtil.executeScalar(q, "SELECT fstate FROM T_ISCB_CON_EVT_QUE WHERE fid = ?",
					Collections.<Object> singletonList(id), Collections.singletonList(Types.VARCHAR)));
		}
	}
}
