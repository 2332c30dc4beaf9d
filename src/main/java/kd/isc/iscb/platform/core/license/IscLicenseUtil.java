/*
 * Front door for license checks, reading the tenant's license state from LicenseCache. A
 * connection lookup falls back first to a cache rebuild and then to a no-license entry, logging a
 * warning rather than throwing. The professional edition check is the only one here that throws.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 许可检查的入口：连接许可、资源许可和专业版许可。
 */
public class IscLicenseUtil {

	private static final Log logger = LogFactory.getLog(IscLicenseUtil.class);

	/**
	 * 连接的许可。许可缓存中还没有的连接（例如刚新建的）会先重建许可缓存再取。
	 */
	public static ConnectionInfo getLicense(long dbLink, String name, String number, String type) {
		AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
		// If the connection is still missing after the refresh, AccountInfo.getConnectionInfo
		// returns a no-license entry, so the result is never null.
		if (!account.containsConnection(dbLink)) {
			account = LicenseCache.refreshTenant2().getCurrentAccount();
		}
		ConnectionInfo cn = account.getConnectionInfo(dbLink);
		if (!cn.isValid()) {
			logger.warn("连接没有许可: " + name + "(" + number + "), type=" + type + ", " + cn);
		}
		return cn;
	}

	public static void printTenantLicenseInfo() {
		logger.info("许可信息: " + LicenseCache.getTenant());
	}

	public static void refreshCache() {
		LicenseCache.refreshTenant();
	}

	public static TenantInfo getTenantLicenseInfo() {
		return LicenseCache.getTenant();
	}

	/**
	 * 集成资源的许可：租户有资源许可时才有。
	 */
	public static boolean resHasLicense(String entity, long id) {
		// Depends only on the tenant's resource license count: a count of 0 gives false for every
		// resource.
		return LicenseCache.getTenant().getResourceLicenseCount() > 0;
	}

	public static boolean resHasLicense(DynamicObject res) {
		return resHasLicense(res.getDataEntityType().getName(), D.l(res.getPkValue()));
	}

	/**
	 * 专业版（PRO_ISCB）许可：没有或已过期时报错。
	 */
	public static void check_PRO_ISCB_License() {
		TenantInfo tenant = LicenseCache.getTenant();
		// isExpired is also true when the tenant has no expiry date, so a missing date blocks as
		// well.
		if (!tenant.iscbEnabled() || tenant.isExpired()) {
			throw new IscBizException(ResManager.loadKDString("没有集成服务云专业版许可或许可已过期，非免费连接的集成资源无法运行，请及时续期或者购买许可。",
					"IscLicenseUtil_0", "isc-iscb-platform-core", new Object[0]));
		}
	}
}
