/*
 * Checks and grants permissions through PermissionServiceHelper. checkAPIPermByParam turns the
 * current user's check into an ApiResult. assignPermAndUpdate requests a permission upgrade on a
 * database link record.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission of the calling user on the integration API entities.
 */
public class UserPermissionUtil {

	private static final Log LOG = LogFactory.getLog(UserPermissionUtil.class);

	/**
	 * The fixed app id passed with every check; it is not derived from the entity.
	 */
	private static final String APP_ID = "TV3/VDJ86RC";

	/**
	 * Success when the current user holds the permission item on the API entity, else a failure
	 * result naming the entity.
	 */
	public static ApiResult checkAPIPermByParam(String entity, String permItemId) {
		// The user comes from the current request context, so this must run on a thread that has
		// one.
		long userId = RequestContext.get().getCurrUserId();
		if (PermissionServiceHelper.checkPermission(userId, APP_ID, entity, permItemId)) {
			return ApiResult.success(null);
		}
		return ApiResult.fail(String.format(ResManager.loadKDString("当前用户没有调用集成API（%s）的权限。", "UserPermissionUtil_0",
				"isc-iscb-platform-core", new Object[0]), entity));
	}

	/**
	 * Asks the host to grant the link's creator the permission on the link; a refusal is logged.
	 */
	public static void assignPermAndUpdate(DynamicObject databaseLink) {
		StringBuilder info = new StringBuilder();
		// Sends a single item: the entity name, the link's primary key and its creator. Details
		// collect in info, and a result that is not ok is only logged as a warning, not raised.
		PermResult result = PermissionServiceHelper.appendPermItemAuthUpgrade(Collections.singletonList(
				new Object[] { "isc_database_link", databaseLink.getPkValue(), databaseLink.get("creator") }), info);
		if (!result.isOk()) {
			LOG.warn(info.toString());
		}
	}
}
