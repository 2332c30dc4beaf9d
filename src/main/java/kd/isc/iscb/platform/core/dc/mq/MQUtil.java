/*
 * Static entry points for message queues. parseMsgDigest builds the short text that describes a
 * message. publish sends rows to the topic named by a publisher. attachListeners connects enabled
 * subscribers, each with a SubscriberReceiver. getServer keeps one MessageQueueServer per server
 * record in SERVERS, built the first time it is asked for. ATTACHED is shared with attachListeners
 * and holds the ids of subscribers already attached, so repeated calls attach each one only once.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRabbitFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRocketFactory;
import kd.isc.iscb.platform.core.dc.mq.mqs.MqsServer;
import kd.isc.iscb.platform.core.dc.mq.rabbit.internal.InternalRabbitServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class MQUtil {

	private static final Map<Long, MessageQueueServer> SERVERS = new ConcurrentHashMap<Long, MessageQueueServer>();
	private static final Set<Long> ATTACHED = ConcurrentHashMap.newKeySet();
	private static final Log logger = LogFactory.getLog(MQUtil.class);

	/**
	 * The digest of a message: its template filled from the body (a map), else the start of the JSON.
	 */
	@SuppressWarnings("unchecked")
	public static String parseMsgDigest(String json, String digestTemplate, Object body) {
		// A missing template, or a body that is not a map, falls back to the raw JSON. Either way
		// the text is cut with StringUtil.trim to 255.
		if (digestTemplate == null || !(body instanceof Map)) {
			return StringUtil.trim(json, 255);
		}
		return StringUtil.trim(Format.parse(digestTemplate, null).translate((Map<String, Object>) body), 255);
	}

	/**
	 * Sends the rows as one message (a JSON array) to the topic of the publisher
	 * (isc_mq_publisher: number = topic, server = isc_mq_server).
	 */
	public static void publish(DynamicObject publisher, DynamicObject metaschema, List<Map<String, Object>> rows) {
		String topic = publisher.getString("number");
		// All rows travel as one JSON array in UTF-8. Building the PublishedMessage records it
		// with state C before any server is contacted.
		PublishedMessage msg = new PublishedMessage(topic, Json.toString(rows).getBytes(StandardCharsets.UTF_8));
		// The publisher's custom_param is passed through, and servers that do not use it fall back
		// to the two-argument publish.
		getServer(D.l(publisher.get("server_id"))).publish(topic, msg, D.s(publisher.get("custom_param")));
	}

	/**
	 * Attaches a listener for each enabled subscriber (isc_mq_subscriber: number = topic, server = isc_mq_server)
	 * that has none yet; one that cannot be attached is logged and tried again on the next call.
	 */
	public static void attachListeners() {
		DynamicObject[] subscribers = BusinessDataServiceHelper.load("isc_mq_subscriber", "number,server,custom_param",
				new QFilter[] { new QFilter("enable", "=", "1") });
		for (DynamicObject s : subscribers) {
			long id = D.l(s.getPkValue());
			// Adding the id before attaching keeps concurrent callers from attaching the same
			// subscriber twice.
			if (ATTACHED.add(id)) {
				try {
					getServer(D.l(s.get("server_id"))).attachListener(s.getString("number"),
							new SubscriberReceiver(id, s.getString("number")), D.s(s.get("custom_param")));
				} catch (RuntimeException e) {
					// Removing the id on failure lets the next call try again, and the failure is
					// only logged so the other subscribers still get attached.
					ATTACHED.remove(id);
					logger.warn("failed to attach the listener of subscriber " + s.getString("number"), e);
				}
			}
		}
	}

	public static MessageQueueServer getServer(long serverId) {
		// computeIfAbsent builds each server at most once per id. If create throws, nothing is
		// stored and the next call tries again.
		return SERVERS.computeIfAbsent(serverId, id -> create(BusinessDataServiceHelper.loadSingle(id, "isc_mq_server")));
	}

	private static MessageQueueServer create(DynamicObject cfg) {
		String type = D.s(cfg.get("type"));
		// Switching on a null String throws a NullPointerException, so a missing type is mapped to
		// "" and ends in the unsupported-type error.
		switch (type == null ? "" : type) {
		case "kafka":
			return new ExternalKafkaFactory().create(cfg);
		case "rabbitmq":
			return new ExternalRabbitFactory().create(cfg);
		case "rocketmq":
			return new ExternalRocketFactory().create(cfg);
		case "mqs":
			return new MqsServer(cfg);
		case "internal":
			return new InternalRabbitServer(cfg);
		default:
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的消息队列类型：%s", "MQUtil_0",
					"isc-iscb-platform-core", new Object[0]), type));
		}
	}
}
