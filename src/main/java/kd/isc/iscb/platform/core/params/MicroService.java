package kd.isc.iscb.platform.core.params;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;

/**
 * 微服务的描述，作为参数传递。
 *
 */
public class MicroService {

    private boolean is_isv;
    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
    private Object[] params;
    private String proxyUser;


    public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}


	public MicroService(String cloudId,String appId, String serviceName, String methodName, Object[] params) {
    	initCloudId(cloudId);
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.params = params;
    }

    private void initCloudId(String cloudId) {
    	// A null cloudId fails this assertion before any field is set.
    	Assert.notNull(cloudId, ResManager.loadKDString("微服务的cloudId不能为空。","MicroService_0","isc-iscb-platform-core",new Object[0]));
		// Example: "abc@isv" gives index 3, so cloudId becomes "abc" and isIsv is true. If "@isv"
		// is at position 0, index is not above 0, so the value is kept whole and the flag stays
		// false.
		int index = cloudId.lastIndexOf("@isv");
		if(index > 0) {
			is_isv = true;
			this.cloudId = cloudId.substring(0, index);
		}else {
			this.cloudId = cloudId;
		}
	}


	public MicroService(String appId, String serviceName, String methodName, Object[] params) {
        // Uses "bos" as the cloud when none is given.
        this("bos",appId, serviceName, methodName, params);
    }

	public boolean isIsv() {
		return is_isv;
		}


    public String getCloudId() {
		return cloudId;
	}

	public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getParams() {
        return params;
    }


	public String getProxyUser() {
		return proxyUser;
	}


	public String getServiceURL(){
        return "xapi://"+cloudId+'.'+appId+'.'+serviceName+'.'+methodName;
    }

    @Override
    public String toString() {
        // Arguments and proxy user are left out of this text.
        return "Service{" +
                "cloudId='" + cloudId + '\'' +
                ", appId='" + appId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", methodName='" + methodName + '\'' +
                '}';
    }
}
