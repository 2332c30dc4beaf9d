/*
 * Builds the login parameters used to call into the platform as a third-party app, acting as a
 * connection config's proxy user. getThirdLoginInfo derives a password from the config key and the
 * user, and encrypts it as the client secret. getThirdApp then finds the third_app record by the
 * number ConnectorUtil gives for the config, and either refreshes or creates it. Both paths set
 * the secret, the enable flags and a single agency-user row, then save with the option from
 * CommonUtil.getSkipPermissionOption. The account's cached app list is evicted afterwards, whether
 * the lookup and save succeed or not.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;

public class OpenAppUtil {

	//第三方应用实体
	private static final String OPEN_3RDAPPS_STR = "third_app";
	private static final String NUMBER_STR = "number";

	/**
	 * Throws IscBizException when the user's username is null, before any app record is read or
	 * saved. The returned map mixes request-context values such as tenant, account and cluster
	 * with per-call ones: nonce comes from a newly generated long ID and timestamp from the
	 * current time, so each call yields fresh values for both.
	 */
	public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {
		String username = D.s(user.getString("username"));
		if (username == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码是(%s)的用户名为空值，不允许设置代理用户。",
					"ConnectorUtil_3", "isc-iscb-platform-core"), user.getString("number")));
		}
		String password = ConnectorUtil.generatePassword(cfg.getPkValue(), user);
		String client_secret = EncryptUtils.encryptPSW(password);
		RequestContext ctx = RequestContext.get();

		DynamicObject app = getThirdApp(cfg, ctx, client_secret);
		//组装返回值
		Map<String, String> info = new HashMap<>(16);
		// In both paths this is the number from ConnectorUtil.getThirdAppNumber, since a found app
		// was matched on it and a new app is saved with it.
		info.put("client_id", app.getString(NUMBER_STR));
		info.put("client_secret", client_secret);
		info.put("tenantid", ctx.getTenantId());
		info.put("accountId", ctx.getAccountId());
		info.put("username", username);
		info.put("usertype", "UserName");
		info.put("language", "zh_CN");
		info.put("nonce", D.s(IDService.get().genLongId()));
		info.put("timestamp", D.s(D.t(System.currentTimeMillis())));
		info.put("connection_id", cfg.getPkValue().toString());
		info.put("connection_number", cfg.getString(NUMBER_STR));
		info.put("isc_hub", ConnectorUtil.getIscHub(cfg));
		info.put("isc_local_ip", NetUtil.getLocalAddress());
		info.put("accountName", AccountUtils.getAccountById(ctx.getAccountId()).getAccountName());
		info.put("clusterName", Instance.getClusterName());
		info.put("userId", D.s(user.getPkValue()));
		return info;
	}

	//第三方应用实体
	private static DynamicObject getThirdApp(DynamicObject cfg, RequestContext ctx, String client_secret) {
		try {
			String number = ConnectorUtil.getThirdAppNumber(cfg);
			QFilter[] filters = new QFilter[]{new QFilter(NUMBER_STR, "=", number)};
			List<Object> list = QueryServiceHelper.queryPrimaryKeys(OPEN_3RDAPPS_STR, filters, null, 1);
			// Only one primary key is fetched; an existing app is updated in place, otherwise a
			// new one is created under the same number.
			return list.size() > 0 ? refreshThirdApp(cfg, client_secret, list.get(0)) : createThirdApp(cfg, ctx, number, client_secret);

		} finally {
			// Sits in finally so the per-account app list cache is cleared even when the query or
			// save throws.
			LocalCacheUtils.remove("cosmic_local_applist" + ctx.getAccountId());
		}
	}

	private static DynamicObject refreshThirdApp(DynamicObject cfg, String client_secret, Object id) {
		DynamicObject app = BusinessDataServiceHelper.loadSingle(id, OPEN_3RDAPPS_STR);

		// The stored secret is overwritten on every login-info request, so the secret from any
		// earlier call is replaced.
		app.set("syspwd", client_secret);
		app.set("status", "C");
		app.set("enable", 1);
		app.set("isenhancetoken", 1);
		app.set("isagencyuser", 1);
		app.set("allowallapi", 1);
		setProxyUser(cfg, app);
		ExecutionData.execute(app, "save", CommonUtil.getSkipPermissionOption());
		return app;
	}

	private static DynamicObject createThirdApp(DynamicObject cfg, RequestContext ctx, String number, String client_secret) {
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject(OPEN_3RDAPPS_STR);

		app.set("number", number);
		app.set("name", cfg.get("name") + "_" + Hash.mur16(cfg.getPkValue()));
		app.set("status", "C");
		app.set("enable", 1);
		app.set("isenhancetoken", 1);
		app.set("isagencyuser", 1);
		app.set("allowallapi", 1);

		setProxyUser(cfg, app);

		app.set("syspwd", client_secret);
		app.set("creator", ctx.getUserId());
		app.set("createtime", new Timestamp(System.currentTimeMillis()));
		ExecutionData.execute(app, "save", CommonUtil.getSkipPermissionOption());
		return app;
	}

	private static void setProxyUser(DynamicObject cfg, DynamicObject app) {
		DynamicObjectCollection rows = app.getDynamicObjectCollection("agencyuser");
		// Existing rows are cleared first, so the app ends with exactly one agency-user row,
		// holding whatever the config has in ierp_proxy_user.
		rows.clear();
		BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
		DynamicObject bdObj = cfg.getDynamicObject("ierp_proxy_user");
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		bdProp.setValue(row, bdObj);
		rows.add(row);
	}
}
