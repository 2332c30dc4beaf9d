/*
 * Looks up an open platform API record by number in a given entity, using a two-step load.
 */
package kd.isc.iscb.platform.core.api.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开放平台的API记录。
 */
public class OpenApi {

	/**
	 * The whole record of the given entity with that number, or null.
	 */
	public static DynamicObject getOpenApi(String number, String entity) {
		// The first query fetches only the id. A missing number returns null without the second
		// load, which fetches the full record by its primary key.
		DynamicObject head = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] { new QFilter("number", "=", number) });
		return head == null ? null : BusinessDataServiceHelper.loadSingle(head.getPkValue(), entity);
	}
}
