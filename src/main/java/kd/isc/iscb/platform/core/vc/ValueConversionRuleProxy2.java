/*
 * Does the same cache-then-convert-then-copy work as the plain rule proxy, but scoped to one pair
 * of database links. The link IDs are part of every cache read and write, through get2 and save2.
 * They also choose the source and target data sources, whose numbers are passed to the copy task.
 * A cached NULL_CONSTANT sentinel is treated as a miss. If the rule still yields null after a
 * one-row copy, cast throws. Copies are depth-limited per thread through ValueConvertStackChecker.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ValueConversionRuleProxy2 implements ValueConversionRule {

    private static final String NULL_CONSTANT = "NULL_CONSTANT";
    private ValueConversionRule rule;
    /**
     * Source and target link IDs, fixed at construction; they key the cache and pick the data
     * sources used by a copy.
     */
    private long srcDblinkID;
    private long tarDblinkID;

    ValueConversionRuleProxy2(ValueConversionRule rule, long srcDblinkID, long tarDblinkID) {
        this.rule = rule;
        this.srcDblinkID = srcDblinkID;
        this.tarDblinkID = tarDblinkID;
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
        if (src == null) return src;
        // Lookups use the link pair as well as the rule and src, so the same src converted for
        // different links is cached separately.
        Object tar = ValueConversionCacheManage.get2(this.rule, src, srcDblinkID, tarDblinkID);
        // A cached sentinel is a miss here too, so an earlier null result is recomputed.
        if (tar == null || tar.equals(NULL_CONSTANT)) {
            tar = this.rule.cast(src);
            if (tar == null && rule.getRuleConfig().get("data_copy_trigger") != null) {
                // doDataCopy throws unless exactly one row is copied; a second null from the rule
                // afterwards is reported with the execution number.
                String execution = doDataCopy(src);
                tar = this.rule.cast(src);
                if (tar == null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("数据集成执行结果（%s）从源系统同步了1行数据到目标系统，但值转换规则执行结果仍然为空，请检查该启动方案与值转换规则是否匹配。", "ValueConversionRuleProxy_6", "isc-iscb-platform-core", new Object[0]), execution));
                }
            }
            // Written under the same link pair used for the lookup; a null result is stored as the
            // sentinel.
            ValueConversionCacheManage.save2(
                this.rule, src, (tar != null ? tar : NULL_CONSTANT), 
                srcDblinkID, tarDblinkID);
        }
        return tar;
    }

    private String doDataCopy(String src) {
        // Outside the try, so a depth-limit rejection does not reach the matching exit.
        ValueConvertStackChecker.enter();
        try {
            String pk = getSourcePrimaryKey();
            Map<String, Object> data = prepareDataCopyFilter(src, pk);
            long id = D.l(rule.getRuleConfig().get("data_copy_trigger_id"));
            DynamicObject trigger = DataCopyTrigger.get(id);

            // The data sources come from the stored link IDs, so the copy runs between the same
            // systems this proxy converts for.
            DataSource srcDataSource = DataSource.getOneByDbLink(srcDblinkID);
            DataSource tarDataSource = DataSource.getOneByDbLink(tarDblinkID);
            
            // Unlike the plain proxy, the task is created with explicit source and target data
            // source numbers instead of leaving them to the trigger.
            DynamicObject execution = DataCopyTask.create(trigger, null, null, null, data, 
                    DataCopyTask.InitType.AUTO_COM, srcDataSource.getNumber(), tarDataSource.getNumber());
            
            // 执行自动数据集成任务
            int count = DataCopyTask.execute(execution);
            // Any count other than one fails the copy, since the filter targets a single primary
            // key value.
            if (count != 1) {
                throw new IscBizException(String.format(ResManager.loadKDString("数据集成执行结果（%1$s）的总行数是%2$s行，不符合自动数据集成的要求。", "ValueConversionRuleProxy_7", "isc-iscb-platform-core", new Object[0]), execution.get("number"), count));
            }
            return execution.getString("number");
        } finally {
            ValueConvertStackChecker.exit();
        }
    }

    /**
     * Builds one filter row comparing pk with src using "=", empty brackets and link, and flags
     * the map with $is_filter.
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
        // Null means the source schema lacks a single-field primary key, so no one-column filter
        // can be built.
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
