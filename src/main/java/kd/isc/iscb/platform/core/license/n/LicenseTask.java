/*
 * Holds one license snapshot per LicenseKey, filled from the platform license service and MC
 * product data, and keeps it current by rescheduling itself every 30 minutes. getTask creates a
 * task on first use, fills it synchronously, registers it, and schedules its first run 120 seconds
 * later. Each run refreshes the data and then compares expiry and count with the cached
 * TenantInfo. If either differs, it rebuilds the tenant through LicenseCache.refreshTenant2. The
 * static tasks map ties these together: clearing it or replacing an entry makes any queued old
 * task stop at its next run.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

final class LicenseTask implements LightTask {

	private static final String GROUP_ISCX = "PRO_ISCX";
	private static final String GROUP_ISCB = "PRO_ISCB";
	private static final String TYPE = "type";
	private static final String EXPDATE = "expdate";

	private final String id = UUID.randomUUID().toString();
	private LicenseKey key;
	private String version;
	private String expiredDate;
	private int licenseCount = 0;
	private String fileType;
	private Map<String, Object> productInfoFromMC = Collections.emptyMap();
	private boolean iscx_enabled;
	private boolean iscb_enabled;
	private int resourceLicenseCount = 0;
	/**
	 * Stays 3 until refreshLicenseCount stores the mode reported by the platform.
	 */
	private int mode = 3;
	private int mainVersion;

	private LicenseTask(LicenseKey key) {
		this.key = key;
	}

	@Override
	public String getId() {
		return id;
	}

	public LicenseKey getKey() {
		return key;
	}

	public boolean iscxEnabled() {
		// True if the ISCB module is licensed, if any license count exists, or if the ISCX module
		// is licensed. With a count of 0 and both flags false it is false.
		return iscb_enabled || licenseCount > 0 || iscx_enabled;
	}

	public boolean iscbEnabled() {
		return iscb_enabled;
	}

	public String getVersion() {
		return version;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public int getLicenseCount() {
		return licenseCount;
	}

	public int getResourceLicenseCount() {
		return resourceLicenseCount;
	}

	public String getFileType() {
		return fileType;
	}

	public int getLicenseMode() {
		return mode;
	}

	@Override
	public String toString() {
		return "LicenseTask: " + key;
	}

	@Override
	public void run() {
		// 仅当前登记的任务继续刷新并重新调度
		if (tasks.get(key) == this) {
			try {
				refreshLicense();
				refreshTenant();
			} catch (Throwable e) {
				logger.warn("刷新许可信息失败", e);
			}

			// 30 * 60 = 1800 seconds until the next run.
			submit(30 * 60);
		}
	}

	private void refreshTenant() {
		TenantInfo tenant = LicenseCache.getTenant();
		// refreshProductInfo always sets expiredDate, so it is non-null here. Any string
		// difference, or a changed total, triggers a rebuild.
		if (!expiredDate.equals(tenant.getExpiredDate()) || licenseCount != tenant.getTotalLicenseCount()) {
			LicenseCache.refreshTenant2();
		}
	}

	private void submit(int seconds) {
		ScheduleManager.submit(this, seconds);
	}

	private void refreshLicense() {
		// Version must come first, because refreshLicenseCount reads version and the ISCX/ISCB
		// checks read mainVersion.
		refreshVersion();
		refreshLicenseCount();
		refreshProductInfo();
		refreshIscxLicense();
		refreshIscbLicense();
		refreshResourceLicenseCount();
	}

	private void refreshIscxLicense() {
		// A main version of 6 or less uses the perform-group check; anything higher uses the
		// module check.
		if (mainVersion <= 6) {
			LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(GROUP_ISCX);
			iscx_enabled = result.getHasLicense();
		} else {
			LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules(GROUP_ISCX);
			iscx_enabled = result.getHasLicense();
		}
	}

	private void refreshIscbLicense() {
		if (mainVersion <= 6) {
			LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(GROUP_ISCB);
			iscb_enabled = result.getHasLicense();
		} else {
			LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules(GROUP_ISCB);
			iscb_enabled = result.getHasLicense();
		}
	}

	private void refreshProductInfo() {
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		logger.info("LicenseServiceHelper.getProductInfo()返回值: " + productInfo);
		if (productInfo != null) {
			String s = getExpdate(productInfo);
			if (s != null) {
				expiredDate = s;
			} else {
				// With no expiry reported, the date is set to one second ago, so the license reads
				// as already expired.
				expiredDate = new Timestamp(System.currentTimeMillis() - 1000).toString();
			}
			String t = D.s(productInfo.get(TYPE));
			if (t != null) {
				fileType = t;
			} else {
				fileType = ResManager.loadKDString("未知", "LicenseTask_0", "isc-iscb-platform-core");
			}

		} else {
			expiredDate = new Timestamp(System.currentTimeMillis() - 1000).toString();
			fileType = ResManager.loadKDString("未知", "LicenseTask_0", "isc-iscb-platform-core");
		}
	}

	private String getExpdate(Map<String, String> productInfo) {

		// Combines the platform expiry with the MC expiry and returns whichever is later. When
		// they are equal, the platform value is used. Any failure while comparing falls back to
		// the platform value.
		String s = D.s(productInfo.get(EXPDATE));

		try {
			String t = D.s(MCLicenseUtil.getExpireDate(productInfoFromMC));
			logger.info("MCLicenseUtil.getExpireDate：" + t);

			if (s == null) {
				return t;
			} else if (t == null) {
				return s;
			} else if (D.t(t).after(D.t(s))) {
				return t;
			} else {
				return s;
			}

		} catch (Exception e) {
			logger.warn("与从MC中获取的过期时间比较失败", e);
			return s;
		}
	}

	private void refreshLicenseCount() {
		// Stores the mode in the field and in a local used by the check below.
		int mode = this.mode = LicenseServiceHelper.getModeType();
		logger.info("LicenseServiceHelper.getModeType返回值是: " + mode);

		// Only for mode 3 on version "1.0", the count comes from the isc_license_count system
		// property. When the property gives no positive number, the count falls back to 10000.
		if (mode == 3 && "1.0".equals(version)) {
			int count = D.i(System.getProperty("isc_license_count"));
			licenseCount = count > 0 ? count : 10000;
		} else {
			int totalNumber = LicenseServiceHelper.getTotalNumber(LicenseCache.LICENSE_GROUP_ID);
			int mcLicenseNum = MCLicenseUtil.getLicenseNum(productInfoFromMC);
			// Takes the larger of the two sources. For example, a platform total of 20 and an MC
			// count of 50 give 50.
			licenseCount = Math.max(totalNumber, mcLicenseNum);
			logger.info("LicenseServiceHelper.getTotalNumber返回值是: " + totalNumber + ", MC获取值是：" + mcLicenseNum);
		}
	}

	private void refreshResourceLicenseCount() {
		// Always zero; no source is queried.
		resourceLicenseCount = 0;
	}

	private void refreshVersion() {
		String s = D.s(LicenseServiceHelper.getProductVersion());
		logger.info("LicenseServiceHelper.getProductVersion返回值: " + s);
		if (s != null) {
			version = s;
		} else {
			version = "0.0";
		}
		// The integer part of the version value decides which license check API refreshIscxLicense
		// and refreshIscbLicense call.
		mainVersion = D.n(version).intValue();
	}

	static LicenseTask getTask(boolean forceRefresh) {
		RequestContext ctx = RequestContext.get();
		LicenseKey key = new LicenseKey(ctx);

		LicenseTask task = tasks.get(key);
		// A new task is filled before it is registered, so callers never see it empty;
		// forceRefresh re-queries an existing task on the caller's thread.
		if (task == null) {
			task = new LicenseTask(key);
			task.refreshLicense();
			tasks.put(key, task);
			task.submit(120);
		} else if (forceRefresh) {
			task.refreshLicense();
		}
		return task;
	}

	public static void clear() {
		tasks.clear();
	}

	/**
	 * Shared registry: getTask adds entries, clear empties it, and run checks its own entry to
	 * decide whether to continue.
	 */
	private static final Map<LicenseKey, LicenseTask> tasks = new ReadLockFreeMap<LicenseKey, LicenseTask>();
	private static final Log logger = LogFactory.getLog(LicenseTask.class);
}
