/*
 * Builds a Kafka-backed message queue server from a stored connection record. `create` takes the
 * bootstrap address list with spaces removed. It then merges the free-text custom parameters and
 * the SASL/JAAS settings into the client config. Before handing anything out it proves the brokers
 * are reachable by listing topics through an AdminClient. That AdminClient then goes to the
 * returned `KafkaServer`, together with a broker count taken from the address list.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaServer;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * 自定义连接的Kafka
 */
public class ExternalKafkaFactory implements MessageQueueServerFactory {

    @Override
    public boolean supportCustomParam() {
        return true;
    }

    @Override
    public MessageQueueServer create(DynamicObject cfg) {
        Map<String, Object> conf = new HashMap<>();
        // bootstrap servers
        String bootstrapServers = D.s(cfg.get("bootstrap_servers"));
        if (StringUtil.isEmpty(bootstrapServers)) {
            throw new IscBizException(ResManager.loadKDString("连接地址不能为空。", "ExternalKafkaFactory_0", "isc-iscb-platform-core", new Object[]{}));
        }
        // Spaces are stripped so an entry like "a:9092, b:9092" still reads as two addresses, both
        // for the client and for the comma count below.
        bootstrapServers = bootstrapServers.replace(" ", "");
        conf.put("bootstrap.servers", bootstrapServers);

        // 处理自定义参数
        String customConfig = D.s(cfg.get("custom_config"));
        KafkaUtil.setCustomParam(conf, customConfig);
        // Runs after the custom parameters are merged, so it sees the map as the user configured
        // it.
        KafkaUtil.checkSaslJaas(conf, cfg);
        // 校验并创建连接
        AdminClient adminClient = AdminClient.create(conf);
        try {
            // 超时时间20秒
            adminClient.listTopics().names().get(20, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // The client is closed here because on failure nothing else holds a reference to it.
            adminClient.close();
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.KAFKA_CONNECT_ERROR.create(e, new String[]{name, number, StringUtil.getMessage(e)});
        }
        // The broker count is the number of commas plus one. For example,
        // "h1:9092,h2:9092,h3:9092" has two commas, so the count is 3.
        return new KafkaServer(adminClient, cfg, bootstrapServers, StringUtil.count(bootstrapServers, ",") + 1);
    }

    @Override
    public Map<String, Object> getDefaultConfig() {
        // Option keys offered as custom parameters, each listed with a null value.
        Map<String, Object> map = new HashMap<>(9);
        map.put("group.id", null);
        map.put("max.poll.records", null);
        map.put("ssl.keystore.location", null);
        map.put("ssl.keystore.certificate.chain", null);
        map.put("ssl.keystore.key", null);
        map.put("ssl.keystore.password", null);
        map.put("ssl.truststore.certificates", null);
        map.put("ssl.truststore.location", null);
        map.put("ssl.truststore.password", null);
        return map;
    }
}
