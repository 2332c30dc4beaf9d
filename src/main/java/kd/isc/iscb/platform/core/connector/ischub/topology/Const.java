/*
 * Shared keys used by the topology classes that implement this interface, so they can refer to
 * names such as ENABLE or ISC_DATA_COPY without a prefix. They cover generic field names, entity
 * identifiers and resource list fields.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

public interface Const {
	
	String ID = "id";
	String TYPE = "type";
	String FALSE = "false";
	String TRUE = "true";
	String NUMBER = "number";
	String ENABLE = "enable";

	/**
	 * Separator character; it is not used by any class in this document.
	 */
	char COMMA = ',';

	// 实体标识
	String ISC_CALL_API_BY_EVT = "isc_call_api_by_evt";
	String ISC_APIC_MSERVICE = "isc_apic_mservice";
	String ISC_CUSTOM_FUNCTION = "isc_custom_function";
	String ISC_APIC_SCRIPT = "isc_apic_script";

	String ISC_METADATA_SCHEMA = "isc_metadata_schema";// 基础元数据
	String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";// 触发器
	String ISC_DATA_COPY = "isc_data_copy";// 传输方案
	String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";// API
	String ISC_SERVICE_FLOW = "isc_service_flow";// 服务编排
	String ISC_DATA_SOURCE = "isc_data_source";// 数据源
	String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";// 数据转换规则
	String ISC_APIC_WEBAPI = "isc_apic_webapi"; // WebAPI

	// 各实体id
	String RESOURCES = "resources";// 列表
	String RES_REF = "res_ref";// 实体id
	String RES_CATEGORY = "res_category";// 实体标识

}
