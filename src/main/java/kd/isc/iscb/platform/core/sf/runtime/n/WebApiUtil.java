/*
 * Detects drift between a WebAPI definition record and the field keys saved in a flow node's
 * config. Each of four sections (URL params, headers, request body, response body) collects the
 * definition's field keys and compares them with the keys of the matching config map. Flat
 * sections use plain names. Body sections use dotted paths that getFullKeyStr builds from the pid
 * chain. compareFields computes the difference in both directions, and doCheck joins the four
 * section reports into one string, where each empty section contributes "".
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class WebApiUtil {
  /**
   * Builds a dotted path by recursively finding the row whose id equals pid and prefixing its
   * name. Example: rows (1,"data",pid 0), (2,"items",pid 1); key "code" with pid 2 finds "items",
   * recurses with pid 1 to get "data", and returns "data.items.code". If no row has id pid, the
   * prefix stays "" and the result is ".code". Each level scans the whole collection.
   */
  public static String getFullKeyStr(String key, DynamicObjectCollection reqBody, long pid, String nameStr) {
    if (pid == 0){
      return key;
    }
    String tempStr = "";
    for (DynamicObject object : reqBody) {
      long id = object.getLong("id");
      if (id == pid) {
        tempStr = object.getString(nameStr);

        long pid_p = D.l(object.get("pid"));
        tempStr = getFullKeyStr(tempStr, reqBody, pid_p, nameStr);
        break;
      }
    }
    return tempStr+'.'+key;
  }

  public static String doCheck(DynamicObject obj,Map<String,Object> webapiConfig){
    //urlParams参数检查
    String urlParamsCheckResult = doCheckUrlParams(webapiConfig, obj);
    String headerCheckResult = doCheckHeaders(webapiConfig, obj);
    String requestBodyCheckResult = doCheckRequestBody(webapiConfig, obj);
    String respBodyCheckResult = doCheckRespBody(webapiConfig, obj);
    // Sections are appended in the fixed order url, header, request body, response; each reported
    // line starts with "\n".
    return urlParamsCheckResult + headerCheckResult + requestBodyCheckResult + respBodyCheckResult;
  }

  /*检查应答结果*/
  public static String doCheckRespBody(Map<String,Object> webapiConfig,DynamicObject obj) {
    // When response formatting is off, the node assigns the whole result, so response fields are
    // not compared at all.
    boolean formatResult = D.x(obj.get("need_format_result"));     //是否格式化提取返回的结果
    if (!formatResult) {
      return "";
    }
    DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_resp_body");
    Map<String,Object> map = new LinkedHashMap<String, Object>(collection.size());
    for (DynamicObject i : collection) {
        Map<String, Object> line = new HashMap<String, Object>(8);
        line.put("desc",i.get("resp_b_param_desc"));
        line.put("type",i.get("resp_b_param_type"));
      line.put("name",i.get("resp_b_param_name"));
      // Only the map's keys (full paths) take part in the comparison; rows sharing a path collapse
      // into one key.
      map.put(getFullKeyStr(i.getString("resp_b_param_name"), collection, D.l(i.get("pid")), "resp_b_param_name"), line);

      }

      Collection<String> iscbApiFields = map.keySet();
      // The config must hold a Map under "respBody" whose keys are the full paths saved by the
      // node.
      Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("respBody");
      Collection<String> iscxApiFields = editData.keySet();
      // "delete" holds keys present only in the node config, and "add" holds keys present only in
      // the API definition.
      Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
      List<String> delete = result.get("delete");
      List<String> add = result.get("add");
      String s = "";
      if (delete!=null && delete.size()>0){
        s = s + "\n" + String.format(ResManager.loadKDString( "响应结果删除了以下字段：%s", "WebApiUtil_0", "isc-iscb-platform-core", new Object[0]),Json.toString(delete, true));
      }

      if (add!=null && add.size()>0){
        s = s + "\n"+ String.format(ResManager.loadKDString( "响应结果增加了以下字段：%s", "WebApiUtil_1", "isc-iscb-platform-core", new Object[0]),Json.toString(add, true));
      }
      return s;
  }

  /*检查请求体*/
  public static String doCheckRequestBody(Map<String,Object> webapiConfig,DynamicObject obj) {
    DynamicObjectCollection webReqBody = obj.getDynamicObjectCollection("web_req_body");

    Map<String,Object> reqBodyMap = new LinkedHashMap<String, Object>(webReqBody.size());
      for(DynamicObject i : webReqBody){
        Map<String, Object> line = new HashMap<String, Object>(8);
        line.put("desc", i.get("req_b_param_desc"));
        line.put("type", i.get("req_b_param_type"));
        String value = D.s(i.get("req_b_param_value"));
        line.put("value", value);
        line.put("name", i.get("req_b_param_name"));
        // Request-body rows are keyed by full path in the same way, so a field moved under a
        // different parent counts as both deleted and added.
        reqBodyMap.put(getFullKeyStr(i.getString("req_b_param_name"), webReqBody, D.l(i.get("pid")), "req_b_param_name"), line);
      }

    Collection<String> iscbApiFields = reqBodyMap.keySet();
      Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("reqBody");
      Collection<String> iscxApiFields = editData.keySet();

      Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
      List<String> delete = result.get("delete");
      List<String> add = result.get("add");
      String s = "";
    if (delete!=null && delete.size()>0){
      s = s + "\n" + String.format(ResManager.loadKDString( "请求体参数删除了以下字段：%s", "WebApiUtil_2", "isc-iscb-platform-core", new Object[0]),Json.toString(delete, true));
    }

    if (add!=null && add.size()>0){
      s = s + "\n"+String.format(ResManager.loadKDString( "请求体参数增加了以下字段：%s", "WebApiUtil_3", "isc-iscb-platform-core", new Object[0]),Json.toString(add, true));
    }
    return s;
  }

    /*检查请求头*/
    public static String doCheckHeaders(Map<String,Object> webapiConfig,DynamicObject obj) {
      DynamicObjectCollection web_req_header = obj.getDynamicObjectCollection("web_req_header");
      List<String> iscbApiFields = new ArrayList<String>();
      for(DynamicObject src : web_req_header){
        // Rows whose name D.s yields as null are skipped; repeated names stay in the list.
        String name = D.s(src.get("req_h_param_name"));
        if(name!=null){
          iscbApiFields.add(name);
        }
      }

      // Header names are compared with the keys of the config's "reqHeader" map.
      Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("reqHeader");
      Set<String> iscxApiFields = editData.keySet();

      Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
      List<String> delete = result.get("delete");
      List<String> add = result.get("add");
      String s = "";
      if (delete!=null && delete.size()>0){
        s = s + "\n" + String.format(ResManager.loadKDString( "请求头删除了以下字段：%s", "WebApiUtil_4", "isc-iscb-platform-core", new Object[0]),Json.toString(delete, true));
      }

      if (add!=null && add.size()>0){
        s = s + "\n"+String.format(ResManager.loadKDString( "请求头增加了以下字段：%s", "WebApiUtil_5", "isc-iscb-platform-core", new Object[0]),Json.toString(add, true));
      }
      return s;
    }

      /*检查urlParams*/
  public static String doCheckUrlParams(Map<String,Object> webapiConfig,DynamicObject obj) {
      DynamicObjectCollection web_url_params = obj.getDynamicObjectCollection("web_url_params");
      List<String> iscbApiFields = new ArrayList<String>();
      for(DynamicObject src : web_url_params){
        String name = D.s(src.get("url_param_name"));
        if(name!=null){
          iscbApiFields.add(name);
        }
      }

      // URL parameter names are compared with the keys of the config's "urlParams" map.
      Map<String, Object> editData = (Map<String, Object>) webapiConfig.get("urlParams");
      Set<String> iscxApiFields = editData.keySet();

      Map<String, List<String>> result = compareFields(iscbApiFields, iscxApiFields);
      List<String> delete = result.get("delete");
      List<String> add = result.get("add");
      String s = "";
      if (delete!=null && delete.size()>0){
        s = s + "\n" + String.format(ResManager.loadKDString( "url参数删除了以下字段：%s", "WebApiUtil_6", "isc-iscb-platform-core", new Object[0]),Json.toString(delete, true));
      }

      if (add!=null && add.size()>0){
        s = s + "\n"+String.format(ResManager.loadKDString( "url参数增加了以下字段：%s", "WebApiUtil_7", "isc-iscb-platform-core", new Object[0]),Json.toString(add, true));
      }
      return s;
    }

  /**
   * Difference in both directions using contains on the given collections. Example: API {a,b} and
   * config {b,c} give delete [c] and add [a]. Both lists are always put, possibly empty, and
   * duplicates in the API list repeat in "add".
   */
  private static Map<String, List<String>> compareFields(Collection<String> iscbApiFields, Collection<String> iscxApiFields) {
    Map<String,List<String>> map = new HashMap<String, List<String>>();
    /*找出被删除了的字段*/
    List<String> deleteFields = new ArrayList<String>();
    for (String field : iscxApiFields) {
      if (!iscbApiFields.contains(field)) {
        deleteFields.add(field);
      }
    }

    /*找出添加了的字段*/
    List<String> addFields = new ArrayList<String>();
    for (String s : iscbApiFields) {
      if (!iscxApiFields.contains(s)){
        addFields.add(s);
      }
    }
    map.put("delete",deleteFields);
    map.put("add",addFields);
    return map;
  }

}
