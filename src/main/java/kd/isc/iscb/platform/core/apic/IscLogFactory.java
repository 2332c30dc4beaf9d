/*
 * Provides one shared IscLogService. It saves a call log when a call begins, then updates and
 * saves it again when the call ends.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成API调用日志（isc_apic_log）的服务。
 */
public class IscLogFactory {

	private static final IscLogService SERVICE = new IscLogService();

	public static IscLogService getLogService() {
		return SERVICE;
	}

	public static class IscLogService {

		public void saveLog(DynamicObject log) {
			SaveServiceHelper.save(new DynamicObject[] { log });
		}

		/**
		 * Closes the log: a Throwable response marks it failed (F) with its message, any other
		 * marks it successful (S) with the response as JSON.
		 */
		public void updateLog(DynamicObject log, Object rsp, DynamicObject api) {
			log.set("end_time", new Timestamp(System.currentTimeMillis()));
			String text;
			if (rsp instanceof Throwable) {
				log.set("state", "F");
				text = StringUtil.getCascadeMessage((Throwable) rsp);
			} else {
				log.set("state", "S");
				// A string response is stored as it is; any other value, including null, goes
				// through Json.toString.
				text = rsp instanceof String ? (String) rsp : Json.toString(rsp);
			}
			// result keeps a 255-character summary, while result_tag keeps text up to the
			// configured log length (10000 by default).
			log.set("result", StringUtil.trim(text, 255));
			log.set("result_tag", StringUtil.trim(text, IscApiSetting.getApiLogParamSize()));
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	}
}
