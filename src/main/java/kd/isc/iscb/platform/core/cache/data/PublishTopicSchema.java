/*
 * Cached publish schemes. get treats the topic as the scheme number and throws, naming the topic,
 * when no scheme has it.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 缓存的消息发布方案（isc_mq_publisher），按主题（方案编码）查找。
 */
public class PublishTopicSchema extends DynamicObjectHolder {

	private PublishTopicSchema(DynamicObject cfg) {
		super(cfg);
	}

	public static PublishTopicSchema get(String topic) {
		PublishTopicSchema schema = CacheableObjectManager.getByNumber(PublishTopicSchema.class, topic);
		// A null from getByNumber becomes an exception, so callers of get need no null check.
		if (schema == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("主题（%s）的消息发布方案不存在。", "PublishTopicSchema_0",
					"isc-iscb-platform-core", new Object[0]), topic));
		}
		return schema;
	}

	static {
		register(PublishTopicSchema.class, "isc_mq_publisher", PublishTopicSchema::new);
	}
}
