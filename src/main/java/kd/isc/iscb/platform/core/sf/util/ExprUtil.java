/*
 * Resolves values for flow assignments and expressions. evalAssignValue runs an ExprGetter against
 * the execution, returns a plain value unchanged and rejects an ExprSetter. eval wraps text of the
 * form #{...} or <%...%> in a getter bound to a DataCopyParam built from the given object. Any
 * other text goes to ServiceFlowParser; a null expression yields null.
 */
package kd.isc.iscb.platform.core.sf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowBuilder;

public class ExprUtil {

    public static Object evalAssignValue(Execution execution, Object value) {
        if (value instanceof ExprGetter) {
            return ((ExprGetter) value).get(execution);
        } else if (value instanceof ExprSetter) {
            throw new UnsupportedOperationException(ResManager.loadKDString("不支持ExprSetter。", "ExprUtil_0", "isc-iscb-platform-core"));
        } else {
            return value;
        }
    }

    public static ExprGetter eval(String expr, FlowBuilder builder, DynamicObject dcSchemaOrTrigger) {
        if (expr == null) {
            return null;
        }
        // 取单据上的关联信息。
        if ((expr.startsWith("#{") && expr.endsWith("}")) || (expr.startsWith("<%") && expr.endsWith("%>"))) {
            DataCopyParam param = new DataCopyParam(dcSchemaOrTrigger);
            return new ExprGetter(expr, param);
        }
        return ServiceFlowParser.parseExprGetter(builder, expr);
    }
}
