/*
 * Decides whether a resource may be created, modified, deleted or copied, returning null when
 * allowed or a localized refusal message otherwise. Callers reach the per-operation checks
 * directly or through checkOpPermission. Each check combines the resource's protection level,
 * whether SystemContext reports a production environment, and app parameters that lift production
 * limits. Read-only resources are also compared with the current tenant so that ones created
 * elsewhere stay locked.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class ResourceControl {
    /**
     * Any other op string returns null, so it is never restricted; a null op throws
     * NullPointerException, because switching on a null String does.
     */
    public static String checkOpPermission(String op, DynamicObject resource) {
        switch (op) {
            case "modify":
                return checkModifyPermission(resource);
            case "delete":
                return checkDeletePermission(resource);
            case "copy":
                return checkCopyPermission(resource);
            default:
                return null;
        }
    }

    /**
     * No resource exists yet, so only the environment and the allow_operation parameter decide.
     */
    public static String checkNewPermission() {
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，没有【新增】资源的权限：可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许新增集成资源开关。", "ResourceControl_15", "isc-iscb-platform-core");
    }

    public static String checkCopyPermission(DynamicObject resource) {
        String protectLevel = getProtectLevel(resource);
        // Read-only copies follow the same environment and parameter rules as other levels; only
        // the refusal message differs.
        if ("READ_ONLY".equals(protectLevel)) {
            return checkCopyReadOnly();
        }
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，没有【复制】资源的权限：可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许复制集成资源开关。", "ResourceControl_16", "isc-iscb-platform-core");
    }

    private static String checkCopyReadOnly() {
        // prod env
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        // allow opt
        if (allowOperation()) {
            return null;
        }
        // response
        return ResManager.loadKDString("当前环境为生产环境，不允许复制【只读】保护级别的数据；可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许复制集成资源开关。", "ResourceControl_17", "isc-iscb-platform-core");
    }

    public static String checkDeletePermission(DynamicObject resource) {
        String protectLevel = getProtectLevel(resource);
        if ("READ_ONLY".equals(protectLevel)) {
            // The tenant check runs before the environment check, so a read-only resource from
            // another tenant cannot be deleted even outside production or with allow_operation
            // switched on.
            return checkDeleteReadOnly(resource);
        }
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，没有【删除】资源的权限；可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许删除集成资源开关。", "ResourceControl_18", "isc-iscb-platform-core");
    }

    private static String checkDeleteReadOnly(DynamicObject resource) {
        // different source
        if (differentSource(resource)) {
            return ResManager.loadKDString("不是当前环境创建的资源，并且资源保护等级为【只读】，不允许删除。", "ResourceControl_7", "isc-iscb-platform-core");
        }
        // prod env
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        // allow opt
        if (allowOperation()) {
            return null;
        }
        // response
        return ResManager.loadKDString("当前环境为生产环境，不允许删除【只读】保护级别的数据；可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许删除集成资源开关。", "ResourceControl_19", "isc-iscb-platform-core");
    }

    public static String checkModifyPermission(DynamicObject resource) {
        // source trace too long
        if (checkSourceTraceLength(resource)) {
            return ResManager.loadKDString("该资源修改次数过多，记录的“来源追溯”信息过长，请复制资源再进行修改。", "ResourceControl_9", "isc-iscb-platform-core");
        }
        // protect level
        String protectLevel = getProtectLevel(resource);
        // A read-only resource created by the current tenant can be modified in any environment,
        // and no app parameter is consulted.
        if ("READ_ONLY".equals(protectLevel)) {
            if (differentSource(resource)) {
                // different source
                return ResManager.loadKDString("不是当前环境创建的资源，并且资源保护等级为【只读】，不允许修改。", "ResourceControl_10", "isc-iscb-platform-core");
            }
            // can modify
            return null;
        }
        if ("UNPROTECTED".equals(protectLevel)) {
            return null;
        }
        // prod env
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        // default protect invalid
        if (defaultProtectInvalid()) {
            return null;
        }
        // response
        return ResManager.loadKDString("当前环境为生产环境，不允许修改【默认】保护级别的数据；可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境是否允许修改“默认”保护级别的集成资源开关。", "ResourceControl_20", "isc-iscb-platform-core");
    }

    /**
     * Returns true only when the entity has a source_trace property whose string is longer than
     * 500 characters. For example, 501 characters blocks the modify and 500 does not. A missing
     * property or a null value counts as not too long.
     */
    private static boolean checkSourceTraceLength(DynamicObject resource) {
        DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
        if (!properties.containsKey("source_trace")) {
            return false;
        }
        String sourceTrace = D.s(resource.getString("source_trace"));
        if (sourceTrace == null) {
            return false;
        }
        return sourceTrace.length() > 500;
    }

    private static boolean allowOperation() {
        // Any exception while reading the parameter yields false, so a lookup failure keeps the
        // production restriction in force.
        try {
            String allowOperation = D.s(AppParameterServiceHelper.getAppParam("allow_operation"));
            return "allow_operation_yes".equals(allowOperation);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean defaultProtectInvalid() {
        try {
            String defaultInvalid = D.s(AppParameterServiceHelper.getAppParam("default_invalid"));
            return "default_invalid_yes".equals(defaultInvalid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Entities without a protect_level property are treated as DEFAULT. An unrecognised stored
     * value makes cast throw IllegalArgumentException, which reaches the caller of every check.
     */
    private static String getProtectLevel(DynamicObject resource) {
        DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
        if (!properties.containsKey("protect_level")) {
            return "DEFAULT";
        }
        return cast(resource.get("protect_level"));
    }

    private static boolean differentSource(DynamicObject resource) {
        String sourceTenant = D.s(resource.getString("source_tenant"));
        // A null tenant id becomes "undefined", so equals never runs on null. A null source_tenant
        // then never matches, and the resource counts as from a different source.
        String tenantId = D.s(RequestContext.get().getTenantId());
        tenantId = tenantId == null ? "undefined" : tenantId;
        return !tenantId.equals(sourceTenant);
    }

    /**
     * Accepts either the code or its Chinese label and returns the code; for example "只读" returns
     * READ_ONLY. A null value returns DEFAULT.
     */
    public static String cast(Object protectLevel) {
        String s = D.s(protectLevel);
        if (s == null) {
            return "DEFAULT";
        }
        switch (s) {
            case "DEFAULT":
            case "默认":
                return "DEFAULT";
            case "UNPROTECTED":
            case "无保护":
                return "UNPROTECTED";
            case "READ_ONLY":
            case "只读":
                return "READ_ONLY";
            default:
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("非法的保护级别值（%s）", "ResourceControl_14", "isc-iscb-platform-core"), protectLevel));
        }
    }
}
