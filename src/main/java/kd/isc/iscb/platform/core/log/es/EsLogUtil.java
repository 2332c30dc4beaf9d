/*
 * Reads log migration settings from cached app parameters and hands each migration to a LogHandler
 * built from the entity's metadata. A new handler is created per call, so no state is kept between
 * migrations.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 日志清理前把日志迁移到ES或日志库。开关与参数取自应用参数：enable_es_log、enable_log_db、
 * db_log_max_existed_days（默认7天）、max_es_batch_size（每批JSON字符数，默认1000000）。
 */
public class EsLogUtil {

	public static boolean isElasticEnabled() {
		// Only the exact string "true" enables this; any other value, and null, disables it.
		return "true".equals(AppParameterServiceHelper.getParameterFromCache("enable_es_log"));
	}

	public static boolean isLogDbEnabled() {
		return "true".equals(AppParameterServiceHelper.getParameterFromCache("enable_log_db"));
	}

	public static int getDbLogMaxExistedDays() {
		int days = D.i(AppParameterServiceHelper.getParameterFromCache("db_log_max_existed_days"));
		// A value of zero or below falls back to 7 days.
		return days > 0 ? days : 7;
	}

	public static long getMaxEsBatchSize() {
		long size = D.l(AppParameterServiceHelper.getParameterFromCache("max_es_batch_size"));
		// A value of zero or below falls back to 1000000 characters.
		return size > 0 ? size : 1000000L;
	}

	public static void migrateDynamicObjToEs(String entity, List<Object> ids) {
		createHandler(entity).migrateDynamicObjToEs(ids);
	}

	public static void migrateDynamicObjToLogDb(String entity, List<Object> ids) {
		createHandler(entity).migrateDynamicObjToLogDb(ids);
	}

	/**
	 * 关键字取实体的编码、名称字段，时间取实体的第一个日期时间字段，状态取state字段（都是实体有的才取）。
	 */
	private static LogHandler createHandler(String entity) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		DataEntityPropertyCollection props = type.getProperties();
		LogHandler handler = new LogHandler();
		handler.setMetaNumber(entity);
		List<String> keyWords = new ArrayList<>(2);
		// Keywords are added in the order number then name, for whichever of the two fields the
		// entity has.
		for (String name : new String[] { "number", "name" }) {
			if (props.containsKey(name)) {
				keyWords.add(name);
			}
		}
		handler.setKeyWordFields(keyWords);
		for (IDataEntityProperty prop : props) {
			// Only the first date-time property in property order is used; if there is none, no
			// sort field is set.
			if (prop instanceof DateTimeProp) {
				handler.setSortTimeField(prop.getName());
				break;
			}
		}
		if (props.containsKey("state")) {
			handler.setStateField("state");
		}
		return handler;
	}
}
