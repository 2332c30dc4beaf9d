/*
 * Maps each kind of integration API to its entity name and its open-API number prefix. Lookups go
 * either from an entity name or from an open API number back to the constant. An unknown input
 * raises IllegalArgumentException with a localized message.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成API的分类：每类API对应一个实体，发布到开放平台时以分类前缀加API编码作为开放API编码。
 */
public enum ApiClassify {
	SCRIPT("isc_apic_script", "script_"),
	META("isc_apic_by_meta_schema", "meta_"),
	DC_SCHEMA("isc_apic_by_dc_schema", "dcschema_"),
	DC_TRIGGER("isc_apic_by_dc_trigger", "dctrigger_"),
	VC("isc_apic_by_vc", "vc_"),
	SF("isc_apic_by_sf", "sf_"),
	EXTERNAL("isc_apic_for_external_api", "external_"),
	MSERVICE("isc_apic_mservice", "mservice_"),
	WEBAPI("isc_apic_webapi", "webapi_");

	private final String entity;
	private final String prefix;

	ApiClassify(String entity, String prefix) {
		this.entity = entity;
		this.prefix = prefix;
	}

	public String getEntity() {
		return entity;
	}

	public String getPrefix() {
		return prefix;
	}

	public static String getPrefix(String entityName) {
		return get(entityName).prefix;
	}

	/**
	 * This is a linear scan by exact entity name, and a null name matches nothing and ends in the
	 * exception.
	 */
	public static ApiClassify get(String entityName) {
		for (ApiClassify c : values()) {
			if (c.entity.equals(entityName)) {
				return c;
			}
		}
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("不支持的集成API类型：%s", "ApiClassify_0", "isc-iscb-platform-core", new Object[0]), entityName));
	}

	/**
	 * The classify of an open API number, found by its prefix.
	 */
	public static ApiClassify getByOpenApiNumber(String openApiNumber) {
		// The first constant whose prefix starts the number wins. None of the current prefixes
		// begins another, but a new one that did would be shadowed by the earlier declared
		// constant. A null number matches nothing and throws.
		for (ApiClassify c : values()) {
			if (openApiNumber != null && openApiNumber.startsWith(c.prefix)) {
				return c;
			}
		}
		throw new IllegalArgumentException(String.format(
				ResManager.loadKDString("无法识别的开放API编码：%s", "ApiClassify_1", "isc-iscb-platform-core", new Object[0]), openApiNumber));
	}
}
