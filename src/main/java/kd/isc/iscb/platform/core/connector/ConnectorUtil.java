/*
 * Supports connector configuration records with account checks, platform operations and
 * third-party login setup. checkAccountId and setCurrentAccount tie each configuration to the
 * account in the current RequestContext. The operation wrappers pass every OperationResult to
 * CommonUtil.check. getThirdLoginInfo first derives a password with generatePassword, then finds
 * or creates an open_3rdapps record whose encrypted syspwd is that same password, and returns it
 * as appSecuret. The hub id and the password are both hashes over the configuration id, account
 * and tenant, so they differ for each environment.
 */
package kd.isc.iscb.platform.core.connector;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.EncryptUtils;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ConnectorUtil {

    /**
     * Property name that checkAccountId and setCurrentAccount look up on the entity type first;
     * entities without this property skip the account logic entirely.
     */
    public static final String CURRENT_ACCOUNT = "current_account";
    private static final String FIELD_SECRET = "password";
    private static final Log log = LogFactory.getLog(ConnectorUtil.class);
    private static final String OPEN_3RDAPPS_STR = "open_3rdapps";
    private static final String NUMBER_STR = "number";

    /**
     * 检查配置是否在当前账套设置，未记录账套时补记当前账套
     *
     * @param cfg 配置
     */
    public static void checkAccountId(DynamicObject cfg) {
        // Configurations pointing at the local system need no account binding and always pass.
        if (isThisSystem(cfg))
            return;
        if (cfg.getDataEntityType().getProperties().get(CURRENT_ACCOUNT) == null)
            return;
        // No recorded account means a first check, so the current account is written back instead
        // of failing.
        String account0 = D.s(cfg.get(CURRENT_ACCOUNT));
        if (account0 == null)
            updateAccountId(cfg);
        else if (!account0.equalsIgnoreCase(currentAccount())) {
            // Mismatch, compared case-insensitively, means the record was set in another
            // environment, for example a backup restored into a test account; the message names
            // the configuration and warns against syncing test data into production.
            String format = ResManager.loadKDString("%1$s（%2$s）不是在当前环境设置的，可能是因为账套备份恢复时没有进行数据脱敏，为避免发生测试环境数据被同步到生产环境的事故，请仔细检查并重新设置。",
                    "ConnectorUtil_2", "isc-iscb-platform-core", new Object[0]);
            String warning = String.format(format, cfg.get("name"), cfg.get("number"));
            throw new IscBizException(warning);
        }
    }

    /**
     * Stamps the current account onto the model before an operation runs, so a later
     * checkAccountId on the saved record matches; cancelled operations are left untouched.
     */
    public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
        if (args.isCancel())
            return;
        if (model.getDataEntityType().getProperties().get(CURRENT_ACCOUNT) != null)
            model.setValue(CURRENT_ACCOUNT, currentAccount());
    }

    private static String currentAccount() {
        return RequestContext.get().getAccountId();
    }

    private static boolean isThisSystem(DynamicObject cfg) {
        // A non-empty server_ip marks a remote target.
        if (D.s(cfg.get("server_ip")) != null)
            return false;
        // The property lookup comes first because bootstrap_servers is read only on entity types
        // that declare it; a missing property or empty value counts as local.
        return cfg.getDataEntityType().getProperties().get("bootstrap_servers") == null
                || D.s(cfg.get("bootstrap_servers")) == null;

    }

    private static void updateAccountId(DynamicObject cfg) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Writes straight to the table named by the entity alias, bypassing the operation
            // pipeline, then mirrors the value on the in-memory object so it agrees with the row.
            String sql = "UPDATE " + getTableName(cfg) + " SET fcurrent_account_id = ? WHERE fid = ? ";
            String account = currentAccount();
            Object id = cfg.get("id");
            DbUtil.executeUpdate(cn, sql, D.asList(account, id),
                    D.asList(Types.VARCHAR, Types.BIGINT));
            cfg.set(CURRENT_ACCOUNT, account);
        } finally {
            // Runs in finally so the connection is released even when the update throws.
            DbUtil.close(cn, true);
        }
    }

    private static String getTableName(DynamicObject cfg) {
        return cfg.getDataEntityType().getAlias();
    }

    /**
     * Cleanup never throws: any Throwable from close is logged as a warning and swallowed; null is
     * ignored.
     */
    public static void close(AutoCloseable res) {
        if (res != null) {
            try {
                res.close();
            } catch (Throwable t) {
                log.warn("kd.isc.iscb.platform.core.connector.ConnectorUtil.close(AutoCloseable)", t);
            }
        }
    }

    public static String getIscHub(DynamicObject cfg) {
        return getIscHub(cfg.getPkValue());
    }

    public static String getIscHub(Object cfgId) {

        RequestContext ctx = RequestContext.get();
        String s = cfgId + ";" + ctx.getAccountId() + ";" + ctx.getTenantId();
        // MD5 of "id;account;tenant", upper-cased; for example id 100 gives different hubs in two
        // accounts because the account id is part of the input.
        return Hash.md5(s).toUpperCase();
    }

    public static void save(DynamicObject obj) {
        doAction(obj, "save");
    }

    public static void disable(DynamicObject obj) {
        doAction(obj, "disable");
    }

    public static void enable(DynamicObject obj) {
        doAction(obj, "enable");
    }

    public static void release(DynamicObject obj) {
        doAction(obj, "release");
    }

    /**
     * Runs a named operation on one object under its own entity name and passes the result to
     * CommonUtil.check before returning it.
     */
    public static OperationResult doAction(DynamicObject obj, String action) {
        String type = obj.getDataEntityType().getName();
        OperationResult result = OperationServiceHelper.executeOperate(action, type,
                new DynamicObject[]{obj}, OperateOption.create());
        CommonUtil.check(result);
        return result;
    }

    public static void delete(String entity, Object id) {
        OperationResult result = OperationServiceHelper.executeOperate("delete", entity,
                new Object[]{id}, OperateOption.create());
        CommonUtil.check(result);
    }

    public static OperationResult doBatchAction(DynamicObject[] list, String action) {
        // An empty array returns null without running anything; every element is submitted under
        // the first element's entity name.
        if (list.length == 0)
            return null;
        String entity = list[0].getDataEntityType().getName();
        OperationResult result =
                OperationServiceHelper.executeOperate(action, entity, list, OperateOption.create());
        CommonUtil.check(result);
        return result;
    }

    public static void delete(String entity, int top, QFilter... filters) {
        // Caps one call at 1000 rows; a negative top is clamped to 0 before being used as the
        // query limit.
        if (top > 1000)
            throw new IllegalArgumentException(ResManager.loadKDString("最多一次删除1000行数据。",
                    "ConnectorUtil_1", "isc-iscb-platform-core", new Object[0]));
        int batch = Math.max(0, top);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, batch);
        // Only non-empty key lists reach the delete operation.
        if (!CollectionUtils.isEmpty(ids)) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", entity,
                    ids.toArray(), OperateOption.create());
            CommonUtil.check(result);
        }
    }

    public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {

        String username = D.s(user.getString("username"));
        // A proxy user needs a username; the error quotes the user's number.
        if (username == null)
            throw new IscBizException(String.format(ResManager.loadKDString("编码是(%s)的用户名为空值，不允许设置代理用户。",
                    "ConnectorUtil_3", "isc-iscb-platform-core", new Object[0]), user.getString("number")));
        // Computed before getThirdApp so the secret stored on the app and the appSecuret returned
        // below are the same value.
        String password = generatePassword(cfg.getPkValue(), user);

        RequestContext ctx = RequestContext.get();

        DynamicObject app = getThirdApp(cfg, ctx, password);

        Map<String, String> info = new HashMap<String, String>(16);
        info.put("appId", app.getString("number"));
        info.put("appSecuret", password);
        info.put("tenantid", ctx.getTenantId());
        info.put("accountId", ctx.getAccountId());
        info.put("clusterName", Instance.getClusterName());
        info.put("user", username);
        info.put("usertype", "UserName");
        info.put("language", "zh_CN");
        info.put("connection_id", cfg.getPkValue().toString());
        info.put("connection_number", cfg.getString("number"));
        info.put("isc_hub", getIscHub(cfg));
        // ISC服务地址
        info.put("isc_local_ip", NetUtil.getLocalAddress());

        info.put("accountName", AccountUtils.getAccountById(ctx.getAccountId()).getAccountName());

        info.put("userId", D.s(user.getPkValue()));// 代理用户ID

        // The user's stored password field, as text.
        info.put("user_pwd", D.s(user.get("password")));

        // When the tenant does not support non-password login, the configuration's attr_e1 value
        // is sent as password with logintype 2.
        if (passwordRequired()) {
            info.put("password", cfg.getString("attr_e1"));
            info.put("logintype", "2");
        }

        return info;
    }

    public static boolean passwordRequired() {
        String tenantId = RequestContext.get().getTenantId();
        String s = SystemPropertyUtils.getProptyByTenant("login_api_is_support_non_password", tenantId);
        // True only when the tenant property equals "false" ignoring case; null or any other value
        // gives false.
        return "false".equalsIgnoreCase(s);
    }

    /**
     * 重新生成连接器给定用户的密码
     */
    public static String generatePassword(Object id, DynamicObject user) {
        RequestContext ctx = RequestContext.get();
        // Deterministic key: the same config, account, tenant, user and user password always yield
        // the same hex string, and changing the user's password field changes it.
        String key =
                id + ";" + ctx.getAccountId() + ";" + ctx.getTenantId() + ";" + user.getPkValue() + ";" + user.get("password");
        return Long.toHexString(Hash.mur64(key.getBytes(StandardCharsets.UTF_8)));
    }

    private static DynamicObject getThirdApp(DynamicObject cfg, RequestContext ctx, String password) {
        try {
            String number = getThirdAppNumber(cfg);
            QFilter[] filters = new QFilter[]{new QFilter(NUMBER_STR, "=", number)};
            // At most one key is fetched; an existing app is refreshed, otherwise a new one is
            // created under this number.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys(OPEN_3RDAPPS_STR, filters, null, 1);
            if (list.size() > 0) {
                return refreshThirdApp(password, list.get(0));
            }
            return createThirdApp(cfg, ctx, number, password);
        } finally {
            // Clears the account's cached app list in finally, whether the app was refreshed,
            // created or an exception occurred.
            LocalCacheUtils.remove("cosmic_local_applist" + ctx.getAccountId());
        }
    }

    public static String getThirdAppNumber(DynamicObject cfg) {
        // 长度不超过20
        String number = "ISC_" + cfg.getString("database_type").toUpperCase() + "_"
                + Hash.mur32(cfg.getPkValue());

        if (number.length() > 20) {
            // Fallback "I" plus the key; a 19-digit key gives exactly 20 characters, and anything
            // longer drops to the bare key.
            number = "I" + cfg.getPkValue();
            if (number.length() > 20) {
                number = D.s(cfg.getPkValue());
            }

        }
        return number;
    }

    /**
     * Reloads the app by id and overwrites its encrypted secret, status and enable flag, then
     * saves with the permission-skipping option.
     */
    private static DynamicObject refreshThirdApp(String password, Object id) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(id, OPEN_3RDAPPS_STR);
        app.set("syspwd", EncryptUtils.encryptPSW(password));
        app.set("status", "C");
        app.set("enable", 1);
        ExecutionData.execute(app, "save", CommonUtil.getSkipPermissionOption());
        return app;
    }

    private static DynamicObject createThirdApp(DynamicObject cfg, RequestContext ctx, String number,
                                                String password) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject(OPEN_3RDAPPS_STR);
        app.set(NUMBER_STR, number);
        // The name adds a 16-bit hash of the configuration key so apps created from configurations
        // with the same name differ.
        app.set("name", cfg.get("name") + "_" + Hash.mur16(cfg.getPkValue()));
        app.set("status", "C");
        app.set("enable", 1);
        app.set("syspwd", EncryptUtils.encryptPSW(password));
        app.set("creator", ctx.getUserId());
        app.set("createtime", new Timestamp(System.currentTimeMillis()));
        ExecutionData.execute(app, "save", CommonUtil.getSkipPermissionOption());
        return app;
    }

    /**
     * A non-empty newpwd takes precedence; null or an empty string falls back to the stored
     * password field.
     */
    public static Object getPwd(DynamicObject cfg) {
        String newpwd = cfg.getString("newpwd");
        if (newpwd != null && newpwd.length() > 0)
            return newpwd;
        return cfg.get(FIELD_SECRET);
    }

}
