/*
 * Counts per thread how deeply auto-copies triggered by value conversion nest. enter passes only
 * while that depth stays within a tenant-set maximum clamped to between 1 and 3, and exit undoes
 * one level.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

class ValueConvertStackChecker {

    /**
     * 记录值转换规则自动补偿集成的栈层次数
     */
    private static final ThreadLocal<Integer> STACK_DEEP = new ThreadLocal<Integer>();

    static void enter() {
        // 累加值转换规则自动补偿集成的栈层次
        int deep = D.i(STACK_DEEP.get()) + 1;
        // 获取配置可以允许的最大层次，取值限制在1到3层之间
        int maxDeep = Math.min(3, Math.max(1, D.i(ContextUtil.getTenantProperty("ISC_MAX_AUTO_COM_DEEP"))));
        // With a maximum of 2, the first two nested enters set 1 and 2; a third computes 3 and
        // throws, leaving the count at 2.
        if (deep <= maxDeep) {
            STACK_DEEP.set(deep);
            return;
        }

        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("自动补偿层次太深，超过了允许的最大值“%s”。值转换规则的自动补偿用于偶尔的基础资料缺失，数据初始化或定时同步时，应该按基础数据依赖关系执行集成，避免递归触发F7基础资料的补偿集成，提高集成效率。", "ValueConvertStackChecker_0", "isc-iscb-platform-core", new Object[0]), maxDeep));
    }

    static void exit() {
        // 累减值转换规则自动补偿集成的栈层次
        int deep = D.i(STACK_DEEP.get()) - 1;
        if (deep > 0) {
            STACK_DEEP.set(deep);
        } else {
            // At zero the entry is removed, so a reused thread keeps no leftover depth.
            STACK_DEEP.remove();
        }
    }
}
