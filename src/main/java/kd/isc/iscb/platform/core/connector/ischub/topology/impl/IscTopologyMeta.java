/*
 * Builds the topology neighbours of one metadata schema, identified by the inherited id, as lists
 * of entries made by TopologyUtil.combination from an entity name, a record id and a state value.
 * Upstream entries come either from the schema's event-source full_name, when its type is EVT_RSC,
 * or from several lookups that each append to one shared list: APIs, conversion rules, data
 * copies, data copy entries and referencing flows. Downstream entries are event-driven consumers
 * of the schema: API triggers, data copy triggers, released event-started service flows and MQ
 * bill publications. Each direct SQL helper opens its own ISCB connection and closes the reader
 * before the connection.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyMeta extends AbstractIscTopology implements Const {

	public IscTopologyMeta(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		QFilter filter = new QFilter("id", "=", id);
		DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "type,full_name,group", new QFilter[] {filter});
		if ("EVT_RSC".equals(meta.getString("type"))) {
			return getEvtUpList(meta);
		}
		// The list is not de-duplicated: a data copy found both by its source or target schema and
		// by a data copy entry appears twice.
		List<String> upList = new ArrayList<>();
        queryMetaApis(upList);
        queryConverRule(upList);
        queryDataCopy(upList);
        queryDataCopyEntry(upList);
		TopologyUtil.addFlowIDList(upList, "isc_metadata_schema", id);
		return upList;
	}

    /**
     * Adds each data copy id whose entry row has fdata_table equal to this schema's id, always
     * with state 1.
     */
    private void queryDataCopyEntry( List<String> upList) {
        String sql = " select fid from t_iscb_data_copy_rm where fdata_table = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
            try {
                DataRow data = reader.read();
                while (data != null) {
                    long fid = D.l(data.get("fid"));
                    upList.add(TopologyUtil.combination("isc_data_copy", fid, 1));
                    data = reader.read();
                }
            } finally {
                DbUtil.close(reader);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Adds value conversion rules that use this schema as either source or target; the id is bound
     * twice, once for each placeholder, and the state is fixed at 1.
     */
    private void queryConverRule( List<String> upList) {
        String sql = "SELECT fid FROM t_isc_value_conver_rule WHERE fsource_data_schema = ? or ftarget_data_schema = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(id, id), Arrays.asList(Types.BIGINT, Types.BIGINT));
            try {
                DataRow data = reader.read();
                while (data != null) {
                    long fid = D.l(data.get("fid"));
                    upList.add(TopologyUtil.combination("isc_value_conver_rule", fid, 1));
                    data = reader.read();
                }
            } finally {
                DbUtil.close(reader);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Adds data copies whose source or target schema is this one, with fixed state 1, using the
     * same read-and-close pattern as the other SQL helpers.
     */
    private void queryDataCopy( List<String> upList) {
        String sql = "SELECT fid FROM t_iscb_data_copy WHERE fsource_schema = ? or ftarget_schema = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(id, id), Arrays.asList(Types.BIGINT, Types.BIGINT));
            try {
                DataRow data = reader.read();
                while (data != null) {
                    long fid = D.l(data.get("fid"));
                    upList.add(TopologyUtil.combination("isc_data_copy", fid, 1));
                    data = reader.read();
                }
            } finally {
                DbUtil.close(reader);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * full_name is read as an entity name and a number separated by "/", for example
     * "isc_service_flow/SF01" gives keys ["isc_service_flow", "SF01"].
     */
    private List<String> getEvtUpList(DynamicObject meta) {
        String full_name = meta.getString("full_name");
        String[] keys = full_name.split("/");
        return getUpList(keys);
    }

    private void queryMetaApis(List<String> upList) {
        QFilter qFilter = new QFilter("metadata.id", "=", id);
        DynamicObjectCollection metaApis = QueryServiceHelper.query("isc_apic_by_meta_schema", "id,enable", new QFilter[] {qFilter});
        for (DynamicObject metaApi : metaApis) {
            upList.add(TopologyUtil.combination("isc_apic_by_meta_schema", metaApi.getLong("id"), TopologyUtil.formatEnable(metaApi)));
        }
    }

    /**
     * Looks up the record whose number is keys[1] in the entity keys[0] and returns one entry for
     * it; only data copy triggers, service flows and data sources are handled, and any other
     * entity or a missing record gives an empty list.
     */
    private List<String> getUpList(String[] keys) {
        QFilter qFilter = new QFilter("number", "=", keys[1]);
		DynamicObject obj = QueryServiceHelper.queryOne(keys[0], "id", new QFilter[]{qFilter});
		if (obj != null) {
			if ("isc_data_copy_trigger".equals(keys[0])) {
				// The first query fetched only id, so the record is read again with its enable
				// field to compute the state.
				obj = QueryServiceHelper.queryOne("isc_data_copy_trigger", "id,enable", new QFilter[]{qFilter});
				return Collections.singletonList(TopologyUtil.combination("isc_data_copy_trigger", obj.getLong("id"), TopologyUtil.formatEnable(obj)));
            } else if ("isc_service_flow".equals(keys[0])) {
				obj = QueryServiceHelper.queryOne("isc_service_flow", "id,enable", new QFilter[]{qFilter});
				return  Collections.singletonList(TopologyUtil.combination("isc_service_flow", obj.getLong("id"), TopologyUtil.formatEnable(obj)));
			} else if ("isc_data_source".equals(keys[0])) {
				// A data source has no enable field used here; its state comes from its database
				// link, where state "F" maps to 0 and anything else to 1.
				DynamicObject source = QueryServiceHelper.queryOne("isc_data_source", "dblink", new QFilter[] {qFilter});
				QFilter filter = new QFilter("id", "=", source.getLong("dblink"));
				DynamicObject dataBaseLink = QueryServiceHelper.queryOne("isc_database_link", "id,state", new QFilter[] {filter});
				return Collections.singletonList(TopologyUtil.combination("isc_data_source", obj.getLong("id"),
						"F".equals(dataBaseLink.getString("state")) ? 0 : 1));
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<>();
		queryApiTrigger(downList);
		queryTrigger(downList);
		queryFlow(downList);
		queryMesBillPub(downList);
		return downList;
	}

	private void queryMesBillPub(List<String> downList) {
		QFilter qFilter = new QFilter("meta_data.id", "=", id);
        DynamicObjectCollection collection = QueryServiceHelper.query("isc_mq_bill_data_pub", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject pub : collection) {
        	downList.add(TopologyUtil.combination("isc_mq_bill_data_pub", pub.getLong("id"), TopologyUtil.formatEnable(pub)));
		}
    }

	/**
	 * Scans every released service flow whose init_mode is EVENT and keeps only those whose
	 * diagram starts from this schema, so the cost grows with the number of such flows.
	 */
	private void queryFlow(List<String> downList) {
		QFilter qFilter = new QFilter("init_mode", "=", "EVENT");
		qFilter.and("is_released", "=", '1');
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_service_flow", "id,enable", new QFilter[]{qFilter});
		for (DynamicObject dynamicObject : dynamicObjects) {
			flowAddDownList(downList, dynamicObject);
		}
	}

	/**
	 * Resolves the released version of the flow and walks its diagram nodes; each EventStarter
	 * node whose data_schema equals this id adds one entry, so a flow with two matching starters
	 * is added twice.
	 */
	private void flowAddDownList(List<String> downList, DynamicObject dynamicObject) {
		long flowId = dynamicObject.getLong("id");
		long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
		// A zero released id means no released diagram exists, and the flow is skipped before any
		// diagram is read.
		if (releasedId == 0L) {
			return;
		}
		Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(releasedId);
		Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
		for(Map.Entry<String, Object> node : nodes.entrySet()) {
			Map<String, Object> detail = (Map<String, Object>) node.getValue();  
			if ("EventStarter".equalsIgnoreCase(D.s(detail.get("type"))) ) {
				long metaId = D.l(detail.get("data_schema"));
				if (metaId == id) {
					downList.add(TopologyUtil.combination("isc_service_flow", flowId, TopologyUtil.formatEnable(dynamicObject)));
				}
			}
		}
	}

	/**
	 * Selects event-type data copy triggers whose data copy reads from this schema; the raw
	 * fenable column is passed as the state, and the id is part of the SQL text, so no parameters
	 * are bound.
	 */
	private void queryTrigger( List<String> downList) {
        String sql = "SELECT a.fid,a.fenable FROM T_ISC_DATA_COPY_TRIGGER a LEFT JOIN T_ISCB_DATA_COPY b on a.fdata_copy = b.fid WHERE a.ftrigger_type = 'event'" +
				"and b.fsource_schema = " + id;
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
            try {
                DataRow data = reader.read();
                while (data != null) {
                    downList.add(TopologyUtil.combination("isc_data_copy_trigger",
                            D.l(data.get("fid")), data.get("fenable")));
                    data = reader.read();
                }
            } finally {
                DbUtil.close(reader);
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Adds API-by-event triggers bound to this schema, passing their raw enable value rather than
     * a formatted one.
     */
    private void queryApiTrigger(List<String> downList) {
        QFilter qFilter = new QFilter("metaschema", "=", id);
        DynamicObjectCollection apiTriggers = QueryServiceHelper.query("isc_call_api_by_evt", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject apiTrigger : apiTriggers) {
        	downList.add(TopologyUtil.combination("isc_call_api_by_evt", apiTrigger.getLong("id"), apiTrigger.get("enable")));
		}
	}
	
}
