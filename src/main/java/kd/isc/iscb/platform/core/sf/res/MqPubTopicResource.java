/*
 * Registers a publish topic as a flow resource whose eval always throws, so any script that uses
 * its alias fails with UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * MQ 发布主题（isc_mq_publisher），由 MQ 发布节点使用，不允许在脚本中访问。
 */
public class MqPubTopicResource extends Resource {

	public MqPubTopicResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		throw new UnsupportedOperationException(ResManager.loadKDString("不允许在脚本中访问消息发布主题。",
				"MqPubTopicResource_0", "isc-iscb-platform-core", new Object[0]));
	}
}
