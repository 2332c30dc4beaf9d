/*
 * Finds which enabled mq-type copy triggers are listening for a topic. Results are cached per
 * topic until clearCache is called.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Which enabled triggers start on messages of a topic (trigger_type "mq", events = topic).
 */
public class TriggerRouter {

	private static final Map<String, long[]> CACHE = new ConcurrentHashMap<String, long[]>();

	public static long[] getTriggers(String topic) {
		// Each topic is queried once, and an empty array is cached too. Triggers enabled or added
		// later stay unseen until clearCache runs.
		return CACHE.computeIfAbsent(topic, t -> {
			DynamicObject[] triggers = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id",
					new QFilter[] { new QFilter("trigger_type", "=", "mq"), new QFilter("events", "=", t),
							new QFilter("enable", "=", "1") });
			long[] ids = new long[triggers.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = D.l(triggers[i].getPkValue());
			}
			return ids;
		});
	}

	public static void clearCache() {
		CACHE.clear();
	}
}
