/*
 * Saves an MQ server, then a subscriber and a publisher on one topic. It attaches the listeners,
 * publishes a row and polls the received and published tables until both show the message. The
 * trigger test skips the broker entirely: it feeds a message straight to a SubscriberReceiver and
 * counts the execution and the starter log row it leaves.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.dt.D;

/**
 * Publishing to a topic and consuming it through the subscribers' listeners: RabbitMQ on this machine (when a
 * broker listens on the port set by iscb.test.rabbit.port, default 5672) and the MQS client; a message of a
 * subscribed topic starts the mq triggers of that topic.
 */
public class MessageQueueTest {

	@Test
	public void rabbitPublishesAndConsumes() throws Exception {
		// Integer.getInteger reads the system property, or 5672 when it is unset.
		int port = Integer.getInteger("iscb.test.rabbit.port", 5672);
		// With no broker listening, the test is skipped rather than failed.
		assumeTrue("no RabbitMQ broker on this machine", listening(port));
		long server = DcFixture.save("isc_mq_server", DcFixture.map("number", "T_RABBIT", "name", "T_RABBIT", "type",
				"rabbitmq", "server_ip", "localhost", "server_port", port, "user", "guest", "password", "guest", "vhost", "/"));
		// A topic with no custom param publishes and consumes on a plain queue.
		roundTrip(server, "t_rabbit_topic", null);
		// an exchange named without a routing key: the queue is bound and the message published under one default key
		roundTrip(server, "t_rabbit_ex_topic", "{\"exchange\":\"t_rabbit_ex\"}");
	}

	@Test
	public void mqsPublishesAndConsumes() throws Exception {
		// The MQS test has no broker check, so it runs every time.
		long server = DcFixture.save("isc_mq_server", DcFixture.map("number", "T_MQS", "name", "T_MQS", "type", "mqs",
				"bootstrap_servers", "localhost:9776", "user", "app", "password", "secret"));
		roundTrip(server, "t_mqs_topic", null);
	}

	@Test
	public void messageStartsTheTriggersOfItsTopic() throws Exception {
		DcFixture.init();
		long trigger = DcFixture.save("isc_data_copy_trigger", DcFixture.map("number", "MQ_TRG", "name", "MQ_TRG",
				"enable", "1", "trigger_type", "mq", "events", "t_route_topic", "data_copy", DcFixture.schema));
		// The cache is cleared so routing sees the trigger saved just above.
		TriggerRouter.clearCache();
		new SubscriberReceiver(0, "t_route_topic")
				.handleMessage("[{\"fid\":91,\"fcode\":\"M91\",\"fname\":\"n\",\"fcity\":\"北京\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals(1, DcFixture.query("SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?", trigger).size());
		// One starter log row is written per routed message of the topic.
		assertEquals(1, DcFixture.query("SELECT fid FROM t_isc_mq_starter_log WHERE ftopic = 't_route_topic'").size());
	}

	/**
	 * Subscriber and publisher share the topic as their number and the same custom param. The poll
	 * runs up to 100 times at 50 ms, about 5 s, and stops once a received tag exists and the
	 * published row is S.
	 */
	private static void roundTrip(long server, String topic, String customParam) throws Exception {
		DcFixture.save("isc_mq_subscriber", DcFixture.map("number", topic, "name", topic, "server", server, "enable", "1",
				"custom_param", customParam));
		long pub = DcFixture.save("isc_mq_publisher", DcFixture.map("number", topic, "name", topic, "server", server,
				"custom_param", customParam));
		// Listeners are attached after the subscriber is saved, so they include it.
		MQUtil.attachListeners();
		DynamicObject publisher = BusinessDataServiceHelper.loadSingle(pub, "isc_mq_publisher");
		MQUtil.publish(publisher, null, Collections.singletonList(DcFixture.map("code", "A1")));
		String received = null;
		String state = null;
		// the broker's confirm marks the published row S, possibly after the message is received
		for (int i = 0; i < 100 && (received == null || !"S".equals(state)); i++) {
			Thread.sleep(50);
			received = first("SELECT fdata_tag FROM t_iscb_mq_data_received WHERE ftopic = ?", topic);
			state = first("SELECT fstate FROM t_iscb_mq_data_published WHERE ftopic = ?", topic);
		}
		// The received tag holds the published rows as a JSON array.
		assertEquals("[{\"code\":\"A1\"}]", received);
		assertEquals("S", state);
	}

	/**
	 * Returns the first column of the first row as text, or null when no row exists; the query
	 * runs twice when a row is found.
	 */
	private static String first(String sql, Object arg) {
		return DcFixture.query(sql, arg).isEmpty() ? null : D.s(DcFixture.query(sql, arg).get(0).values().iterator().next());
	}

	/**
	 * Any failure to connect within 500 ms counts as not listening.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("localhost", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
