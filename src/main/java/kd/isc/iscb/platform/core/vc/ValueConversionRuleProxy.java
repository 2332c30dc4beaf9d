/*
 * Wraps a value conversion rule with a result cache and an on-demand repair step. cast first
 * checks the cache and runs the wrapped rule on a miss. When the rule yields null and its config
 * names a data copy trigger, it copies the one source record keyed by the input value into the
 * target and runs the rule again. doDataCopy builds a one-condition filter on the source schema's
 * single-field primary key, runs the trigger's task, and accepts only exactly one copied row. Each
 * copy is bracketed by ValueConvertStackChecker enter/exit, so nested copies on the same thread
 * are depth-limited; the other methods delegate to the wrapped rule.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 值转换规则缓存
 * 采用代理模式
 */
public class ValueConversionRuleProxy implements ValueConversionRule {

    /**
     * Stored in the cache when conversion yields null, so that outcome is recorded under a
     * non-null value.
     */
    private static final String NULL_CONSTANT = "NULL_CONSTANT";
    private ValueConversionRule rule;

    ValueConversionRuleProxy(ValueConversionRule rule) {
        this.rule = rule;
    }

    @Override
    public DynamicObject getRuleConfig() {
        return this.rule.getRuleConfig();
    }

    @Override
    public ConnectionWrapper getSourceConnection() {
        return this.rule.getSourceConnection();
    }

    @Override
    public ConnectionWrapper getTargetConnection() {
        return this.rule.getTargetConnection();
    }

    @Override
    public Object cast(String src) {
        // A null input returns null without touching the cache or the wrapped rule.
        if (src == null) return src;
        Object tar = ValueConversionCacheManage.get(this.rule, src);
        // A cached sentinel counts as a miss, so a key that converted to null before is converted
        // again and may now trigger a data copy.
        if (tar == null || tar.equals(NULL_CONSTANT)) {
            tar = this.rule.cast(src);

            // 如果配置了自动数据集成，则先同步该条数据再重新转换
            if (tar == null && rule.getRuleConfig().get("data_copy_trigger") != null) {
                // Reached only when the rule gave null and a trigger is configured; a null result
                // after a successful one-row copy is an error rather than a cached null.
                String execution = doDataCopy(src);
                tar = this.rule.cast(src);
                if (tar == null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("数据集成执行结果（%s）从源系统同步了1行数据到目标系统，但值转换规则执行结果仍然为空，请检查该启动方案与值转换规则是否匹配。", "ValueConversionRuleProxy_6", "isc-iscb-platform-core", new Object[0]), execution));
                }
            }
            // Caches the outcome whether or not a copy ran, storing the sentinel when the result
            // is still null.
            ValueConversionCacheManage.save(this.rule, src, (tar != null ? tar : NULL_CONSTANT));
        }
        return tar;
    }

    private String doDataCopy(String src) {
        // Called before the try so that a rejected enter, which throws without raising the depth,
        // is never paired with an exit.
        ValueConvertStackChecker.enter();
        try {
            String pk = getSourcePrimaryKey();
            Map<String, Object> data = prepareDataCopyFilter(src, pk);
            long id = D.l(rule.getRuleConfig().get("data_copy_trigger_id"));
            DynamicObject trigger = DataCopyTrigger.get(id);

            // 创建自动数据集成任务
            DynamicObject execution = DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.AUTO_COM);
            // 执行自动数据集成任务
            int count = DataCopyTask.execute(execution);
            // Zero or several copied rows are rejected, because only the single record keyed by
            // src is wanted.
            if (count != 1) {
                throw new IscBizException(String.format(ResManager.loadKDString("数据集成执行结果（%1$s）的总行数是%2$s行，不符合自动数据集成的要求。", "ValueConversionRuleProxy_7", "isc-iscb-platform-core", new Object[0]), execution.get("number"), count));
            }
            return execution.getString("number");
        } finally {
            ValueConvertStackChecker.exit();
        }
    }

    /**
     * For example, pk "id" and src "1001" give one filter row (id = 1001) with empty brackets and
     * link, wrapped with $is_filter set to true.
     */
    private Map<String, Object> prepareDataCopyFilter(String src, String pk) {
        // 准备数据集成的数据过滤条件，只同步值转换规则所用的这1条数据
        List<Map<String, Object>> filterList = new ArrayList<>(1);
        Map<String, Object> filter = new HashMap<>(6);
        filter.put("filter_left_bracket", "");
        filter.put("filter_column", pk);
        filter.put("filter_compare", "=");
        filter.put("filter_value", src);
        filter.put("filter_right_bracket", "");
        filter.put("filter_link", "");
        filterList.add(filter);
        Map<String, Object> data = new HashMap<>(2);
        data.put("$is_filter", Boolean.TRUE);
        data.put("$filter_items", filterList);
        return data;
    }

    private String getSourcePrimaryKey() {
        // 值转换规则的源数据模型
        long id = D.l(rule.getRuleConfig().get("source_data_schema_id"));
        DynamicObject meta = MetaDataSchema.get(id);
        // 目前仅支持单字段主键
        String pk = MetaUtil.getPrimaryKey(meta);
        // A null key means the schema has no single-field primary key, which the one-column filter
        // requires.
        if (pk == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）不是单字段主键，不支持值转换规则的自动数据集成。", "ValueConversionRuleProxy_8", "isc-iscb-platform-core", new Object[0]), meta.get("full_name")));
        }
        return pk;
    }

    @Override
    public boolean useDbCache() {
        return this.rule.useDbCache();
    }

    @Override
    public boolean useRedisCache() {
        return this.rule.useRedisCache();
    }
}
