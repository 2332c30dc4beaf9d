/*
 * Script function findSourceBills takes a target entity number and one or many target bill ids. It
 * normalizes the ids with BFDataToolUtil.getBillIds and returns the result of
 * BFTrackerServiceHelper.findSourceBills unchanged.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FindSourceBills implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Exactly two arguments are required. The message reports 0 when args is null so that
        // building the message does not itself fail.
        if (args == null || args.length != 2) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                            "BusinessFlowDataService.findSourceBills函数要求入参个数2，当前参数个数为：%s",
                            "FindSourceBills_1", "isc-iscb-platform-core", new Object[0]), args == null ? 0 : args.length));
        }
        String targetEntityNumber = D.s(args[0]);
        Long[] targetBillIds = BFDataToolUtil.getBillIds(args[1]);
        return BFTrackerServiceHelper.findSourceBills(targetEntityNumber, targetBillIds);
    }

    @Override
    public String name() {
        return "findSourceBills";
    }
}
