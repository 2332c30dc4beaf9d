/*
 * Script function loadBillLinkDown takes an entity number, one or many bill ids and a merge flag.
 * It fetches the downstream link rows from BFTrackerServiceHelper.loadBillLinkDown.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

public class LoadBillLinkDown implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Exactly three arguments are required: entity number, ids, and merge flag.
        if (args == null || args.length != 3) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                            "BusinessFlowDataService.loadBillLinkDown函数要求入参个数3，当前参数个数为：%s", "LoadBillLinkDown_1",
                            "isc-iscb-platform-core", new Object[0]), args == null ? 0 : args.length));
        }
        String bigBillEntityNumber = D.s(args[0]);
        Long[] smallBillIds = BFDataToolUtil.getBillIds(args[1]);
        boolean mergeResult = D.x(args[2]);
        List<BFRow> linkDown = BFTrackerServiceHelper.loadBillLinkDown(bigBillEntityNumber, smallBillIds, mergeResult);
        // The BFRow list is serialized with SerializationUtils and parsed back through
        // Script.parseJson, so the script gets JSON-derived data instead of BFRow objects.
        return Script.parseJson(SerializationUtils.toJsonString(linkDown));
    }

    @Override
    public String name() {
        return "loadBillLinkDown";
    }
}
