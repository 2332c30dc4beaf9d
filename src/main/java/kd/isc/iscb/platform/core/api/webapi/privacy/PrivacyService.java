/*
 * Converts a value with a privacy rule for a target domain, through whichever implementation
 * INSTANCE currently holds.
 */
package kd.isc.iscb.platform.core.api.webapi.privacy;

import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据脱敏服务，实现类由 PrivacyUtil.initPrivacyService 按名称加载后放入 INSTANCE；未加载时转换报错。
 */
public interface PrivacyService {

	/**
	 * The default implementation throws on every call, naming the dto's field. Conversion keeps
	 * failing until another implementation is set.
	 */
	AtomicReference<PrivacyService> INSTANCE = new AtomicReference<PrivacyService>(new PrivacyService() {
		@Override
		public Object convertValue(PrivacyQueryDto dto, Object value, String targetDomain) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据脱敏服务不可用，无法转换字段（%s）。", "PrivacyService_0",
					"isc-iscb-platform-core", new Object[0]), dto.getField()));
		}
	});

	Object convertValue(PrivacyQueryDto dto, Object value, String targetDomain);
}
