/*
 * Saves members of a cube dimension by calling the server function saveMembers with a property bag
 * that holds the cube name, the dimension and the members serialized as JSON.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.isc.iscb.util.misc.Json;

/**
 * 保存多维表维度的成员（cube.dimension为目标时）。
 */
class OlapMember {

	static void saveMember(OlapConnection cn, String cube, Map<String, Object> data, String dimension) {
		// A single member is sent as a one-element batch, so the server always receives a JSON
		// array.
		batchSaveMembers(cn, cube, Collections.singletonList(data), dimension);
	}

	static void batchSaveMembers(OlapConnection cn, String cube, List<Map<String, Object>> batch, String dimension) {
		PropertyBag bag = new PropertyBag();
		bag.set("cubeName", cube);
		bag.set("dimension", dimension);
		bag.set("members", Json.toString(batch));
		new OlapCommand(cn, new FunctionCommandInfo("saveMembers", bag)).executeFunction();
	}
}
