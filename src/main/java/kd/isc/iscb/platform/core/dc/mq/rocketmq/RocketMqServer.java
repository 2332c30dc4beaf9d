/*
 * Connects the platform to a RocketMQ cluster described by a config object. The constructor checks
 * the name server at once; attachListener subscribes receivers through push consumers shared per
 * consumer group; publish sends asynchronously through producers cached per topic; detachListeners
 * shuts the consumers down. Flags of the form group::topic@tag are split by TopicTagData in both
 * directions, and the consumer map is only touched inside synchronized methods.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

public class RocketMqServer implements MessageQueueServer {

    private static final String BOOTSTRAP_SERVERS = "bootstrap_servers";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    private static final Log LOG = LogFactory.getLog(RocketMqServer.class);

    private final DynamicObject cfg;
    /**
     * Producers are keyed by topic alone, so the first producer built for a topic serves every
     * later publish to it, whatever group the flag names.
     */
    private final Map<String, DefaultMQProducer> producers = new ReadLockFreeMap<>();
    private final Map<String, DefaultMQPushConsumer> consumers = new HashMap<>();

    public RocketMqServer(DynamicObject cfg) {
	this.cfg = cfg;
	// Construction fails with ROCKET_CONNECT_ERROR unless the topic listing succeeds, so a server
	// object is only built against a reachable name server.
	checkRocketMq(cfg);
    }

    @Override
    public DynamicObject getConfig() {
	return this.cfg;
    }

    @Override
    public long getId() {
	return D.l(this.cfg.getPkValue());
    }

    @Override
    public void attachListener(String topicTagFlag, MessageReceiver receiver) {
        attachListener(topicTagFlag, receiver, null);
    }

    @Override
    public synchronized void attachListener(String topicTagFlag, MessageReceiver receiver, String customConfig) {
        Triple<String, String, String> info = parseParams(topicTagFlag, customConfig);
        String topic = info.getA();
        String tag = info.getB();
        String group = info.getC();

        try {
            // When the group already has a consumer, the topic is added to its subscriptions and
            // the receiver to its listener; customConfig settings such as message trace only take
            // effect when the group's consumer is first created.
            if (this.consumers.containsKey(group)) {
                DefaultMQPushConsumer consumer = this.consumers.get(group);
                consumer.subscribe(topic, tag);
                MessageListener messageListener = consumer.getMessageListener();
                if (messageListener instanceof RocketMessageListener) {
                    RocketMessageListener rocketMessageListener = (RocketMessageListener) messageListener;
                    rocketMessageListener.addReceiver(topic, receiver);
                }
            } else {
                DefaultMQPushConsumer consumer = createConsumer(group, topic, tag, receiver, customConfig);
                // The consumer is stored only after start succeeds, so a failed start leaves no
                // entry and the next attach for the group tries again.
                consumer.start();
                this.consumers.put(group, consumer);
            }
        } catch (Exception e) {
            String name = this.cfg.getString(NAME);
            String number = this.cfg.getString(NUMBER);
            // Failures from subscribe, createConsumer and start all surface as
            // ROCKET_CONNECT_ERROR carrying the config's name and number.
            throw ConnectorError.ROCKET_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        }
    }

    /**
     * Resolves topic, tag and group for listening: the tag defaults to "*", non-empty "group" and
     * "tag" entries in the customConfig JSON override the flag, and an empty group falls back to
     * the topic. For example "orders@new" with {"group":"g1"} gives orders, new, g1, while
     * "orders" with neither key gives orders, *, orders.
     */
    private Triple<String, String, String> parseParams(String topicTagFlag, String customConfig) {
        TopicTagData topicTag = new TopicTagData(topicTagFlag, "*");
        String topic = topicTag.getTopic();
        String tag = topicTag.getTag();
        String group = topicTag.getGroup();

        Map<String, Object> configMap = (Map<String, Object>) Json.toObject(customConfig);
        group = getConsumerGroup(configMap, group);
        tag = getTag(configMap, tag);

        if (StringUtil.isEmpty(group)) {
            group = topic;
        }
        return new Triple<>(topic, tag, group);
    }

    @Override
    public synchronized void detachListeners() {
        // Each entry is removed before its consumer is shut down, so the map ends empty even when
        // a shutdown throws; such failures are only logged.
        Iterator<Map.Entry<String, DefaultMQPushConsumer>> iterator = this.consumers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DefaultMQPushConsumer> entry = iterator.next();
            iterator.remove();
            
            DefaultMQPushConsumer consumer = entry.getValue();
            if (consumer == null) continue;
            try {
                consumer.shutdown();
            } catch (Exception e) {
                LOG.warn("failed to close consumer. consumer = " + consumer, e);
            }
        }
    }

    @Override
    public void publish(String topicTagFlag, PublishedMessage msg) {
        // Publishing passes no default tag, so a flag without "@" sends with a null tag.
        TopicTagData topicTag = new TopicTagData(topicTagFlag, null);
        String topic = topicTag.getTopic();
        String tag = topicTag.getTag();
        String group = topicTag.getGroup();
        DefaultMQProducer producer = getProducer(topic, group);

        Message message = new Message(topic, tag, msg.getData());
        message.setKeys(D.s(msg.getId()));
        // The delay level is looked up by the full flag in the stored publish-topic config; -1
        // means no delay level is set.
        int delayTime = getDelayTime(topicTagFlag);
        if (delayTime != -1) {
            message.setDelayTimeLevel(delayTime);
        }

        try {
            // Sending is asynchronous and its outcome reaches msg through RocketSendCallback; an
            // exception thrown by send itself marks msg failed here and is rethrown wrapped as
            // MQ_PUBLISH_MESSAGE_FAILURE.
            producer.send(message, new RocketSendCallback(msg));
        } catch (Exception e) {
            msg.setFailed(e);
            throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
        }
    }

    /**
     * Returns -1 when D.s gives null for the stored delay_time; any other value goes through
     * parseInt, which throws NumberFormatException on non-numeric text before anything is sent.
     */
    private int getDelayTime(String topicTagFlag) {
        DynamicObject publish = PublishTopicSchema.get(topicTagFlag).getConfig();
        String dbDelayTime = publish.getString("delay_time");
        if (D.s(dbDelayTime) == null) {
            return -1;
        }
        return Integer.parseInt(dbDelayTime);
    }

    private DefaultMQPushConsumer createConsumer(String group, String topic, String tag,
                                                 MessageReceiver receiver, String customConfig)
        throws MQClientException
    {
        // Without trace entries in the customConfig JSON, tracing stays off and no custom trace
        // topic is passed.
        Map<String, Object> configMap = (Map<String, Object>) Json.toObject(customConfig);
        boolean enableMsgTrace = enableMsgTrace(configMap);
        String trace = getCustomizedTraceTopic(configMap);
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group, createRpcHook(),
            new AllocateMessageQueueAveragely(), enableMsgTrace, trace);
        // The name server list drops spaces and turns commas into semicolons, so "h1:9876,
        // h2:9876" becomes "h1:9876;h2:9876".
        consumer.setNamesrvAddr(D.s(this.cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));

        consumer.subscribe(topic, tag);
        // Between 1 and 20 consume threads and a 1000 ms pull interval; with the batch size below,
        // each consumeMessage call in RocketMessageListener sees one message.
        consumer.setConsumeThreadMin(1);
        consumer.setConsumeThreadMax(20);
        consumer.setPullInterval(1000);
        consumer.registerMessageListener(new RocketMessageListener(topic, receiver));
        consumer.setConsumeMessageBatchMaxSize(1); // 一次消费数量
        // Appending the current time gives consumers created at different moments distinct
        // instance names.
        consumer.setInstanceName(group + System.currentTimeMillis());
        return consumer;
    }

    private String getConsumerGroup(Map<String, Object> configMap, String consumerGroup) {
        if ((configMap != null) && (!StringUtil.isEmpty(D.s(configMap.get("group")))))
            consumerGroup = D.s(configMap.get("group"));
        return consumerGroup;
    }

    private String getTag(Map<String, Object> configMap, String tag) {
        if ((configMap != null) && (!StringUtil.isEmpty(D.s(configMap.get("tag")))))
            tag = D.s(configMap.get("tag"));
        return tag;
    }

    private boolean enableMsgTrace(Map<String, Object> configMap) {
        boolean enableMsgTrace = false;
        if ((configMap != null) && (!StringUtil.isEmpty(D.s(configMap.get("enableMsgTrace")))))
            enableMsgTrace = D.x(configMap.get("enableMsgTrace"));
        return enableMsgTrace;
    }

    private String getCustomizedTraceTopic(Map<String, Object> configMap) {
        String trace = null;
        if ((configMap != null) && (!StringUtil.isEmpty(D.s(configMap.get("customizedTraceTopic")))))
            trace = D.s(configMap.get("customizedTraceTopic"));
        return trace;
    }

    /**
     * Credentials come from the config's user and password fields; the ACL hook is added only when
     * both are non-empty, otherwise null is passed to the client.
     */
    private RPCHook createRpcHook() {
        String accessKey = D.s(this.cfg.get("user"));
        String secretKey = D.s(this.cfg.get("password"));
        if (StringUtils.isNotEmpty(accessKey) && StringUtils.isNotEmpty(secretKey)) {
            return new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
        }
        return null;
    }

    /**
     * Reads the lock-free map first and only enters synchronized createPublisher on a miss;
     * createPublisher looks again so concurrent first publishes to one topic build a single
     * producer.
     */
    private DefaultMQProducer getProducer(String topic, String group) {
        DefaultMQProducer producer = producers.get(topic);
        if (producer != null) {
            return producer;
        }
        return createPublisher(topic, group);
    }

    private synchronized DefaultMQProducer createPublisher(String topic, String group) {
        DefaultMQProducer producer = this.producers.get(topic);
        if (producer == null) {
            // The producer group starts as the topic name and is replaced by the flag's group when
            // one is given.
            producer = new DefaultMQProducer(topic, createRpcHook());
            if (!StringUtil.isEmpty(group)) {
                producer.setProducerGroup(group);
            }

            producer.setNamesrvAddr(D.s(this.cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
            producer.setInstanceName(topic + System.currentTimeMillis());
            producer.setRetryTimesWhenSendAsyncFailed(0);
            try {
                producer.start();
            } catch (MQClientException e) {
                // A producer that fails to start is shut down and never cached, so the next
                // publish to that topic tries again.
                producer.shutdown();
                String name = this.cfg.getString(NAME);
                String number = this.cfg.getString(NUMBER);
                throw ConnectorError.ROCKET_CONNECT_ERROR.create(e, name, number, e.getMessage());
            }
            this.producers.put(topic, producer);
        }
        return producer;
    }

    /**
     * Starts a short-lived admin client with a time-based instance name, lists all topics to prove
     * the name server answers, and shuts the client down in finally whether or not the listing
     * worked.
     */
    private void checkRocketMq(DynamicObject cfg) {
        DefaultMQAdminExt defaultMQAdminExt = null;
        try {
            defaultMQAdminExt = new DefaultMQAdminExt(createRpcHook());
            defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));
            defaultMQAdminExt.setNamesrvAddr(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',', ';'));
            defaultMQAdminExt.start();
            defaultMQAdminExt.fetchAllTopicList();
        } catch (MQClientException | RemotingException | InterruptedException e) {
            String name = cfg.getString(NAME);
            String number = cfg.getString(NUMBER);
            throw ConnectorError.ROCKET_CONNECT_ERROR.create(e, name, number, e.getMessage());
        } finally {
            if (defaultMQAdminExt != null) {
                defaultMQAdminExt.shutdown();
            }
        }
    }

    /**
     * Parses flags of the form group::topic@tag with optional group and tag. "g1::orders@a@b"
     * gives group g1, topic orders and tag "a@b" since only the first "@" splits; "::" at position
     * 0 is not a separator, so "::orders" stays the whole topic; without "@" the tag is
     * defaultTag, and without "::" the group is null.
     */
    public static class TopicTagData {

        private String topic;
        private String tag;
        private String group;

        public TopicTagData(String topicTag, String defaultTag) {
            this.tag = defaultTag;
            int i = topicTag.indexOf("::");
            if (i > 0) {
                this.group = topicTag.substring(0, i);
                topicTag = topicTag.substring(i + 2);
            }
            this.topic = topicTag;
            if (topicTag.contains("@")) {
                String[] topicTags = topicTag.split("@", 2);
                this.topic = topicTags[0];
                this.tag = topicTags[1];
            }
        }

        public String getTopic() {
            return this.topic;
        }

        public String getTag() {
            return this.tag;
        }

        public String getGroup() {
            return this.group;
        }
    }
}
