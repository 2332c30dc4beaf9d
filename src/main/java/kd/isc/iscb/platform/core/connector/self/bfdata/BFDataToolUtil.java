/*
 * Normalizes a bill-id argument passed in from script into a Long array, which the business-flow
 * tracker functions in this package hand on to BFTrackerServiceHelper. A null argument or an empty
 * collection is rejected with IscBizException. Collections, Long arrays, primitive long arrays,
 * other object arrays and single values each take their own branch.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class BFDataToolUtil {

    /**
     * Each collection or object-array element goes through D.l in order. A List holding two ids
     * therefore yields a two-element array, and any other single value yields a one-element array.
     */
    public static Long[] getBillIds(Object bill_ids) {
        if (bill_ids == null) {
            throw new IscBizException(ResManager.loadKDString("ID参数不允许为空。", "BFDataToolUtil_1", "isc-iscb-platform-core",
                    new Object[0]));
        }
        Long[] id_list;
        if (bill_ids instanceof Collection) {
            Collection<?> list = (Collection<?>)bill_ids;
            // Only collections are checked for emptiness; a zero-length array of any kind passes
            // through as an empty result.
            if (list.isEmpty()) {
                throw new IscBizException(ResManager.loadKDString("ID参数不允许为空。", "BFDataToolUtil_1", "isc-iscb-platform-core",
                        new Object[0]));
            }
            List<Long> ids = new ArrayList<>(list.size());
            for (Object object : list) {
                ids.add(D.l(object));
            }
            id_list = ids.toArray(new Long[0]);
        } else if (bill_ids instanceof Long[]) {
            // This branch must come before the Object[] branch, because a Long[] also matches
            // Object[]. The caller's own array is returned here, not a copy.
            id_list = (Long[]) bill_ids;
        } else if (bill_ids instanceof long[]) {
            long[] ids = (long[]) bill_ids;
            id_list = new Long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // Autoboxes each primitive long into the new array.
                id_list[i] = ids[i];
            }
        } else if (bill_ids instanceof Object[]) {
            Object[] ids = (Object[]) bill_ids;
            id_list = new Long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                id_list[i] = D.l(ids[i]);
            }
        } else {
            id_list = new Long[] {D.l(bill_ids)};
        }
        return id_list;
    }
}
