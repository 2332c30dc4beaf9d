/*
 * Runs a flow node that calls an OpenAPI endpoint and writes the response back into flow
 * variables. It copies the referenced variables into a context map and builds an ordered request
 * body from the request mappings. The raw result is converted with fastjson and then handled in
 * one of two ways: the whole result goes to the "$result" setter, or a Map result is mapped field
 * by field into the context. The context is then written back to the execution. The call and the
 * assignment step raise separate exceptions, so a failure shows which stage broke, along with the
 * data involved.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.Reference;

/**
 * OpenAPI调用节点执行器
 *
 */
public class OpenAPISdkApplication implements Application {
    /**
     * OpenAPI请求地址
     */
    private final String apiUrlformat;
    /**
     * 请求入参映射
     */
    private final List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody;
    /**
     * 响应结果赋值
     */
    private final List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody;
    /**
     * 请求入参变量引用
     */
    private final Map<String, Reference> referenceMap;
    /**
     * When true, the response is assigned whole and the response mappings are ignored.
     */
    private final boolean isAllResp;
    /**
     * Only the "$result" entry is read here.
     */
    private final Map<String, ExprSetter> respExprSetter;

    public OpenAPISdkApplication(String apiUrlformat, Map<String, Reference> referenceMap, List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody, List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody, boolean isAllResp, Map<String, ExprSetter> respExprSetter) {
        this.apiUrlformat = apiUrlformat;
        this.referenceMap = referenceMap;
        this.mapping_before_reqBody = mapping_before_reqBody;
        this.mapping_before_respBody = mapping_before_respBody;
        this.isAllResp = isAllResp;
        this.respExprSetter = respExprSetter;
    }

    @Override
    public void compile(VariableScope scope) {
        // 不需要编译
    }

    @Override
    public void invoke(Execution e) {
        // The same context map feeds the request mappings and later receives the response
        // mappings. Every key in it, including untouched request variables, is written back to the
        // execution.
        Map<String, Object> ctx = new HashMap<>(referenceMap.size());
        for (Map.Entry<String, Reference> entry : referenceMap.entrySet()) {
            ctx.put(entry.getKey(), e.get(entry.getKey()));
        }
        // Insertion order keeps the body fields in the order the mappings produced them.
        Map<String, Object> body = new LinkedHashMap<>();
        mapping(mapping_before_reqBody, ctx, body);

        Object res;
        try {
            // fastjson's toJSON turns bean and object results into JSONObject, which implements
            // Map, so parseResult can accept object responses.
            res = JSON.toJSON(OpenApiSdkUtil.invokeOpenApi(apiUrlformat, body, new HashMap<>()));
        } catch (Exception ex) {
            IscBizException err = new IscBizException(ResManager.loadKDString("调用OpenAPI异常", "OpenAPISdkApplication_1", "isc-iscb-platform-core", new Object[0]), ex);
            // The request body is attached so the failing call can be diagnosed.
            err.setData(Json.toString(body));
            throw err;
        }

        try {
            parseResult(e, ctx, res);
        } catch (Exception ex) {
            IscBizException err = new IscBizException(ResManager.loadKDString("OpenAPI调用节点根据配置给响应信息赋值时发生异常", "OpenAPISdkApplication_2", "isc-iscb-platform-core", new Object[0]), ex);
            err.setData(Json.toString(res));
            throw err;
        }

    }

    /**
     * 字段映射处理
     */
    private void mapping(List<Pair<PropertyAssembler, Evaluator>> mapping_before, Map<String, Object> src, Map<String, Object> tar) {
        // Errors are collected rather than thrown at once, so every mapping pair runs before
        // DataCopyMapping.handleErrors receives all the failures together.
        List<IscBizException> errors = new ArrayList<>(16);
        for (Pair<PropertyAssembler, Evaluator> p : mapping_before) {
            execMapping(src, tar, p, errors);
        }
        //处理错误
        DataCopyMapping.handleErrors(errors);
    }

    /**
     * 字段映射规则
     */
    private void execMapping(Map<String, Object> src, Map<String, Object> tar, Pair<PropertyAssembler, Evaluator> p, List<IscBizException> errors) {
        PropertyAssembler a = p.getA();
        Evaluator e = p.getB();
        try {
            // The evaluator reads from the source map; its assembler then writes the value into
            // the target map.
            Object value = e.eval(null, src, a);
            a.set(tar, value);
        } catch (Exception err) {
            //字段映射失败，字段：%1$s -> %2$s。原因：%3$s
            String message = String.format(ResManager.loadKDString("字段映射失败，字段：%1$s -> %2$s。原因：%3$s", "FieldMappingApplication_2", "isc-iscx-platform-core", new Object[0]), e, a, StringUtil.getCascadeMessage(err));
            IscBizException error = new IscBizException(message, err);
            // The whole source map is attached to each error for diagnosis.
            error.setData(Json.toString(src));
            errors.add(error);
        }
    }

    /**
     * 接口响应信息处理
     */
    private void parseResult(Execution e, Map<String, Object> ctx, Object res) {
        if (isAllResp) {
            // If whole-response assignment is on but no setters exist, the response is dropped
            // with no error.
            if (!this.respExprSetter.isEmpty()) {
                ExprSetter s = respExprSetter.get("$result");
                if (s == null) {
                    throw new IscBizException(ResManager.loadKDString("OpenAPI节点开启了响应信息直接赋值，但不存在默认的$result，请检查节点配置完整性。", "OpenAPISdkApplication_4", "isc-iscb-platform-core", new Object[0]));
                } else {
                    s.set(e, res);
                }
            }
        } else {
            // A JSON array or a scalar response fails here, because field mapping needs named
            // keys.
            if (res instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) res;
                mapping(mapping_before_respBody, result, ctx);
                for (Map.Entry<String, Object> entry : ctx.entrySet()) {
                    e.set(entry.getKey(), entry.getValue());
                }
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("OpenAPI调用后响应信息的值不是Map结构，不支持配置映射赋值，可通过开启：响应信息直接赋值，对整个响应结果记进行赋值。返回值是：%s", "OpenAPISdkApplication_3", "isc-iscb-platform-core", new Object[0]), res));
            }
        }
    }

}
