/*
 * Consumes MQ messages that carry pushed event data. Each body is read as a map of id, isc_hub,
 * trigger_id, trigger_type and data. These values are handed to PushDataTask.push on an ISCB
 * connection inside an Event trace, and the message is then acknowledged. Any exception discards
 * the message and logs its body.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public  class PushDataConsumer implements MessageConsumer {
    private static Log logger = LogFactory.getLog(PushDataConsumer.class);

    @Override
    public void onMessage(Object body, final String messageId, boolean resend, MessageAcker acker) {
        if(ExecutionData.recordLogs()){
            logger.info(String.format("集成云事件触发收到MQ数据: %s",Json.toString(body)));
        }
        try {
           // The connection stays open across both the push and the ack, and is closed when the
           // block exits, including on failure.
           try (Connection cn = TX.getConnection("ISCB", false)) {
                   final Map<String, Object> m = (Map<String, Object>) body;
                   final String id = D.s(m.get("id"));
                   final String hub = D.s(m.get("isc_hub"));
                   final String triggerId = D.s(m.get("trigger_id"));
                   final String triggerType = D.s(m.get("trigger_type"));
                   final String data = D.s(m.get("data"));
                   TraceStack.trace(Caller.Event, new TraceTask() {
                       public void run() {
                           PushDataTask.push(cn, data, hub, triggerType, triggerId, id);
                       }
                   });

               // The ack happens only after push returns. If the cast, the push or the ack throws,
               // the catch below discards the message instead.
               acker.ack(messageId);
           } 
        } catch (Exception e) {
            acker.discard(messageId);
            logger.warn("failed to push data, discard this message, content: " + Json.toString(body, true), e);
        }
    }
}
