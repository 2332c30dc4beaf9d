/*
 * Holds the address and identity of one API for its documentation. The three-argument constructor
 * fills in the integration schema dispatcher path as the base URL.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

/**
 * 接口文档中的接口信息：调用地址、查询参数、接口编码和接口实体。
 */
public class ApiInfo {

	private static final String SCHEMA_DISPATCHER_URL = "/kapi/app/iscb/IntegrateSchemaApiDispatcher";

	private final String url;
	private final String query;
	private final String number;
	private final String entity;

	public ApiInfo(String query, String number, String entity) {
		this(SCHEMA_DISPATCHER_URL, query, number, entity);
	}

	public ApiInfo(String url, String query, String number, String entity) {
		this.url = url;
		this.query = query;
		this.number = number;
		this.entity = entity;
	}

	public String getFullUrl() {
		// Always joins with "?". For example, a query of "number=X" on the default path gives
		// "/kapi/app/iscb/IntegrateSchemaApiDispatcher?number=X".
		return url + "?" + query;
	}

	public String getNumber() {
		return number;
	}

	public String getEntity() {
		return entity;
	}
}
