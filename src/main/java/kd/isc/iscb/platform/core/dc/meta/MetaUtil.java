/*
 * Reads the primary key from entity metadata by scanning its property entries for a key flag.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

public class MetaUtil {

	/**
	 * The one property marked as primary key, or null when there is none or more than one.
	 */
	public static String getPrimaryKey(DynamicObject meta) {
		String pk = null;
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject p : props) {
			if (D.x(p.get("is_primary_key"))) {
				// A second flagged property returns null at once. For example, two key properties
				// give null, which is the same result as having none.
				if (pk != null) {
					return null;
				}
				pk = p.getString("prop_name");
			}
		}
		return pk;
	}
}
