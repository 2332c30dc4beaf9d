/*
 * Builds the CleanRequest objects the clean jobs run on. The scheduled request pairs a fixed table
 * list with four keep-day values from getDays, which reads application parameters and falls back
 * to a default. The manual request is assembled from a caller's parameter map holding table lists,
 * days and status for each group. getCronExpr and getOwnerId supply the schedule and the owner
 * shared by both job classes.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Quad;

/**
 * @Description : 日志清理请求管理器
 */
public class CleanRequestManager {

  /**
   * <p>创建定时清理任务请求<p/>
   */
  public static CleanRequest buildTimeJobCleanRequest() {
    // Each table group takes its keep days from one of the four values: A data copy, B message
    // queue, C API, D sf.
    Quad<Integer, Integer, Integer, Integer> days = getDays();
    int dataCopyKeepDays = days.getA();
    int mqKeepDays = days.getB();
    int apiKeepDays = days.getC();
    int sfKeepDays = days.getD();

    CleanRequest request = new CleanRequest("time");
    request.addCleanConfig("t_iscb_con_evt_que", dataCopyKeepDays);
    request.addCleanConfig("t_isc_attach_log", dataCopyKeepDays);
    request.addCleanConfig("t_isc_data_copy_execution", dataCopyKeepDays);
    request.addCleanConfig("t_isc_data_copy_exec_log", dataCopyKeepDays);
    request.addCleanConfig("t_isc_data_copy_taskstage", dataCopyKeepDays);
    request.addCleanConfig("t_iscb_bill_log_relation", dataCopyKeepDays);
    request.addCleanConfig("t_iscb_data_ts_log", dataCopyKeepDays);
    request.addCleanConfig("t_dbc_table_copy_log", dataCopyKeepDays);

    request.addCleanConfig("t_isc_data_comp_exe_det", dataCopyKeepDays);
    request.addCleanConfig("t_isc_data_comp_exe", dataCopyKeepDays);
    request.addCleanConfig("t_isc_res_consume_stat", dataCopyKeepDays);

    request.addCleanConfig("t_iscb_mq_data_published", mqKeepDays);
    request.addCleanConfig("t_iscb_mq_data_received", mqKeepDays);
    request.addCleanConfig("t_iscb_biz_execution", mqKeepDays);
    request.addCleanConfig("t_isc_mq_starter_log", mqKeepDays);

    request.addCleanConfig("t_iscb_apic_log", apiKeepDays);
    request.addCleanConfig("t_isc_call_api_log", apiKeepDays);

    request.addCleanConfig("t_isc_sf_proc_log", sfKeepDays);
    request.addCleanConfig("t_isc_sf_proc_inst", sfKeepDays);
    request.addCleanConfig("t_isc_sf_waiting_data", sfKeepDays);

    // These three tables use fixed keep days that no parameter changes.
    request.addCleanConfig("t_iscb_biz_trace_tree", 3);
    request.addCleanConfig("t_isc_operation_log", 730);
    request.addCleanConfig("t_iscb_log_clean_log", 730);

    request.addCleanConfig("t_isc_eas_con_evt_que_p", dataCopyKeepDays);
    return request;
  }

  /**
   * 获得4种日志的保留天数，未配置的使用默认保留天数；启用ES时默认天数取数据库日志最大保留天数
   */
  public static Quad<Integer, Integer, Integer, Integer> getDays() {
    Map<String, Object> map = Util.getCleanConfigFromAppParams();
    int dataCopyKeepDays = D.i(map.get("data_copy_days"));
    int mqKeepDays = D.i(map.get("mq_days"));
    int apiKeepDays = D.i(map.get("api_days"));
    int sfKeepDays = D.i(map.get("sf_days"));

    // The default is looked up only when at least one value came back 0, and then only the zero
    // values are replaced; for example, 30, 0, 0, 7 with a default of 15 yields 30, 15, 15, 7.
    if (dataCopyKeepDays == 0 || mqKeepDays == 0 || apiKeepDays == 0 || sfKeepDays == 0) {
      int defaultDays = getDefaultDays();
      if (EsLogUtil.isElasticEnabled()) {
        // 启用ES存储时，默认保留天数取数据库中日志的最大保留天数
        defaultDays = EsLogUtil.getDbLogMaxExistedDays();
      }
      dataCopyKeepDays = dataCopyKeepDays != 0 ? dataCopyKeepDays : defaultDays;
      mqKeepDays = mqKeepDays != 0 ? mqKeepDays : defaultDays;
      apiKeepDays = apiKeepDays != 0 ? apiKeepDays : defaultDays;
      sfKeepDays = sfKeepDays != 0 ? sfKeepDays : defaultDays;
    }

    return new Quad<Integer, Integer, Integer, Integer>(dataCopyKeepDays, mqKeepDays, apiKeepDays, sfKeepDays);
  }

  /**
   * 获得任务执行表达式，如果参数未配置则默认为每3小时执行
   */
  public static String getCronExpr() {
    Map<String, Object> map = Util.getCleanConfigFromAppParams();
    String cronExpr = D.s(map.get("cron_expr"));
    // Only a null result falls back to the default; any other string is returned unchecked.
    if (cronExpr == null) {
      cronExpr = "0 0 0/3 * * ?";
    }
    return cronExpr;
  }

  private static int getDefaultDays() {
    return Util.getSchJobKeepDays();
  }

  /**
   * <p>创建手动清理任务请求<p/>
   */
  public static CleanRequest buildManualCleanRequest(Map<String, Object> params) {

    // 解析清理状态
    CleanStatus dataCopyStatus = parseCleanStatus(D.s(params.get("dataCopyStatus")));
    CleanStatus mqStatus = parseCleanStatus(D.s(params.get("mqStatus")));
    CleanStatus apiStatus = parseCleanStatus(D.s(params.get("apiStatus")));
    CleanStatus sfStatus = parseCleanStatus(D.s(params.get("sfStatus")));

    // Days are passed on as read; nothing here checks for 0 or negative values.
    int dataCopyDays = D.i(params.get("dataCopyDays"));
    int mqDays = D.i(params.get("mqDays"));
    int apiDays = D.i(params.get("apiDays"));
    int sfDays = D.i(params.get("sfDays"));

    // Unchecked casts: each value must be a List of strings or null, and a group whose list is
    // null adds no tables.
    List<String> dataCopyTables = (List<String>) params.get("dataCopyTables");
    List<String> mqTables = (List<String>) params.get("mqTables");
    List<String> apiTables = (List<String>) params.get("apiTables");
    List<String> sfTables = (List<String>) params.get("sfTables");

    // The map is keyed by table list, so two groups whose lists are equal (both null, for
    // instance) share one entry, and the later put's days and status win. HashMap iteration also
    // means the request's table order need not follow group order.
    Map<List<String>, CleanConfig> configMap = new HashMap<>(4);
    configMap.put(dataCopyTables, new CleanConfig(dataCopyDays, dataCopyStatus));
    configMap.put(mqTables, new CleanConfig(mqDays, mqStatus));
    configMap.put(apiTables, new CleanConfig(apiDays, apiStatus));
    configMap.put(sfTables, new CleanConfig(sfDays, sfStatus));

    CleanRequest request = new CleanRequest("manual");

    for (Map.Entry<List<String>, CleanConfig> entry : configMap.entrySet()) {
      List<String> tables = entry.getKey();
      CleanConfig config = entry.getValue();
      if (tables != null) {
        for (String tableName : tables) {
          request.addCleanConfig(tableName, config.days, config.status);
        }
      }
    }

    return request;
  }

  /**
   * 解析清理状态
   */
  private static CleanStatus parseCleanStatus(String statusStr) {
    // 根据清理范围字符串判断是否选择全部，默认只清理成功日志
    return "all".equals(statusStr) ? CleanStatus.ALL : CleanStatus.SUCCESS_ONLY;
  }

  /**
   * 清理配置记录类，用于封装清理日志表类基础配置
   */
  private static class CleanConfig {

    /**
     * Keep days and status shared by every table of one manual group.
     */
    final int days;
    final CleanStatus status;

    CleanConfig(int days, CleanStatus status) {
      this.days = days;
      this.status = status;
    }
  }

  /**
   * <p>公共获取获得任务创建人id方法<p/>
   */
  public static long getOwnerId() {
    // Derived from the cron job's class name, so both jobs report the same owner. -Math.abs keeps
    // the result at or below zero, even for the minimum value, whose absolute value stays
    // negative.
    return -Math.abs(
        Hash.mur(DataCopyLogCleanCronJob.class.getName()));
  }
}
