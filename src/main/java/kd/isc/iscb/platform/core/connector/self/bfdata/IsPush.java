/*
 * Script function isPush has two call shapes, chosen by argument count. Two arguments are the
 * source entity number and a source bill id. Four are source entity number, target entity number,
 * top bill id and source bill id. Either way the matching BFTrackerServiceHelper.isPush overload's
 * result is returned.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class IsPush implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        if (args == null || (args.length != 2 && args.length != 4)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                            "BusinessFlowDataService.isPush函数要求入参个数2或4，当前参数个数为：%s",
                            "IsPush_1", "isc-iscb-platform-core", new Object[0]), args == null ? 0 : args.length));
        }
        String sourceEntityNumber = D.s(args[0]);
        // Only 2 or 4 pass the check above, so fewer than 4 means the two-argument form. Here a
        // single id goes through D.l rather than getBillIds.
        if (args.length < 4) {
            long sourceBillId = D.l(args[1]);
            return BFTrackerServiceHelper.isPush(sourceEntityNumber, Long.valueOf(sourceBillId));
        }
        // In the four-argument form the second argument is the target entity number, not an id.
        String targetEntityNumber = D.s(args[1]);
        long top_bill_id = D.l(args[2]);
        long source_bill_id = D.l(args[3]);
        return BFTrackerServiceHelper.isPush(sourceEntityNumber, targetEntityNumber, Long.valueOf(top_bill_id),
                Long.valueOf(source_bill_id));
    }

    @Override
    public String name() {
        return "isPush";
    }
}
