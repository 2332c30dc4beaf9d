/*
 * Handles messages that arrive for one subscriber. The body is parsed as JSON and raised as an
 * event for flows waiting on this subscriber, and then every trigger routed to the topic is
 * started with the data as rows. A starter log row is added when anything was started, and a
 * received row with state S or F is always written at the end.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 消息订阅（isc_mq_subscriber，编号即主题）收到的消息：记入t_iscb_mq_data_received，唤醒等待该订阅的服务流程，
 * 并用消息数据启动该主题的启动方案（TriggerRouter），有所启动时记入t_isc_mq_starter_log。
 */
public class SubscriberReceiver implements MessageReceiver {

	private final long subscriberId;
	private final String topic;

	public SubscriberReceiver(long subscriberId, String topic) {
		this.subscriberId = subscriberId;
		this.topic = topic;
	}

	@Override
	public void handleMessage(byte[] body) {
		// The receipt time is taken once, so the starter log and the received row share the same
		// timestamp.
		String text = new String(body, StandardCharsets.UTF_8);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String state = "S";
		try {
			Object data = Json.toObject(text);
			int started = EventWaitingUtil.raise(Const.ISC_MQ_SUBSCRIBER + "/" + subscriberId, data);
			// A JSON array is passed as its list of rows, and any other value becomes a single
			// row.
			List<?> rows = data instanceof List ? (List<?>) data : Collections.singletonList(data);
			for (long triggerId : TriggerRouter.getTriggers(topic)) {
				DataCopyOpenApi.start(triggerId, rows);
				// started counts the woken waiters plus each trigger started. For example, 0
				// waiters and 2 triggers gives 2, which writes the starter log.
				started++;
			}
			if (started > 0) {
				PublishedMessage.update("INSERT INTO t_isc_mq_starter_log (fid, ftopic, freceived_time) VALUES (?, ?, ?)",
						Arrays.<Object> asList(IDService.get().genLongId(), topic, now),
						Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP));
			}
		} catch (RuntimeException e) {
			state = "F";
			logger.warn("failed to handle message of topic " + topic, e);
		}
		// This insert runs after a success or a caught failure, so every message that reaches it
		// leaves a received row, even one whose text was not valid JSON.
		PublishedMessage.update("INSERT INTO t_iscb_mq_data_received (fid, ftopic, fstate, freceived_time, fdata_tag) VALUES (?, ?, ?, ?, ?)",
				Arrays.<Object> asList(IDService.get().genLongId(), topic, state, now, text),
				Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.CHAR, Types.TIMESTAMP, Types.CLOB));
	}

	private static final Log logger = LogFactory.getLog(SubscriberReceiver.class);
}
