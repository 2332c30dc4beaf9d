/*
 * Runs a configured WebAPI call as a flow node. It first compares the stored API definition with
 * the node's saved field configuration, and it aborts with the reported differences before any
 * request is made. Next it copies the referenced flow variables into a context map. Three mapping
 * lists then evaluate that context into URL parameters, headers and body, and the request is
 * dispatched. The response goes back into the execution in one of two ways: a Map result is mapped
 * into the context and every context entry is written out, otherwise the raw result goes to the
 * "$result" setter. compile does nothing, so every step runs on each invoke.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.Reference;

public class WebApiApplicationNew implements Application {
  private static final Log logger = LogFactory.getLog(WebApiApplicationNew.class);
  private final WebApi webApi;
  /**
   * Response setters keyed by name; this class only ever looks up the "$result" key.
   */
  private Map<String, ExprSetter> respBody;
  /**
   * Each pair reads through its Evaluator from a source map and writes the value through its
   * PropertyAssembler into a target map.
   */
  private List<Pair<PropertyAssembler, Evaluator>> mapping_before_urlParams;
  private List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqHeader;
  private List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody;
  private List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody;
  /**
   * Only the keys are used here: each key names a flow variable copied into the context before
   * mapping.
   */
  private Map<String, Reference> referenceMap;
  private Map<String, Object> webapiConfig;

  public WebApiApplicationNew(WebApi webApi, Map<String, Object> webapiConfig, Map<String, Reference> referenceMap, List<Pair<PropertyAssembler, Evaluator>> mapping_before_urlParams, List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqHeader, List<Pair<PropertyAssembler, Evaluator>> mapping_before_reqBody, List<Pair<PropertyAssembler, Evaluator>> mapping_before_respBody, Map<String, ExprSetter> respBody) {
    this.webApi = webApi;
    this.webapiConfig = webapiConfig;
    this.referenceMap = referenceMap;
    this.mapping_before_urlParams = mapping_before_urlParams;
    this.mapping_before_reqHeader = mapping_before_reqHeader;
    this.mapping_before_reqBody = mapping_before_reqBody;
    this.mapping_before_respBody = mapping_before_respBody;
    this.respBody = respBody;
  }
  @Override
  public void compile(VariableScope vs) {

  }
  @Override
  @SuppressWarnings("unchecked")
  public void invoke(Execution e) {
    DynamicObject obj = webApi.getCfg();
    //校验字段是否正常
    String msg = WebApiUtil.doCheck(obj, webapiConfig);
    // doCheck returns the four section reports joined together, so any added or deleted field in
    // any section stops the node here.
    if (D.s(msg) != null) {
      throw new IscBizException(String.format(ResManager.loadKDString( "WebAPI对象存在参数修改,请重新配置服务流程的WebAPI调用节点。情况如下:%1$s", "WebApiApplicationNew_0", "isc-iscb-platform-core", new Object[0]),msg));
    }


    // The context is filled once, so the URL, header and body mappings all read the same variable
    // values.
    Map<String, Object> ctx = new HashMap<String, Object>(referenceMap.size());
    for (Entry<String, Reference> r : referenceMap.entrySet()) {
      ctx.put(r.getKey(), e.get(r.getKey()));
    }
    // Linked maps keep entries in the order the mapping pairs wrote them.
    Map<String, Object> queryParam = new LinkedHashMap<String, Object>();
    mapping(mapping_before_urlParams, ctx, queryParam);

    Map<String, Object> head = new LinkedHashMap<String, Object>();
    mapping(mapping_before_reqHeader, ctx, head);

    Map<String, Object> body = new LinkedHashMap<String, Object>();
    mapping(mapping_before_reqBody, ctx, body);

    Object result;
    try {
      // Any Throwable from the dispatcher is rethrown with the API's "number" so the failing
      // definition can be found.
      result = WebApiDispatcher.execute(webApi, body, head, queryParam);
    } catch (Throwable throwable) {
      String err = String.format(ResManager.loadKDString("调用WebAPI时发生异常，请检查编码为：[%s]的WebAPI数据。", "WebApiApplicationNew_1", "isc-iscb-platform-core", new Object[0]), webApi.getCfg().getString("number"));
      throw new IscBizException(err, throwable);
    }

    try {
      // This flag selects between field-by-field response mapping and assigning the whole result.
      boolean formatResult = D.x(webApi.getCfg().get("need_format_result"));     //是否格式化提取返回的结果
      parseResult(ctx, e, result,formatResult);
    } catch (Throwable t) {
      // The raw result is cut to 300 characters so a large response does not flood the error
      // message.
      String err = String.format(ResManager.loadKDString("WebAPI调用节点给响应结果赋值时发生异常，原始结果是：%s", "XWebAPIApplication_2", "isc-iscx-platform-core", new Object[0]), StringUtil.trim(D.s(result), 300));
      throw new IscBizException(err, t);
    }
  }

  @SuppressWarnings("unchecked")
  private void parseResult(Map<String, Object> ctx, Execution e, Object result, boolean formatResult) {
    if (formatResult){
      if (!(result instanceof Map)) {
        throw new IscBizException(String.format(ResManager.loadKDString("WebAPI设置了格式化响应结果，但是返回的值不是Map结构，不支持赋值。返回值是：%s", "WebApiApplicationNew_2", "isc-iscx-platform-core", new Object[0]), result));
      }
      Map<String,Object> apiResult =  (Map<String, Object>) result;
      // The response mapping uses the API result as source and the context as target, so the
      // context now holds the input variables plus the mapped response fields.
      this.mapping(mapping_before_respBody, apiResult, ctx);

      // Every context entry is written back, including input variables that the response mapping
      // did not change.
      for (Entry<String, Object> entry : ctx.entrySet()) {
        e.set(entry.getKey(), entry.getValue());
      }
    }else{
      // Without formatting, the whole result goes to the "$result" setter; if no such setter is
      // configured, the result is not stored.
      ExprSetter setter = getRespBodyExprSetter("$result");
      if (setter != null) {
        setter.set(e, result);
      }
    }
  }

  public ExprSetter getRespBodyExprSetter(String key) {
    return this.respBody.get(key);
  }


  /**
   * Every pair runs even after earlier ones fail, and the collected errors go to handleErrors
   * together, so one bad field does not hide the others.
   */
  private void mapping(List<Pair<PropertyAssembler, Evaluator>> mapping_before, Map<String, Object> src, Map<String, Object> tar) {
    List<IscBizException> errors = new ArrayList<IscBizException>(16);
    for (Pair<PropertyAssembler, Evaluator> p : mapping_before) {
      execMapping(src, tar, p, errors);
    }
    DataCopyMapping.handleErrors(errors);
  }

  private void execMapping(Map<String, Object> src, Map<String, Object> tar, Pair<PropertyAssembler, Evaluator> p, List<IscBizException> errors) {
    PropertyAssembler a = p.getA();
    Evaluator b = p.getB();
    try {
      // The evaluator is given a null first argument, the source map and the assembler that will
      // receive the value.
      Object value = b.eval(null, src, a);
      a.set(tar, value);
    } catch (Exception err) {
      // The message names the evaluator and the assembler by their string forms and adds the
      // cascaded cause text.
      String message = String.format(ResManager.loadKDString( "字段映射失败，字段：%1$s -> %2$s。原因：%3$s", "FieldMappingApplication_2", "isc-iscx-platform-core", new Object[0]), new Object[]{b, a, StringUtil.getCascadeMessage(err) });
      errors.add(new IscBizException(message, err));
    }
  }
}
