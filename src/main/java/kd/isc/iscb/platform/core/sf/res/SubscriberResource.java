/*
 * Represents a message-subscription topic that scripts cannot access: eval always throws
 * UnsupportedOperationException with a localized message, so this resource never yields a value or
 * function.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 消息订阅
 *
 */
public class SubscriberResource extends Resource {

    public SubscriberResource(ResourceCategory type, long id, String name, String title) {
        super(type, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
    	throw new UnsupportedOperationException(ResManager.loadKDString("不允许在脚本中访问消息订阅主题。", "SubscriberResource_0", "isc-iscb-platform-core"));
    }
}
