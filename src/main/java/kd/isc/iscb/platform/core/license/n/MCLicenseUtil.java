/*
 * Reads the expiry date from a product info map as stored, without conversion, and the license
 * count through D.i.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 管理中心（MC）给出的产品信息中的许可到期时间和许可数。
 */
final class MCLicenseUtil {

	static Object getExpireDate(Map<String, Object> productInfo) {
		return productInfo.get("expdate");
	}

	static int getLicenseNum(Map<String, Object> productInfo) {
		return D.i(productInfo.get("count"));
	}
}
