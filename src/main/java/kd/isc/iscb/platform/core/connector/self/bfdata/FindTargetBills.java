/*
 * Script function findTargetBills takes a source entity number and one or many source bill ids. It
 * normalizes the ids with BFDataToolUtil.getBillIds and returns the result of
 * BFTrackerServiceHelper.findTargetBills unchanged.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FindTargetBills implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Exactly two arguments are required. The message reports 0 when args is null so that
        // building the message does not itself fail.
        if (args == null || args.length != 2) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                            "BusinessFlowDataService.findTargetBills函数要求入参个数2，当前参数个数为：%s", "FindTargetBills_1",
                            "isc-iscb-platform-core", new Object[0]), args == null ? 0 : args.length));
        }
        String sourceEntityNumber = D.s(args[0]);
        Long[] sourceBillIds = BFDataToolUtil.getBillIds(args[1]);
        return BFTrackerServiceHelper.findTargetBills(sourceEntityNumber, sourceBillIds);
    }

    @Override
    public String name() {
        return "findTargetBills";
    }
}
