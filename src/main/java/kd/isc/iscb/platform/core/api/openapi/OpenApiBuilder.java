/*
 * Sets the contract for publishing an integration API as an open platform API. Implementers build
 * and save the service record, and the default method derives its number.
 */
package kd.isc.iscb.platform.core.api.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiClassify;

/**
 * 把集成API发布为开放平台API。
 */
public interface OpenApiBuilder {

	DynamicObject buildApiServiceAndSave(DynamicObject iscApi);

	/**
	 * The open API number: the classify prefix of the API's entity plus its number, the same key
	 * the existing record is looked up by.
	 */
	default String getOpenApiNumber(DynamicObject iscApi) {
		// For example, an isc_apic_by_vc record numbered rate gives vc_rate. An entity not known
		// to ApiClassify throws IllegalArgumentException.
		return ApiClassify.getPrefix(iscApi.getDataEntityType().getName()) + iscApi.getString("number");
	}
}
