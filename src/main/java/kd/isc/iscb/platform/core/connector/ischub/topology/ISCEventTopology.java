/*
 * Neighbours of one resource in the topology graph, as entries built by TopologyUtil.combination.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

import java.util.List;

/**
 * 集成资源的拓扑：上游（使用它的资源）和下游（它使用的资源），每项为“实体标识,ID,启用状态”。
 */
public interface ISCEventTopology {

	List<String> getUpStreamList();

	List<String> getDownStreamList();
}
