/*
 * Declares the connector's localized error templates as constants of three ResourceBundle entry
 * kinds, each pairing a Chinese message pattern with a resource key and the
 * "isc-iscb-platform-core" bundle. Callers create exceptions from these constants and supply
 * positional arguments for the %1$s-style placeholders, as getConnection does with
 * CONNECTION_FAILURE and SYS_LICENSE_NOT_READY.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

public interface ConnectorError extends ResourceBundle {

    /**
     * Takes name, number and reason; getConnection passes the caught exception first, then these
     * three values, with its message as the reason.
     */
    ResourceBundle.E CONNECTION_FAILURE = new ResourceBundle.E(new MultiLangEnumBridge("系统“%1$s（%2$s）”连接失败，原因：%3$s", "ConnectorError_17", "isc-iscb-platform-core"), ConnectorError.class);
    /**
     * getConnection raises this with the link's name and number when the license is not valid, and
     * strips its stack trace.
     */
    ResourceBundle.C SYS_LICENSE_NOT_READY = new ResourceBundle.C(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”没有许可，请及时续期或者购买许可。", "ConnectorError_18", "isc-iscb-platform-core"), ConnectorError.class);
    /**
     * Six placeholders: name, number and a third value as registered in the database, then the
     * same three as held in the license cache.
     */
    ResourceBundle.C CONNECTION_TYPE_NOT_MATCHED = new ResourceBundle.C(new MultiLangEnumBridge("连接信息不一致，其中：数据库中登记的连接信息是“%1$s（%2$s）@%3$s”，而许可缓存中的连接信息是“%4$s（%5$s）@%6$s”。", "ConnectorError_19", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.C MQ_LICENSE_NOT_READY = new ResourceBundle.C(new MultiLangEnumBridge("消息队列服务器“%1$s（%2$s）”没有许可，请及时续期或者购买许可。", "ConnectorError_20", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E TRANSACTION_NOT_SUPPORTED = new ResourceBundle.E(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”不支持事务。", "ConnectorError_21", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E TRANSACTION_ROLLBACK_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”的事务回滚失败。", "ConnectorError_22", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E TRANSACTION_COMMIT_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("系统连接“%1$s（%2$s）”的事务提交失败。", "ConnectorError_23", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E KAFKA_CONNECT_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("KAFKA服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_24", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E RABBIT_CONNECT_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("RabbitMQ服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_25", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E ROCKET_CONNECT_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("RocketMQ服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_26", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E MQS_CONNECT_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("MQS服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_27", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.X MQ_ATTACH_LISTENER_FAILURE = new ResourceBundle.X(new MultiLangEnumBridge("MQ主题监听失败，原因是：%s", "ConnectorError_28", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.X MQ_PUBLISH_MESSAGE_FAILURE = new ResourceBundle.X(new MultiLangEnumBridge("MQ消息发送失败，原因是：%s", "ConnectorError_29", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E SAP_FUNCTION_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("SAP函数（%1$s@%2$s）调用失败，原因是：%3$s。", "ConnectorError_30", "isc-iscb-platform-core"), ConnectorError.class);
    /**
     * Keys 15 and 16 follow 30 here; each key must still match its resource entry. This one takes
     * a single placeholder for the topic.
     */
    ResourceBundle.C TOPIC_SUBSCRIBED = new ResourceBundle.C(new MultiLangEnumBridge("MQ主题（%s）已订阅。建议：请检查数据库中主题状态是否被外部系统直接更新，如是则应予以恢复或重启服务器。", "ConnectorError_15", "isc-iscb-platform-core"), ConnectorError.class);
    ResourceBundle.E ACTIVE_CONNECT_ERROR = new ResourceBundle.E(new MultiLangEnumBridge("ActiveMQ服务器“%1$s（%2$s）”连接异常，原因是：%3$s。", "ConnectorError_16", "isc-iscb-platform-core"), ConnectorError.class);
}
