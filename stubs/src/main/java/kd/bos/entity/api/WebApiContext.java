// Stand-in for the host's web-API call context: the query-string map and the body map.
package kd.bos.entity.api;

import java.util.Map;

public class WebApiContext {

	private Map<String, Object> queryString;
	private Map<String, Object> data;

	public Map<String, Object> getQueryString() {
		return queryString;
	}

	public void setQueryString(Map<String, Object> queryString) {
		this.queryString = queryString;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
