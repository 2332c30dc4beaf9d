/*
 * Creates RocketMQ servers from a connection record. It checks only that an address list is
 * present and then hands the whole record to `RocketMqServer`. It also publishes the option keys
 * offered as custom parameters.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 自定义MQ工厂 创建新的连接
 */
public class ExternalRocketFactory implements MessageQueueServerFactory {

    @Override
    public MessageQueueServer create(DynamicObject cfg) {
        String bootstrapServers = D.s(cfg.get("bootstrap_servers"));
        // This is the only check done here. Every other setting in the record is left for the
        // server object to read.
        if (StringUtil.isEmpty(bootstrapServers)) {
            throw new IscBizException(ResManager.loadKDString("连接地址不能为空。", "ExternalRocketFactory_0", "isc-iscb-platform-core", new Object[]{}));
        }
        return new RocketMqServer(cfg);
    }

    @Override
    public boolean supportCustomParam() {
        return true;
    }

    @Override
    public Map<String, Object> getDefaultConfig() {
        // Defaults offered for custom parameters: `tag` "*" and `enableMsgTrace` false, with
        // `group` and `customizedTraceTopic` left unset.
        Map<String, Object> map = new HashMap<>(4);
        map.put("group", null);
        map.put("tag", "*");
        map.put("enableMsgTrace", false);
        map.put("customizedTraceTopic", null);
        return map;
    }
}
