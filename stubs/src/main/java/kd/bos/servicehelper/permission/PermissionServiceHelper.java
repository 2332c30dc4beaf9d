// Stand-in for the host platform's permission service: the host permission model is not available on this machine,
// so a permission upgrade is refused with a clear message, and only the administrator (user 1, the one the example
// host signs in) holds the permission items.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {
	/**
	 * appId, entity and permItemId are ignored; the host checks that user's rights to the item on
	 * that entity.
	 */
	public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
		return userId == 1L;
	}

	public static PermResult appendPermItemAuthUpgrade(List<Object[]> items, StringBuilder processInfo) {
		String msg = "the host permission service is not available on this machine (" + items.size() + " item(s) not upgraded)";
		processInfo.append(msg);
		return new PermResult(false, msg);
	}
}
