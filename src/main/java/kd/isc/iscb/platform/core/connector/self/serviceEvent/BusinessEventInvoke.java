/*
 * Exposes a script function named businessEventInvoke that triggers the subscriptions of a
 * business event through EventServiceHelper.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import com.alibaba.fastjson.JSON;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BusinessEventInvoke implements NativeFunction {

    @Override
    public String name() {
        return "businessEventInvoke";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Exactly two arguments are accepted: the event code, then a value that fastjson
        // serializes to JSON as the payload. Any other count throws, and success returns null.
        if (args.length == 2) {
            EventServiceHelper.triggerEventSubscribe(D.s(args[0]), JSON.toJSONString(args[1]));
        } else {
            throw new IscBizException(ResManager.loadKDString("businessEventInvoke函数的参数不正确：第一个参数必须传入业务事件编码，第二个参数传入业务事件需要的json对象。", "BusinessEventInvoke_0", "isc-iscb-platform-core", new Object[0]));
        }
        return null;
    }
}
