/*
 * Adapts a UMP-style message client to the MessageQueueServer interface, building producers and
 * consumers from the same configuration record (servers, app id and secret, transport encryption).
 * Publishing splits the topic flag into topic and tag, fetches or lazily creates one started
 * producer per topic, sends, and reports the outcome on the PublishedMessage before rethrowing
 * failures. The producer map is read without locking, and producers are created under the object
 * monitor with a re-check. Consumers are created one per subscribed flag in attachListener and
 * shut down together by detachListeners, both under the same monitor.
 */
package kd.isc.iscb.platform.core.dc.mq.mqs;

import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.client.producer.Producer;
import com.huawei.it.eip.ump.client.producer.SendResult;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class MqsServer implements MessageQueueServer {
    private static final Log LOG = LogFactory.getLog(MqsServer.class);
    /**
     * Read without a lock in getProducer and written only inside synchronized createPublisher;
     * keyed by topic alone, so messages with different tags on one topic share a producer.
     */
    private final Map<String, Producer> producers = new ReadLockFreeMap<String, Producer>();
    /**
     * Keyed by the raw flag given to attachListener, so two flags naming the same topic with
     * different tags get separate consumers; guarded by the object monitor.
     */
    private final Map<String, Consumer> consumers = new HashMap<String, Consumer>();
    private final DynamicObject cfg;

    public MqsServer(DynamicObject cfg) {
        this.cfg = cfg;
    }

    @Override
    public DynamicObject getConfig() {
        return cfg;
    }

    @Override
    public long getId() {
        return D.l(cfg.getPkValue());
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver) {
        // A repeated subscription is rejected rather than replacing the entry, which would leave
        // the earlier consumer running with no handle to shut it down.
        if (consumers.containsKey(topic)) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("MQS主题（%s）已订阅。",
                    "MqsServer_2", "isc-iscb-platform-core"), topic));
        }
        try {
            Consumer consumer = createConsumer(topic, receiver);
            consumers.put(topic, consumer);
        } catch (UmpException e) {
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.MQS_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        }
    }

    @Override
    public synchronized void detachListeners() {
        // Each entry is removed before shutdown, so the map ends up empty even when a shutdown
        // throws, and the logged failure does not stop the remaining consumers from closing.
        for (Iterator<Map.Entry<String, Consumer>> it = consumers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Consumer> e = it.next();
            it.remove();
            Consumer consumer = e.getValue();
            if (consumer == null) continue;
            try {
                consumer.shutdown();
            } catch (Exception ex) {
                LOG.warn("failed to close consumer. consumer = " + consumer, ex);
            }
        }
    }

    @Override
    public void publish(String topicTagFlag, final PublishedMessage msg) {
        // Publishing passes null as the default tag, whereas subscriptions pass "*".
        RocketMqServer.TopicTagData topicTag = new RocketMqServer.TopicTagData(topicTagFlag, null);
        String topic = topicTag.getTopic();
        String tag = topicTag.getTag();
        Producer producer = getProducer(topic);

        Message message = new Message();
        message.setBusinessId(D.s(msg.getId()));
        message.setTags(tag);
        message.setBody(msg.getData());
        try {
            SendResult sendResult = producer.send(message);

            // An unsuccessful result is turned into an exception so the catch below marks the
            // message failed and rethrows it like any send error.
            if (!sendResult.isSuccess()) {
                throw new IscBizException(sendResult.toString());
            }

            // A failure inside setSuccess is only logged, so a message the broker accepted is not
            // reported to the caller as a publish failure.
            try {
                msg.setSuccess();
            } catch (Exception e1) {
                LOG.warn("onCompletion setSuccess failed. id=" + msg.getId(), e1);
            }

        } catch (Exception e) {
            try {
                msg.setFailed(e);
            } catch (Exception e1) {
                LOG.warn("onCompletion setFailed failed. id=" + msg.getId(), e1);
            }
            throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
        }
    }

    /**
     * The fast path avoids the monitor; on a miss createPublisher re-checks under the lock, so two
     * threads racing on a new topic still end up with one producer.
     */
    private Producer getProducer(String topic) {
        Producer p = producers.get(topic);
        if (p != null) return p;
        return createPublisher(topic);
    }

    private synchronized Producer createPublisher(String topic) {
        Producer producer = producers.get(topic);
        if (producer == null) {
            producer = new Producer();
            // The server list is normalised by stripping spaces and turning commas into
            // semicolons, e.g. "h1:9776, h2:9776" becomes "h1:9776;h2:9776".
            producer.setUmpNamesrvUrls(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',', ';'));
            producer.setAppId(D.s(cfg.get("user")));
            producer.setAppSecret(D.s(cfg.get("password")));
            // The current time in milliseconds is appended so instances created for the same topic
            // at different moments get distinct names.
            producer.setInstanceName(topic + System.currentTimeMillis());
            producer.setTopic(topic);
            producer.setEncryptTransport(cfg.getBoolean("encrypt_transport"));
            try {
                // If start fails, the producer is shut down and never cached, so the next publish
                // to this topic tries to create it again.
                producer.start();
            } catch (UmpException e) {
                try {
                    producer.shutdown();
                } catch (UmpException e1) {
                    LOG.warn("failed to close Producer. Producer = " + producer, e);
                }
                String name = cfg.getString("name");
                String number = cfg.getString("number");
                throw ConnectorError.MQS_CONNECT_ERROR.create(e, name, number, e.getMessage());
            }
            producers.put(topic, producer);
        }
        return producer;
    }

    private Consumer createConsumer(String topicTagFlag, MessageReceiver receiver) throws UmpException {
        // Consumers use "*" as the default tag and also take their subscription group from the
        // parsed flag.
        RocketMqServer.TopicTagData topicTag = new RocketMqServer.TopicTagData(topicTagFlag, "*");
        String topic = topicTag.getTopic();
        String tag = topicTag.getTag();

        Consumer consumer = new Consumer();
        consumer.setUmpNamesrvUrls(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',', ';'));
        consumer.setAppId(D.s(cfg.get("user")));
        consumer.setAppSecret(D.s(cfg.get("password")));
        consumer.setInstanceName(topic + System.currentTimeMillis());
        consumer.setTopic(topic);
        consumer.setTags(tag);
        consumer.setEncryptTransport(cfg.getBoolean("encrypt_transport"));
        consumer.setSubGroup(topicTag.getGroup());
        // The listener is registered before start so received messages are routed to the receiver
        // from the moment the consumer runs.
        consumer.subscribe(new MqsMessageListener(receiver));
        consumer.start();
        return consumer;
    }
}
