/*
 * Mutable bean for the callback that runs after a data comparison and is stored as JSON in
 * callback_info. Its getter and setter pairs name the cloud, app, microservice and method to call.
 */
package kd.isc.iscb.platform.core.params;

/**
 * 数据比对完成后的回调（字段callback_info中的JSON）：调用哪个云、应用的哪个微服务方法。
 */
public class Callback {

	private String cloudId;
	private String appId;
	private String serviceName;
	private String methodName;

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
