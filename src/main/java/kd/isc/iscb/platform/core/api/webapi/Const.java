/*
 * Shared string keys for the fields of a web API definition: its header fields, URL parameters,
 * request header and body parameters, response body parameters, referenced resources,
 * privacy-masking settings and test-case assertion entries. Classes get them by implementing the
 * interface, as Param does, so the names can be used without qualification. Most keys are
 * snake_case field names, while the privacy keys use camelCase and one key starts with "$".
 */
package kd.isc.iscb.platform.core.api.webapi;

/**
 * Holds only constant keys, so implementing it adds names but no behaviour.
 */
public interface Const {
	String ID = "id";
	String NUMBER = "number";
	String NAME = "name";
	String OMIT_EMPTY_PARAMS = "omit_empty_params";
	String NEED_FORMAT_RESULT = "need_format_result";
	String GROUP = "group";
	String GROUP_ID = "group_id";
	//创建人
	String CREATOR = "creator";
	String TIMEOUT = "timeout";
	String CHARSET = "charset";
	//请求类型
	String METHOD = "method";
	String URL_PREFIX = "url_prefix";
	String CONN_TYPE = "conn_type";
	//api路径
	String URL_PATH = "url_path";
	String INVOKE_SCRIPT_TAG = "invoke_script_tag";
	String RESP_BODY_ROOT_TYPE = "resp_body_root_type";
	String REQ_BODY_ROOT_TYPE = "req_body_root_type";
	String SCRIPT_MODE = "script_mode";
	String IS_MULTIPART = "is_multipart";
	String PID = "pid";
	String SEQ = "seq";
	
	//URL
	String WEB_URL_PARAMS = "web_url_params";
	String URL_PARAM_NAME = "url_param_name";
	String URL_PARAM_VALUE = "url_param_value";
	String URL_PARAM_TYPE = "url_param_type";
	String URL_PARAM_DESC = "url_param_desc";
	String URL_PARAM_REQUIRED = "url_param_required";
	String URL_PARAM_IS_ARRAY = "url_param_is_array";
	//web_req_header
	String WEB_REQ_HEADER = "web_req_header";
	String REQ_H_PARAM_NAME = "req_h_param_name";
	String REQ_H_PARAM_VALUE = "req_h_param_value";
	String REQ_H_PARAM_TYPE = "req_h_param_type";
	String REQ_H_PARAM_DESC = "req_h_param_desc";
	String REQ_H_PARAM_REQUIRED = "req_h_param_required";
	//web_req_body
	String WEB_REQ_BODY = "web_req_body";
	String REQ_B_PARAM_NAME = "req_b_param_name";
	String REQ_B_PARAM_VALUE = "req_b_param_value";
	String REQ_B_PARAM_TYPE = "req_b_param_type";
	String REQ_B_PARAM_DESC = "req_b_param_desc";
	String REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";
	String REQ_B_PARAM_REQUIRED = "req_b_param_required";
	String REQ_B_PARAM_EXAMPLE = "req_b_param_example";

	//web_resp_body
	String WEB_RESP_BODY = "web_resp_body";
	String RESP_B_PARAM_NAME = "resp_b_param_name";
	String RESP_B_PARAM_VALUE = "resp_b_param_value";
	String RESP_B_PARAM_TYPE = "resp_b_param_type";
	String RESP_B_PARAM_DESC = "resp_b_param_desc";
	String RESP_B_PARAM_IS_ARRAY = "resp_b_param_is_array";
	String RESP_B_PARAM_REQUIRED = "resp_b_param_required";
	String RESP_B_PARAM_EXAMPLE = "resp_b_param_example";
	
	//引用API
	String RESOURCE = "resources";
	String RES_REF = "res_ref";
	/**
	 * Built by concatenation, so the value is "res_ref.id": the res_ref key followed by ".id".
	 */
	String RES_REF_ID = RES_REF+".id";
	String RES_ALIAS = "res_alias";

	
	//脱敏
    String IS_PRI = "isPri";
    String PRIVACY_DOMAINS = "privacyDomains";
	
	//脱敏域动态值
    String ENTITY_TYPE = "entityType";
    String ENTITY_PK = "entityPk";
    
    /**
     * Keys of the privacy domain entries: number, id and name.
     */
    String PRIVACY_NUM = "privacy_num";
    String PRIVACY_ID = "privacy_id";
    String PRIVACY_NAME = "privacy_name";
    
    /**
     * Unlike the field keys, this one is read from a call context: Param.eval converts a value for
     * privacy only when the context holds this key.
     */
    String PRIVACY_DOMAINS_NUM = "$privacyDomainsNum";
    
	//自动化测试case的断言规则分录
    String ASSERT_ENTRYENTITY = "assert_entryentity";
	String ASSERT_NAME = "assert_name";
	String ASSERT_CONDITION = "assert_condition";
	String ASSERT_FAILED_CONTENT = "assert_failed_content";

}
