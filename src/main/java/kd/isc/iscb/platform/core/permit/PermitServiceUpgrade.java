/*
 * Exposes a script function that turns a list of list rows into Object arrays and passes them to
 * the platform permission service's append-item authorization upgrade. On success it returns the
 * service message; otherwise it throws a business exception built from the process text the
 * service wrote.
 */
package kd.isc.iscb.platform.core.permit;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 集成平台权限升级
 */
public class PermitServiceUpgrade implements NativeFunction {
    @Override
    public String name() {
        return "PermitServiceUpgrade";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // args[0] must be a list whose elements are lists. A missing argument throws
        // ArrayIndexOutOfBoundsException, and a non-list element fails with ClassCastException in
        // the loop.
        List<List<Object>> permitList = (List<List<Object>>) args[0];
        List<Object[]> oldEntPerItem2NewMapList = new ArrayList<>(permitList.size());
        for (List<Object> objects : permitList) {
            oldEntPerItem2NewMapList.add(objects.toArray());
        }
        StringBuilder pProcessInfo = new StringBuilder();
        // 权限升级
        PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
        if (upgradeResult.isOk()) {
            return upgradeResult.getMsg();
        } else {
            throw new IscBizException(pProcessInfo.toString());
        }
    }
}
