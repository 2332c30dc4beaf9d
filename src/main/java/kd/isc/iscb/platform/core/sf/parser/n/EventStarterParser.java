/*
 * Validates an event-start node and registers an EventStarter as the flow's starter, which later
 * binds the flow to entity events through the data source's connector or unbinds it. parse checks,
 * in order, that the assigned variable is named and exists in the flow, that some event text is
 * present, and that data_schema resolves to an integration-object resource. It also records
 * whether the variable's type is a collection. enable and disable both resolve the database link
 * from the schema record's group_id. They push a license flag for this flow around the connection
 * and call attachEvents or detachEvents with the hub and flow id.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.misc.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 事件触发节点解析器
 */
@SdkDeprecated
public class EventStarterParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        FlowBuilder flowBuilder = node.getFlowBuilder();
        long flowDefId = ServiceFlowParser.getServiceFlowId(flowBuilder);
        String varName = D.s(item.get("variables_value"));
        if (varName == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("请选择事件启动节点[%s]中的赋值变量", "EventStarterParser_8", "isc-iscb-platform-core"), node.getTitle()));
        }
        VariableBuilder variableBuilder = node.getFlowBuilder().getVariable(varName);
        if (variableBuilder == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("事件启动节点[%1$s]中的赋值变量[%2$s]不存在", "EventStarterParser_9", "isc-iscb-platform-core"), node.getTitle(), varName));
        }

        String billEvents = D.s(item.get("bill_events"));
        // Null or any string shorter than three characters is rejected as no event selected.
        if (billEvents == null || billEvents.length() < 3) {
            throw new IscBizException(String.format(ResManager.loadKDString("事件启动节点[%s]没有选择事件。", "EventStarterParser_10", "isc-iscb-platform-core"), node.getTitle()));
        }

        Resource resource = ServiceFlowParser.getResource(flowBuilder, D.s(item.get("data_schema")), node.getTitle());
        // Assert throws unless the resource is a MetaSchemaResource, whose record later supplies
        // the entity name and data source for binding.
        Assert.isTrue(resource instanceof MetaSchemaResource, String.format(ResManager.loadKDString("节点（%s）引用的资源不是集成对象。", "EventStarterParser_11", "isc-iscb-platform-core"), node.getTitle()));

        // 变量是否数组
        boolean isVarArray = variableBuilder.getDataType() instanceof CollectionDataType;
        // The whole node map is passed, so enable can reread bill_events and the filter settings
        // at bind time rather than at parse time.
        ServiceFlowParser.setStarter(flowBuilder, new EventStarter(flowDefId, item, isVarArray, resource.getDynamicObject()));
    }


    /**
     * 流程启动器：事件启动
     */
    public static class EventStarter implements FlowStarter {
        // 流程定义的 id
        private long flowDefId;
        /**
         * Raw node configuration, shared rather than copied; getNodeInfo's unmodifiable view still
         * reflects later changes made to this map elsewhere.
         */
        private Map<String, Object> item;
        private boolean isArray;
        /**
         * Integration-object record whose "full_name" is the bound entity and whose "group_id" is
         * the data source id.
         */
        private DynamicObject meta;

        public EventStarter(long flowDefId, Map<String, Object> item, boolean isVarArray, DynamicObject meta) {
            super();
            this.flowDefId = flowDefId;
            this.item = item;
            this.isArray = isVarArray;
            this.meta = meta;
        }

        @Override
        public Type getType() {
            return Type.EVENT;
        }

        public DynamicObject getMeta() {
            return meta;
        }

        public Map<String, Object> getNodeInfo() {
            return Collections.unmodifiableMap(item);
        }

        public String getVarName() {
            return D.s(item.get("variables_value"));
        }

        public boolean isVarArray() {
            return isArray;
        }

        @Override
        public void enable() {
            String billEvents = D.s(item.get("bill_events"));

            // Events are comma separated, so "a,b" gives two events; a null value gives an empty
            // array.
            String[] events = billEvents == null ? new String[0] : billEvents.split(",");
            String entity = meta.getString("full_name");
            long dataSourceId = meta.getLong("group_id");
            long dbLink = DataSource.get(dataSourceId).getDbLink();
            // The license flag is pushed before connecting, and the finally block pops it even
            // when getConnection or attachEvents throws. Try-with-resources closes the connection
            // before that pop runs.
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));
            try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
                String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
                // The requires map starts from the node config; addClientFilter may extend it
                // before it reaches attachEvents.
                Map<String, Object> requires = EventWaitingUtil.initRequiresMap(item);
                addClientFilter(requires);
                cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.ServiceFlowTrigger, flowDefId, entity, events, requires);
            } finally {
                ConnectionManager.popResLicense();
            }
        }

        /**
         * Adds filters only when a log level is set, it is not DEFAULT, and filter_entries is
         * non-empty. An unknown level name makes valueOf throw IllegalArgumentException. Parsed
         * filters go under "#FILTERS", the level enum under "#FILTER_LOGGER_LEVEL", and each
         * entry's filter_column is registered through SQLUtil.setRequires.
         */
        private void addClientFilter(Map<String, Object> requires) {
            String level = D.s(item.get("client_filter_log_level"));
            if (StringUtil.isEmpty(level) || LoggerLevelEnum.DEFAULT == LoggerLevelEnum.valueOf(level)) {
                return;
            }
            List<Map<String, Object>> prepareFilter = (List) item.get("filter_entries");
            if (prepareFilter == null || prepareFilter.size() <= 0) {
                return;
            }
            List<Map<String, Object>> filters = DataCopyTaskUtil.parseFilters(prepareFilter);
            requires.put("#FILTERS", filters);
            requires.put("#FILTER_LOGGER_LEVEL", LoggerLevelEnum.valueOf(level));
            for (Map<String, Object> map : prepareFilter) {
                SQLUtil.setRequires(requires, D.s(map.get("filter_column")));
            }
        }

        /**
         * Mirrors enable but passes neither the event list nor a requires map, detaching by flow
         * id and entity alone.
         */
        @Override
        public void disable() {
            String entity = meta.getString("full_name");
            long dataSourceId = meta.getLong("group_id");
            long dbLink = DataSource.get(dataSourceId).getDbLink();
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));
            try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
                String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
                cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.ServiceFlowTrigger, flowDefId, entity);
            } finally {
                ConnectionManager.popResLicense();
            }
        }
    }
}
