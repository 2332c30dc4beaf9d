/*
 * Turns a stored connection record into a RabbitMQ server. It fills a client `ConnectionFactory`
 * with host, port, credentials and optional virtual host. It passes the parsed JSON custom config
 * as client properties and bounds the connection timeout. Host is the only field it requires.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import com.rabbitmq.client.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ExternalRabbitFactory implements MessageQueueServerFactory {

    @Override
    public MessageQueueServer create(DynamicObject cfg) {
        ConnectionFactory factory = new ConnectionFactory();

        factory.setHost(D.s(cfg.get("server_ip")));
        if (StringUtil.isEmpty(factory.getHost())) {
            throw new IscBizException(ResManager.loadKDString("服务器IP不能为空。", "ExternalRabbitFactory_0", "isc-iscb-platform-core", new Object[]{}));
        }
        factory.setPort(D.i(cfg.get("server_port")));
        factory.setUsername(D.s(cfg.get("user")));
        factory.setPassword(D.s(cfg.get("password")));

        String virtualHost = D.s(cfg.get("vhost"));
        // The virtual host is set only when the record supplies one. Otherwise the factory keeps
        // its own default.
        if (virtualHost != null) {
            factory.setVirtualHost(virtualHost);
        }

        // 自定义配置
        String customConfig = D.s(cfg.get("custom_config"));
        // The custom config is expected to be a JSON object. The whole map, `connectionTimeout`
        // included, becomes the client properties.
        Map<String, Object> customMap = (Map<String, Object>) Json.toObject(customConfig);
        if (customMap != null) {
            // 将额外的配置参数放至客户端属性中
            factory.setClientProperties(customMap);
        }

        int timeout = 10000; // 10s
        if (customMap != null) {
            // When a custom map exists, the 10000 default is replaced by whatever `D.i` yields for
            // `connectionTimeout`, even when that key is absent.
            timeout = D.i(customMap.get("connectionTimeout"));
        }
        // Clamps the timeout into 3000–10000 ms. For example, 500 becomes 3000, 20000 becomes
        // 10000 and 7000 stays 7000.
        timeout = Math.min(10000, Math.max(3000, timeout)); // 最低3秒，最高10秒

        factory.setConnectionTimeout(timeout);

        return new RabbitMQ(factory, cfg);
    }

    @Override
    public boolean supportCustomParam() {
        return true;
    }

    @Override
    public Map<String, Object> getDefaultConfig() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("exchange", null);
        map.put("routingKey", null);
        map.put("existQueue", null);
        map.put("exchangeTypes", null);
        return map;
    }
}
