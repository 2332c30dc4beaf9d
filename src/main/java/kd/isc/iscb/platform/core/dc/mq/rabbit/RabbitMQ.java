/*
 * Adapts RabbitMQ to the MessageQueueServer interface over a single shared connection, opened in
 * the constructor and reopened whenever a new channel finds it missing or closed. Each subscribed
 * topic owns one consuming channel with manual acknowledgement, while each published topic gets a
 * Publisher that pools up to five confirm-mode channels. An optional JSON custom parameter can
 * supply exchange, routingKey, exchangeTypes and existQueue. Unless existQueue is set, both
 * publishing and consuming channels first declare a durable exchange and a durable queue named
 * after the topic and bind them. A publish takes a pooled channel, registers its next sequence
 * number with the channel's confirm listener, sends, commits or rolls back that number, and
 * returns the channel.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class RabbitMQ implements MessageQueueServer {
    /**
     * Entries from this class are logged under MessageConsumer's logger name.
     */
    private static Log logger = LogFactory.getLog(MessageConsumer.class);
    /**
     * When the factory's virtual host equals this marker, connections come from the platform's
     * "mq.server" connection instead of the given factory.
     */
    public static final String SPECIAL_TAG = "$PLATFORM";
    /**
     * Read without locking in getPubChannel and written only inside synchronized createPubChannel.
     */
    private Map<String, Publisher> publishers = new ReadLockFreeMap<String, Publisher>();
    private Map<String, Channel> consumers = new HashMap<String, Channel>();
    private ConnectionFactory factory;
    /**
     * Shared by every publishing and consuming channel; replaced whenever a new channel finds it
     * null or closed.
     */
    private Connection cn;
    private DynamicObject cfg;

    /**
     * 未在自定义参数中配置交换机时使用的默认交换机名称
     */
    private static final String EXCHANGE_NAME = "exchangeName";

    /**
     * The failure path reads the cfg parameter rather than calling handleError, because the field
     * is only assigned after the connection opens and is still null at that point.
     */
    public RabbitMQ(ConnectionFactory factory, DynamicObject cfg) {
        this.factory = factory;
        try {
            cn = openConnection();
        } catch (IOException | TimeoutException e) {
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.RABBIT_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        }
        this.cfg = cfg;
    }

    private Connection openConnection() throws IOException, TimeoutException {
        return SPECIAL_TAG.equals(factory.getVirtualHost()) ? RabbitmqFactory.getConnection("mq.server")
            : factory.newConnection();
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
        if (consumers.containsKey(topic)) {
            throw ConnectorError.TOPIC_SUBSCRIBED.create(topic);
        }
        try {
            // A null custom parameter makes the helpers below fall back to their defaults:
            // exchange "exchangeName", routing key "routingKey" and a DIRECT exchange.
            Channel ch = innerCreateConsumerChannel(topic, receiver, null);
            consumers.put(topic, ch);
        } catch (IOException | TimeoutException e) {
            throw handleError(e);
        }
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver, String customParam) {
        if (consumers.containsKey(topic)) {
            throw ConnectorError.TOPIC_SUBSCRIBED.create(topic);
        }
        try {
            Channel ch = innerCreateConsumerChannel(topic, receiver, customParam);
            consumers.put(topic, ch);
        } catch (IOException | TimeoutException e) {
            throw handleError(e);
        }
    }

    private IscBizException handleError(Throwable e) {
        String name = cfg.getString("name");
        String number = cfg.getString("number");
        return ConnectorError.RABBIT_CONNECT_ERROR.create(e, name, number, e.getMessage());
    }

    @Override
    public synchronized void detachListeners() {
        // Entries are removed before closing, so the map empties even when a close throws; each
        // failure is logged and the loop continues.
        for (Iterator<Map.Entry<String, Channel>> it = consumers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Channel> e = it.next();
            it.remove();
            Channel channel = e.getValue();
            try {
                channel.close();
            } catch (Throwable err) {
                logger.warn("failed to close channel. channel = " + channel, err);
            }
        }
    }

    @Override
    public void publish(String topic, PublishedMessage msg) {
        // The pool is keyed by topic only, so the custom parameter takes effect only when a
        // topic's Publisher is first created, and later calls reuse that first configuration.
        Publisher p = getPubChannel(topic, null);
        p.send(msg);
    }

    @Override
    public void publish(String topic, PublishedMessage msg, String customParam) {
        Publisher p = getPubChannel(topic, customParam);
        p.send(msg);
    }

    private Publisher getPubChannel(String topic, String customParam) {
        Publisher p = publishers.get(topic);
        if (p != null) {
            return p;
        }
        return createPubChannel(topic, customParam);
    }

    private synchronized Publisher createPubChannel(String topic, String customParam) {
        // Re-checked under the monitor so concurrent first publishes to one topic create a single
        // Publisher.
        Publisher p = publishers.get(topic);
        if (p == null) {
            p = new Publisher(topic, new ChannelFactory(), customParam);
            publishers.put(topic, p);
        }
        return p;
    }

    private Channel innerCreatePublisherChannel(String topic, MessageConfirmListener listener,
        Map<String, Object> customMap) throws IOException, TimeoutException {
        // Every channel is opened on the shared connection, which preparePubConnection reopens
        // first if it was lost.
        Channel ch = preparePubConnection().createChannel();
        initPublisherChannel(ch, topic, listener, customMap);
        return ch;
    }

    private Channel innerCreateConsumerChannel(String topic, MessageReceiver receiver, String customParam)
        throws IOException, TimeoutException {
        Channel ch = prepareSubConnection().createChannel();
        initConsumerChannel(ch, topic, receiver, customParam);
        return ch;
    }

    private Connection preparePubConnection() throws IOException, TimeoutException {
        if (cn == null || !cn.isOpen()) {
            cn = openConnection();
        }
        return cn;
    }

    private Connection prepareSubConnection() throws IOException, TimeoutException {
        if (cn == null || !cn.isOpen()) {
            cn = openConnection();
        }
        return cn;
    }

    private void initPublisherChannel(Channel ch, String topic, MessageConfirmListener listener,
        Map<String, Object> customMap) throws IOException, TimeoutException {
        try {
            // With existQueue set, nothing is declared and the existing queue is used as is;
            // otherwise the exchange is declared durable and the queue named after the topic is
            // declared durable, non-exclusive and not auto-deleted, then bound with the routing
            // key.
            if (!existQueue(customMap)) {
                String exchange = getExchangeName(customMap);
                String routingKey = getRoutingKey(customMap);
                ch.exchangeDeclare(exchange, getExchangeTypes(customMap), true);
                ch.queueDeclare(topic, true, false, false, null);
                ch.queueBind(topic, exchange, routingKey);
            }
            // Confirm mode makes the broker acknowledge each publish by sequence number to the
            // attached listener, which Publisher.publish uses to track messages.
            ch.confirmSelect();
            ch.addConfirmListener(listener);
        } catch (Throwable e) {
            ch.close();
            throw handleError(e);
        }
    }

    private void initConsumerChannel(Channel ch, String topic, MessageReceiver receiver, String customParam)
        throws IOException, TimeoutException {
        try {
            // configMap can be null, in which case every helper below returns its default.
            Map<String, Object> configMap = (Map<String, Object>)Json.toObject(customParam);
            if (!existQueue(configMap)) {
                String exchange = getExchangeName(configMap);
                String routingKey = getRoutingKey(configMap);
                ch.exchangeDeclare(exchange, getExchangeTypes(configMap), true);
                ch.queueDeclare(topic, true, false, false, null);
                ch.queueBind(topic, exchange, routingKey);
            }
            // The consumer is started with autoAck false, and MessageConsumer receives the channel
            // together with the receiver.
            ch.basicConsume(topic, false, new MessageConsumer(ch, receiver));
        } catch (Throwable e) {
            ch.close();
            throw handleError(e);
        }
    }

    /**
     * A missing map means the queue is not treated as pre-existing, so declarations run.
     */
    private boolean existQueue(Map<String, Object> configMap) {
        if (configMap == null) {
            return false;
        }
        return (D.x(configMap.get("existQueue")));
    }

    /**
     * Falls back to the default name when the map is missing or holds no non-empty "exchange".
     */
    private String getExchangeName(Map<String, Object> configMap) {
        if (configMap == null || StringUtil.isEmpty(D.s(configMap.get("exchange")))) {
            return EXCHANGE_NAME;
        } else {
            return (D.s(configMap.get("exchange")));
        }
    }

    private String getRoutingKey(Map<String, Object> configMap) {
        if (configMap == null || StringUtil.isEmpty(D.s(configMap.get("routingKey")))) {
            return "routingKey";
        } else {
            return (D.s(configMap.get("routingKey")));
        }
    }

    /**
     * Matching is case-insensitive, e.g. "fanout" maps to FANOUT; a missing or empty value gives
     * DIRECT, and an unknown value raises a business error listing the allowed types.
     */
    private BuiltinExchangeType getExchangeTypes(Map<String, Object> configMap) {
        if (configMap == null) {
            return BuiltinExchangeType.DIRECT;
        }
        String value = D.s(configMap.get("exchangeTypes"));
        if (StringUtil.isEmpty(value)) {
            return BuiltinExchangeType.DIRECT;
        }
        try {
            return BuiltinExchangeType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            String tips = String.format(ResManager.loadKDString("您配置的交换机类型参数：%1$s不合法。您可以配置：direct,fanout,topic,headers,参考文档：%2$S。",
                    "RabbitMQ_0", "isc-iscb-platform-core"), value, UrlUtil.getValues("RabbitMQ_1"));
            throw new IscBizException(tips, e);
        }
    }

    /**
     * A non-static inner class, so the static Publisher can open channels on this server's shared
     * connection and use its error handling without holding the outer instance itself.
     */
    private class ChannelFactory {
        Channel newPubChannel(String topic, MessageConfirmListener l, Map<String, Object> customMap)
            throws IOException, TimeoutException {
            return innerCreatePublisherChannel(topic, l, customMap);
        }
    }

    /**
     * 按主题复用的发布通道池，同时占用的通道数不超过 MAX_COUNT
     */
    private static class Publisher {
        /**
         * Caps how many channels per topic are taken out at once; a sixth concurrent sender waits
         * in take.
         */
        private static final int MAX_COUNT = 5;
        private LinkedList<Pair<Channel, MessageConfirmListener>> items = new LinkedList<Pair<Channel, MessageConfirmListener>>();
        /**
         * Number of channels currently handed out; idle channels in items are not counted.
         */
        private int count = 0;
        private ChannelFactory factory;
        private String topic;
        Map<String, Object> customMap = null;

        private Publisher(String topic, ChannelFactory factory, String customParam) {
            this.topic = topic;
            this.factory = factory;
            // An empty parameter yields an empty map so the lookups in publish need no null
            // checks.
            if (StringUtil.isEmpty(customParam)) {
                customMap = Collections.emptyMap();
            } else {
                customMap = (Map<String, Object>)Json.toObject(customParam);
            }
        }

        private synchronized Pair<Channel, MessageConfirmListener> take() {
            // Waits only while nothing is idle and the cap is reached; dispose's notifyAll wakes
            // waiters, and an interrupt becomes a business error.
            while (items.isEmpty() && count >= MAX_COUNT) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw CommonError.THREAD_INTERRUPTED.wrap(e);
                }
            }

            Pair<Channel, MessageConfirmListener> p;
            if (items.isEmpty()) {
                p = createChannel();
            } else {
                p = items.removeFirst();
            }

            // A closed channel, whether pooled or just created, is discarded and replaced with a
            // fresh one so sends never go to a dead channel.
            if (!p.getKey().isOpen()) {
                p = createChannel();
            }
            // Incremented only after a usable channel is in hand, so a creation failure thrown
            // above leaves the count unchanged.
            count++;
            return p;
        }

        /**
         * The returned pair goes to the back while take removes from the front, so idle channels
         * are reused in rotation.
         */
        private synchronized void dispose(Pair<Channel, MessageConfirmListener> p) {
            count--;
            items.addLast(p);
            notifyAll();
        }

        private Pair<Channel, MessageConfirmListener> createChannel() {
            try {
                MessageConfirmListener l = new MessageConfirmListener();
                Channel ch = factory.newPubChannel(topic, l, customMap);
                return new Pair<Channel, MessageConfirmListener>(ch, l);
            } catch (Exception e) {
                throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
            }
        }

        private void send(PublishedMessage msg) {
            // The finally block returns the channel even when publish throws, so count never
            // drifts upward and blocks later senders.
            Pair<Channel, MessageConfirmListener> p = take();
            try {
                publish(p, msg);
            } finally {
                dispose(p);
            }
        }

        private void publish(Pair<Channel, MessageConfirmListener> p, PublishedMessage msg) {
            Channel ch = p.getKey();
            MessageConfirmListener l = p.getValue();
            // The sequence number is registered with the listener before sending so the broker's
            // confirm for this message can be matched to it.
            long tag = ch.getNextPublishSeqNo();
            l.monitor(tag, msg);
            try {
                String exchange = D.s(customMap.get("exchange"));
                String routingKey = D.s(customMap.get("routingKey"));
                // Falls back to the same "routingKey" default used when binding, but only when the
                // existQueue flag is not set.
                if (StringUtil.isEmpty(routingKey) && !D.x(customMap.get("existQueue"))) {
                    routingKey = "routingKey";
                }
                // Without an exchange the message goes to the default exchange with the topic as
                // routing key, which RabbitMQ delivers directly to the queue named after the
                // topic.
                if (StringUtil.isEmpty(exchange)) {
                    ch.basicPublish("", topic, null, msg.getData());
                } else {
                    ch.basicPublish(exchange, routingKey, null, msg.getData());
                }
                l.commit(tag);
            } catch (Throwable e) {
                // On failure the sequence number is rolled back on the listener, the topic and
                // custom parameters are logged, and the error is rethrown as a publish failure.
                l.rollback(tag);
                logger.error("集成云的服务队列在发布消息时发生异常。发布主题编码：" + topic + "。自定义参数：" + Json.toString(customMap),
                    e);
                throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
            }
        }

    }

}
