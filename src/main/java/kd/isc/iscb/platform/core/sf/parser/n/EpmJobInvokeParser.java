/*
 * Turns a collection-task invocation node's configuration into a runtime application attached to
 * that node. parse reads the "epm_job_config" map and fails with an error naming the node title if
 * it is absent. It then builds an ordered parameter map through getParamsMap, reads the name of
 * the variable for the process instance id, and hands all three to an EpmJobApplication set on the
 * node through biz.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EpmJobApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 采集任务调用节点解析器
 */
public class EpmJobInvokeParser implements NodeParser {
    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        Map<String, Object> epmJobConfig = (Map<String, Object>) item.get("epm_job_config");
        if (epmJobConfig == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("采集任务调用节点配置信息不完整，请打开流程图检查[%s]节点。", "EpmJobInvokeParser_0", "isc-iscb-platform-core"), node.getTitle()));
        }
        Map<String, Object> params = getParamsMap(node, epmJobConfig);
        String epmProcInstIdVar = D.s(epmJobConfig.get("epm_proc_inst_id"));

        Application app = new EpmJobApplication(params, epmJobConfig, epmProcInstIdVar);
        node.biz(app);
    }

    /**
     * Each "params_config" entry becomes one map entry keyed by its param_number, and a missing
     * list gives an empty map. A non-empty fixed_value wins over param_var, so an entry with fixed
     * "1" and var "x" yields a constant getter for "1". Entries with neither value still keep
     * their name, mapped to null. LinkedHashMap keeps config order, and a repeated param_number
     * overwrites the earlier entry.
     */
    private static Map<String, Object> getParamsMap(NodeBuilder node, Map<String, Object> item) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) item.get("params_config");
        if (list == null) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> params = new LinkedHashMap<>(list.size());
        for (Map<String, Object> entry : list) {
            String fixed = D.s(entry.get("fixed_value"));
            String var = D.s(entry.get("param_var"));
            String name = D.s(entry.get("param_number"));
            if (!StringUtil.isEmpty(fixed)) {
                params.put(name, new ExprGetter(fixed, null));
            } else if (!StringUtil.isEmpty(var)) {
                params.put(name, ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else {
                params.put(name, null);
            }
        }
        return params;
    }
}
