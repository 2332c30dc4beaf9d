/*
 * Stores and looks up manual value mappings in isc_mapping_data, where each row links a mapping
 * rule and a source id to a target id. recordMapppingValue inserts or updates the row for a rule
 * and source, and deleteMappingValue removes rows that match all three keys. Two lookups read the
 * target from a source or the source from a target. The forward lookup goes through findMapping,
 * which passes misses to showCustomMsg; that method throws only when the rule config has no
 * default value.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.UrlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MappingDataUtil {

	private static final String FIELD_ID = "id";
	private static final String ISC_MAPPING_DATA = "isc_mapping_data";
	private static final String FIELD_TARGET_ID = "target_id";
	private static final String FIELD_SOURCE_ID = "source_id";
	private static final String FIELD_MAPPING_RULE = "mapping_rule";

	/**
	 * 记录、更新映射数据
	 * @param ruleId
	 * @param source_id
	 * @param target_id
	 */
	public static void recordMapppingValue(long ruleId, String source_id, String target_id) {
		DynamicObject dynamicObject;

		// The rule and source id select the row to update, so a repeat call for the same pair
		// changes its target instead of adding a row; only the id field is loaded here.
		QFilter qFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
		qFilter.and(FIELD_SOURCE_ID, "=", source_id);
		dynamicObject = BusinessDataServiceHelper.loadSingle(ISC_MAPPING_DATA, FIELD_ID, new QFilter[] {qFilter});

		// 数据不存在则新增
		if (dynamicObject != null) {// 更新
			// The first load fetched only the id, so the row is reloaded in full by primary key
			// before it is changed and saved.
			dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ISC_MAPPING_DATA);
			dynamicObject.set(FIELD_TARGET_ID, target_id);
		} else {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ISC_MAPPING_DATA);
			dynamicObject.set(FIELD_MAPPING_RULE, ruleId);
			dynamicObject.set(FIELD_SOURCE_ID, source_id);
			dynamicObject.set(FIELD_TARGET_ID, target_id);
			// Only new rows get a creation time; status, enable and modifytime below are set on
			// both paths.
			dynamicObject.set("createtime", new Timestamp(System.currentTimeMillis()));
		}

		dynamicObject.set("status", "C");
		dynamicObject.set("enable", "1");
		dynamicObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	}

	/**
	 * 获取映射数据
	 * @param value
	 * @param ruleConfig
	 * @return 目标单ID
	 */
	public static Object getMappingValue(String value, DynamicObject ruleConfig) {
		// The config's own id is the mapping rule key, and the config is passed on so that a miss
		// can read its default_value and number.
		long ruleId = ruleConfig.getLong("id");
		return D.s(findMapping(ruleId, ruleConfig, value));
	}

	/**
	 * 获取映射数据（反向查询映射规则）
	 * @param ruleId
	 * @param value
	 * @return 源单ID
	 */
	public static Object findMappingReverse(long ruleId, String value) {
		// queryOne reads a single row, so when several sources map to the same target only one
		// source id comes back; null means no row matched.
		QFilter mapDataFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
		mapDataFilter.and(FIELD_TARGET_ID, "=", value);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ISC_MAPPING_DATA, FIELD_SOURCE_ID,
			new QFilter[] {mapDataFilter});
		if (dynamicObject == null) {
			return null;
		}

		return dynamicObject.get(FIELD_SOURCE_ID);
	}

	/**
	 * 查询映射数据
	 * @param ruleId
	 * @param cfg
	 * @param value
	 * @return 目标单ID
	 */
	private static Object findMapping(long ruleId, DynamicObject cfg, String value) {
		QFilter mapDataFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
		mapDataFilter.and(FIELD_SOURCE_ID, "=", value);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ISC_MAPPING_DATA, FIELD_TARGET_ID,
			new QFilter[] {mapDataFilter});
		// showCustomMsg throws unless the rule has a default value; if it has one, null is
		// returned and the caller must apply the default.
		if (dynamicObject == null) {
			showCustomMsg(cfg, value, String.format(ResManager.loadKDString("不存在源单ID为\"%s\"的数据行。", "MappingDataUtil_9", "isc-iscb-platform-core", new Object[0]), value) + "\n");

			return null;
		}

		Object tar_id = D.s(dynamicObject.get(FIELD_TARGET_ID));
		// A row whose target D.s turns into null takes the same path with a different reason, then
		// returns null if nothing was thrown.
		if (tar_id == null) {
			showCustomMsg(cfg, value,
				String.format(
					ResManager.loadKDString("源单ID为\"%s\"的数据行对应的目标单ID为空。", "MappingDataUtil_10", "isc-iscb-platform-core", new Object[0]),
					value) + "\n");
		}
		return tar_id;
	}

	/**
	 * 未配置默认值时抛出转换失败提示
	 * @param cfg
	 * @param value
	 * @param tips
	 */
	private static void showCustomMsg(DynamicObject cfg, String value, String tips) {
			// The error is built only when default_value is empty. It joins the failed value, the
			// reason in tips, steps naming the rule number and a documentation link, then aborts
			// with IscBizException.
			if (D.s(cfg.get("default_value")) == null) {
				String msg = String.format(ResManager.loadKDString("源字段的值为\"%s\"，到目标字段转换失败。", "MappingDataUtil_11", "isc-iscb-platform-core", new Object[0]),
						value)
					+ String.format(
							ResManager.loadKDString("失败原因：在人工映射匹配结果中，%s", "MappingDataUtil_12", "isc-iscb-platform-core", new Object[0]),
							tips)
					+ String.format(
							ResManager.loadKDString(
							"解决办法：请通过\"数据集成-值转换规则\"菜单路径，打开值转换规则列表，使用编码\"%s\"过滤出本次转换失败的规则，在数据“匹配结果”中维护源数据和目标数据的映射关系。",
							"MappingDataUtil_13", "isc-iscb-platform-core", new Object[0]),
							D.s(cfg.get("number")))
					+ String.format(
							ResManager.loadKDString("产品功能文档：%s", "MappingDataUtil_14", "isc-iscb-platform-core", new Object[0]),
							UrlUtil.getValues("MappingDataUtil_1"));
				throw new IscBizException(msg);
			}
	}

	/**
	 * 删除映射数据
	 * @param ruleId
	 * @param source_id
	 * @param target_id
	 */
	public static void deleteMappingValue(long ruleId, String source_id, String target_id) {
		// All three keys must match, so a row with the same rule and source but a different target
		// stays.
		QFilter qFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
		qFilter.and(FIELD_SOURCE_ID, "=", source_id);
		qFilter.and(FIELD_TARGET_ID, "=", target_id);

		DeleteServiceHelper.delete(ISC_MAPPING_DATA, new QFilter[] {qFilter});
	}

}
