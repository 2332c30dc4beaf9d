// Stand-in for the host platform's request context: one per thread; a default one (account "iscb", tenant "iscb",
// user 1 "administrator", zh_CN) is made on first use.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String accountId = "iscb";
	private String tenantId = "iscb";
	private String tenantCode = "iscb";
	private String userId = "1";
	private String userName = "administrator";
	private String uid = "1";
	private String userType;
	private String userOpenId;
	private String userAgent;
	private String traceId = UUID.randomUUID().toString().replace("-", "");
	private String globalSessionId = UUID.randomUUID().toString();
	private Lang lang = Lang.zh_CN;
	private long orgId;

	public static RequestContext get() {
		RequestContext ctx = CURRENT.get();
		if (ctx == null) {
			ctx = new RequestContext();
			CURRENT.set(ctx);
		}
		return ctx;
	}

	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	public RequestContext copy() {
		try {
			return (RequestContext) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String toString() {
		return "RequestContext[account=" + accountId + ", tenant=" + tenantId + ", user=" + userId + "/" + userName
				+ ", uid=" + uid + ", type=" + userType + ", openId=" + userOpenId + ", org=" + orgId + ", lang=" + lang + "]";
	}
}
