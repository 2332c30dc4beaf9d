/*
 * Fills the request and response parameter tables of an open-platform custom API record from a web
 * API's URL, header, request body and response body parameter collections. makeBodyEntries clears
 * the record's input table and then either lists the request body parameters directly at level 1
 * (when only_body is set) or wraps each non-empty group under its own STRUCT root row named
 * queryParam, head or body, with the group's parameters at level 2. getNewParam filters each input
 * group first, keeping only top-level parameters with an empty value. addInputBodyField and
 * addOutputBodyField walk the parameter trees depth-first, giving each row a fresh ID that its
 * children store as pid. makeRespEntries rebuilds the output table the same way, without
 * filtering.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.webapi.Param;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.api.webapi.WebReqHeader;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.platform.core.api.webapi.WebUrlParam;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class OpenApiFromIscWebApi extends OpenApiVersion2Builder {
    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
        // The collection belongs to svc and is refilled in place, so clearing it makes a rebuild
        // replace the earlier rows instead of appending duplicates.
        inputEntries.clear();
        if (api.getBoolean("only_body")) {
            DynamicObjectCollection webReqBody = api.getDynamicObjectCollection("web_req_body");
            // Copying into a LinkedHashMap keeps the source map's iteration order, which becomes
            // the row order in the table.
            Map<String, Param> bodyToParam = new LinkedHashMap<>(new WebReqBody(webReqBody).getNameToParam());
            // 参数固定值 并且 根节点下的参数 不增加导入参数
            Map<String, Param> newBodyToParam = getNewParam(bodyToParam);
            if (!newBodyToParam.isEmpty()) {
                // Parent 0 and level 1 put the body parameters at the root with no wrapper row.
                addInputBodyField(inputEntries, newBodyToParam, 0L, 1);
            }
        } else {
            DynamicObjectCollection webUrlParams = api.getDynamicObjectCollection("web_url_params");
            Map<String, Param> urlNameToParam = new LinkedHashMap<>(new WebUrlParam(webUrlParams).getNameToParam());
            // 参数固定值 并且 根节点下的参数 不增加导入参数
            Map<String, Param> newParam = getNewParam(urlNameToParam);
            if (!newParam.isEmpty()) {
                // The wrapper's ID is generated before its children are added because each child
                // row stores it as pid.
                long urlParamId = IDService.get().genLongId();
                OpenApiField urlParam = new OpenApiField("queryParam", "STRUCT");
                IscApiUtil.addInputField(inputEntries, 0L, urlParamId, 1, urlParam);
                addInputBodyField(inputEntries, newParam, urlParamId, 2);
            }

            DynamicObjectCollection webReqHeader = api.getDynamicObjectCollection("web_req_header");
            Map<String, Param> headNameToParam = new LinkedHashMap<>(new WebReqHeader(webReqHeader).getNameToParam());
            // 参数固定值 并且 根节点下的参数 不增加导入参数
            Map<String, Param> newHeadNameToParam = getNewParam(headNameToParam);
            if (!newHeadNameToParam.isEmpty()) {
                long headId = IDService.get().genLongId();
                OpenApiField header = new OpenApiField("head", "STRUCT");
                IscApiUtil.addInputField(inputEntries, 0L, headId, 1, header);
                addInputBodyField(inputEntries, newHeadNameToParam, headId, 2);
            }

            DynamicObjectCollection webReqBody = api.getDynamicObjectCollection("web_req_body");
            Map<String, Param> bodyToParam = new LinkedHashMap<>(new WebReqBody(webReqBody).getNameToParam());
            // 参数固定值 并且 根节点下的参数 不增加导入参数
            Map<String, Param> newBodyToParam = getNewParam(bodyToParam);
            if (!newBodyToParam.isEmpty()) {
                long bodyId = IDService.get().genLongId();
                // The third argument is true only when req_body_root_type is "array", marking the
                // body wrapper as an array root.
                OpenApiField body = new OpenApiField("body", "STRUCT", "array".equals(D.s(api.getString("req_body_root_type"))));
                IscApiUtil.addInputField(inputEntries, 0L, bodyId, 1, body);
                addInputBodyField(inputEntries, newBodyToParam, bodyId, 2);
            }
        }
        return inputEntries;
    }

    /**
     * 根节点下的参数 如果参数值不为空将遭到删除
     */
    public Map<String, Param> getNewParam(Map<String, Param> nameToParam) {
        Map<String, Param> newParam = new LinkedHashMap<>();
        for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
            // Only parameters with an empty value are kept, e.g. {a:"", b:"x"} yields {a};
            // children of a kept parameter are not filtered here.
            if (StringUtil.isEmpty(entry.getValue().getParamValue())) {
                newParam.put(entry.getKey(), entry.getValue());
            }
        }
        return newParam;
    }

    private void addInputBodyField(DynamicObjectCollection inputEntries, Map<String, Param> nameToParam, long parentId, int level) {
        for (Map.Entry<String, Param> paramEntry : nameToParam.entrySet()) {
            Param param = paramEntry.getValue();
            DynamicObject inputEntry = inputEntries.addNew();
            long paramID = IDService.get().genLongId();
            inputEntry.set("id", paramID);
            inputEntry.set("paramname", param.getName());
            inputEntry.set("bodyparamdes", param.getDesc());
            // A literal "-" is stored as is; any other example is trimmed with a limit of 50 and
            // then JSON-encoded as a string, so abc is stored with surrounding quotes.
            inputEntry.set("example", "-".equals(param.getExampleValue()) ? "-" : JSON.toJSONString(StringUtil.trim(param.getExampleValue(), 50)));
            inputEntry.set("paramtype", OpenApiField.structTypeToOpenApiType(param.getType()).type());
            inputEntry.set("is_req_mul_value", param.isArray());
            inputEntry.set("must", param.isRequired() ? "1" : "0");
            inputEntry.set("pid", parentId);
            // The input level is stored as a string, while the output level is stored as an int.
            inputEntry.set("body_level", D.s(level));
            // Recursing here writes a parent's whole subtree before its next sibling, each child
            // one level deeper and pointing at paramID, e.g. a level-2 object's fields land at
            // level 3.
            if (param.getNameToChildParam() != null && !param.getNameToChildParam().isEmpty()) {
                int childLevel = level + 1;
                addInputBodyField(inputEntries, param.getNameToChildParam(), paramID, childLevel);
            }
        }
    }

    private void addOutputBodyField(DynamicObjectCollection outputEntries, Map<String, Param> nameToParam, long parentId, int level) {
        for (Map.Entry<String, Param> paramEntry : nameToParam.entrySet()) {
            Param param = paramEntry.getValue();
            DynamicObject outputEntry = outputEntries.addNew();
            long paramID = IDService.get().genLongId();
            outputEntry.set("id", paramID);
            outputEntry.set("respparamname", param.getName());
            outputEntry.set("respdes", param.getDesc());
            outputEntry.set("respparamtype", OpenApiField.structTypeToOpenApiType(param.getType()).type());
            // Uses the same example rule as the input rows: "-" kept, otherwise trimmed to 50 and
            // JSON-encoded.
            outputEntry.set("respexample", "-".equals(param.getExampleValue()) ? "-" : JSON.toJSONString(StringUtil.trim(param.getExampleValue(), 50)));
            outputEntry.set("is_resp_mul_value", param.isArray());
            outputEntry.set("pid", parentId);
            outputEntry.set("resp_level", level);
            if (param.getNameToChildParam() != null && !param.getNameToChildParam().isEmpty()) {
                int childLevel = level + 1;
                addOutputBodyField(outputEntries, param.getNameToChildParam(), paramID, childLevel);
            }
        }
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();

        // Response parameters are not passed through getNewParam, so valued parameters also appear
        // in the output table.
        Map<String, Param> respNameToParam = new WebRespBody(api.getDynamicObjectCollection("web_resp_body")).getNameToParam();
        if (!respNameToParam.isEmpty()) {
            addOutputBodyField(outputEntries, respNameToParam, 0L, 1);
        }
        return outputEntries;
    }

}
