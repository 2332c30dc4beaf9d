/*
 * Static helpers for resource import: three setters record a state code and summary on the import
 * record through one UPDATE, and the others map between entity numbers, titles and id values using
 * EntityMetadataCache and bos_objecttype.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Types;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源导入的辅助方法。导入记录（isc_dts_imp_packages）的状态：P 已解析，F 失败，I 已导入。
 */
public class FileResourceUtil {

	/**
	 * The primary key text of a resource converted to the type of the entity's id.
	 */
	public static Object parseResPK(String pk, String entity) {
		// Looks up the entity's type and hands it with the id field name to RetrieveData.cast.
		return RetrieveData.cast(EntityMetadataCache.getDataEntityType(entity), "id", pk);
	}

	public static void setParsed(long id, String summary) {
		setState(id, "P", summary);
	}

	public static void setFailed(long id) {
		setState(id, "F", null);
	}

	public static void setImported(long id, String summary) {
		setState(id, "I", summary);
	}

	/**
	 * Every call overwrites fsummary too; the summary goes through StringUtil.trim with 255, and
	 * setFailed passes null.
	 */
	private static void setState(long id, String state, String summary) {
		String sql = "UPDATE t_isc_dts_imp_packages SET fstate = ?, fsummary = ? WHERE fid = ?";
		DbUtil.executeUpdate("ISCB", sql, Arrays.asList(state, StringUtil.trim(summary, 255), id),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
	}

	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
	}

	/**
	 * The entity whose title (bos_objecttype name) is the given one.
	 */
	public static String getEntityName(String entityTitle) {
		// Matches bos_objecttype by name and returns that row's id; when no row matches, an
		// IscBizException names the title.
		DynamicObject type = QueryServiceHelper.queryOne("bos_objecttype", "id", new QFilter[] { new QFilter("name", "=", entityTitle) });
		if (type == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("找不到名称为【%s】的实体。", "FileResourceUtil_0",
					"isc-iscb-platform-core", new Object[0]), entityTitle));
		}
		return type.getString("id");
	}
}
