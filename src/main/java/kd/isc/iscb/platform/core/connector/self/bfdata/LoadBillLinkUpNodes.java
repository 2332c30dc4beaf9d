/*
 * Script function loadBillLinkUpNodes takes an entity number, one or many bill ids and a merge
 * flag. It fetches the upstream link nodes as a map keyed by Long from
 * BFTrackerServiceHelper.loadBillLinkUpNodes.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

public class LoadBillLinkUpNodes implements NativeFunction {

    @Override
    public Object call(ScriptContext context, Object[] args) {
        // Exactly three arguments are required: entity number, ids, and merge flag.
        if (args == null || args.length != 3) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                            "BusinessFlowDataService.loadBillLinkUpNodes函数要求入参个数3，当前参数个数为：%s", "LoadBillLinkUpNodes_1",
                            "isc-iscb-platform-core", new Object[0]), args == null ? 0 : args.length));
        }
        String sourceEntityNumber = D.s(args[0]);
        Long[] asstTargetBillIdlist = BFDataToolUtil.getBillIds(args[1]);
        boolean mergeResult = D.x(args[2]);
        Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(sourceEntityNumber, asstTargetBillIdlist, mergeResult);
        // The map is serialized with SerializationUtils and parsed back through Script.parseJson,
        // so the script receives JSON-derived data in place of BFRowLinkUpNode objects.
        return Script.parseJson(SerializationUtils.toJsonString(linkUpNodes));
    }

    @Override
    public String name() {
        return "loadBillLinkUpNodes";
    }
}
