/*
 * Runs a health check as a background job. It clears the three result tables, writes run metadata
 * as key-value rows, counts resources per entity, then runs each selected check item and stores
 * its description and findings. params is a JSON object whose values identify check items; its
 * size sets the progress total, and index advances after each item so the progress methods can
 * report completed against total. A completed status row is written only after every step finishes
 * without an exception.
 */
package kd.isc.iscb.platform.core.rc.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckHealthJob implements Job {
	public static final JobFactory FACTORY = new CheckHealthJobFactory();
	/**
	 * Number of check items finished so far, written by run and read by refreshProgress and
	 * getRealtimeProgress.
	 */
	private AtomicInteger index = new AtomicInteger(0);
	private String params;
	private String title;
	/**
	 * Total number of check items, set from the parameter map at the start of run. It stays zero
	 * until then, so progress reads 0/0 before the job starts.
	 */
	private int counts;

	public CheckHealthJob(String params, String title) {
		this.params = params;
		this.title = title;
	}

	@Override
	public void run() {
		try {
			@SuppressWarnings("unchecked")
			Map<String,String> map =(Map<String,String>) Json.toObject(params);
			counts=map.size();
			// Truncation must come first so the tables hold only this run's metadata, counts and
			// results. Without it, the record rows written next would mix with an earlier run's
			// rows.
			truncateTable();//1.清空所有表数据
			saveCheckRecord("checktime",String.valueOf(D.t(new Date())));//2.checktime 当前检查时间
			saveCheckRecord("operatorid",D.s(RequestContext.get().getCurrUserId()));//3.operatorid 当前用户
			saveCheckRecord("serverid",NetUtil.getServerId());//4.serverid 当前服务器
			// Only the keys of map are used here, to decide whether the execution-log and
			// request-log entities are counted.
			Map<String,Integer> metaDataCountMap=queryResourceTotalCount(map);//粗略统计所有数据中心对象个数
			saveResourceNum(metaDataCountMap);
			//带参执行的风险项
			for(Map.Entry<String,String> entry:map.entrySet()){
				// Checked before each item, so a cancellation takes effect between items. Anything
				// it throws is wrapped by the catch below like any other failure.
				SignalManager.checkCancelSignal();
				CheckItem checkItem = Util.getCheckItem(entry.getValue());
				saveCheckItem(checkItem);
				// Item metadata is saved before the check runs, so a check that throws still
				// leaves its list row, with no result rows.
				List<CheckResult> list= checkItem.check();//针对每一项有问题的资源，风险项——资源的对应关系
				saveCheckResult(list,checkItem);
				index.incrementAndGet();
			}
		} catch (Exception e) {
			// Every failure, including one while clearing tables or writing metadata, is rethrown
			// with its cascaded message, and the checkstatus row below is then never written.
			throw new IscBizException(String.format(ResManager.loadKDString("失败%s", "CheckHealthJob_0", "isc-iscb-platform-core", new Object[0]), StringUtil.getCascadeMessage(e)), e);
		}
		saveCheckRecord("checkstatus", ResManager.loadKDString("已完成", "CheckHealthJob_1", "isc-iscb-platform-core", new Object[0]));
	}

	private void saveResourceNum(Map<String, Integer> metaDataCountMap) {
		List<List<Object>> values = new ArrayList<>(metaDataCountMap.size());
		for(Map.Entry<String,Integer> entry:metaDataCountMap.entrySet()){
			List<Object> v = new ArrayList<>(4);
			v.add(IDService.get().genLongId());
			v.add(entry.getKey());
			v.add(entry.getValue());
			values.add(v);
		}
		String sql = "INSERT INTO T_ISC_RES_CHECK_RECORD (fid,fkey,fvalue) VALUES (?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
		insertSql(types, sql, values);
	}

	private Map<String, Integer> queryResourceTotalCount(Map<String, String> map) {
		Connection cn = null;
		 Map<String, Integer> resourceTotalCountMap=new HashMap<>(100);
		 try {
			cn = TX.getConnection("ISCB", true);
		for(EntityEnum s:EntityEnum.values()) {
			//执行日志和请求日志只在选中对应检查项时统计
			if(s==EntityEnum.isc_data_copy_exec_log&&map.get("dc_execlog")==null||
						s==EntityEnum.isc_apic_log&&map.get("apic_log")==null){
					continue;
				}
				// Entities without a query fragment from Util are left out of the map entirely
				// rather than stored as zero.
				if(Util.getQueryEntitySql(s.name())==null){
					continue;
				}
				try{
						String sql = "select count(fid) as num from " + Util.getQueryEntitySql(s.name());
						Object num = DbUtil.executeScalar(cn, sql);
						resourceTotalCountMap.put(s.name(),D.i(num));
				}catch (Exception e){
					// A failing count is stored as -1 so one bad entity does not stop the counting
					// of the rest.
					resourceTotalCountMap.put(s.name(),-1);
				}

		}
		} 
		 finally {
			DbUtil.close(cn);
		}
		return resourceTotalCountMap;
	}


	private void truncateTable() {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false);
			//清空数据
			DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_record");
			DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_list");
			DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_result");
			// 提交事务
			try {
				// Commit is issued only when the connection is not auto-committing. A commit
				// failure is rethrown, and the connection still closes in finally.
				if (!cn.getAutoCommit()) {
					cn.commit();
				}
			} catch (SQLException e) {
				throw new IscBizException(ResManager.loadKDString("事务提交失败", "CheckHealthJob_2", "isc-iscb-platform-core", new Object[0]), e);
			}
		} finally {
			DbUtil.close(cn);
		}
	}


	// t_isc_res_check_record 记录检测时间、检测用户、检测服务器、检测状态等键值
	private void saveCheckRecord(String key, String value) {
		List<List<Object>> values = new ArrayList<>();
		List<Object> v = new ArrayList<>(4);
		v.add(IDService.get().genLongId());
		v.add(key);
		v.add(value);
		values.add(v);

		String sql = "INSERT INTO T_ISC_RES_CHECK_RECORD (fid,fkey,fvalue) VALUES (?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
		insertSql(types, sql, values);
	}

	// t_isc_res_check_list 检测项组别、检测项编号、检测项说明
	private void saveCheckItem(CheckItem checkItem) {
		List<List<Object>> values = new ArrayList<>();
		List<Object> v = new ArrayList<>(4);
		v.add(IDService.get().genLongId());
		v.add(checkItem.getGroupName().name());
		v.add(checkItem.getNumber());
		v.add(checkItem.getDesc());
		values.add(v);

		String sql = "INSERT INTO T_ISC_RES_CHECK_LIST (fid,fgroup,fcheck_number,fdescription) VALUES (?,?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		insertSql(types, sql, values);
	}

	// t_isc_res_check_result  check_number、risk_number、resource_id、resource_number、resource_name
	private void saveCheckResult(List<CheckResult> list, CheckItem checkItem) {
		List<List<Object>> values = new ArrayList<>(50);
		for (CheckResult checkResult : list) {
			List<Object> v = new ArrayList<>(7);
			v.add(IDService.get().genLongId());
			v.add(checkItem.getNumber());
			v.add(checkResult.getRiskItem().number);
			v.add(checkResult.getResourceId());
			v.add(checkResult.getResourceNumber());
			v.add(checkResult.getResourceName());
			values.add(v);
		}
		// Resource id is bound as BIGINT, unlike the string columns. Each CheckResult becomes one
		// row carrying the item number and its risk item's number.
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR,Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
		String sql = "INSERT INTO T_ISC_RES_CHECK_RESULT (FID,fcheck_number,frisk_number,fresource_id, fresource_number,fresource_name) VALUES (?,?,?,?,?,?)";
		insertSql(types, sql, values);
	}

	private void insertSql(List<Integer> types, String sql, List<List<Object>> values) {
		// Every insert opens and closes its own connection, so each save runs apart from the
		// others.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeBatch(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	@Override
	public String getJobSummary() {
		return ResManager.loadKDString("健康度检测完成，请关闭页面查看检测报告","CheckHealthJob_3", "isc-iscb-platform-core", new Object[0]);
	}

	@Override
	public String refreshProgress() {
		StringBuilder sb = new StringBuilder();
		// Yields text such as 3/10 followed by the localized label, built from the same counters
		// getRealtimeProgress reads.
		sb.append(index.get()).append('/').append(this.counts).append(ResManager.loadKDString("健康度检测", "CheckHealthJob_4", "isc-iscb-platform-core", new Object[0]));
		return sb.toString();
	}

	@Override
	public Progress getRealtimeProgress() {
		int completed = index.get();
		return new Progress(counts, completed, ResManager.loadKDString("健康度检测", "CheckHealthJob_4", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public final long getOwnerId() {
		// Hashes the UTF-8 bytes of params, so two jobs with identical parameter strings get the
		// same owner id.
		return Hash.mur64(params.getBytes(D.UTF_8));
	}

	@Override
	public String getParam() {
		return params;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

}
