// Stand-in for the host platform's bill-flow tracker (links between source and target bills): the host's bill
// links are not available on this machine, so every call gives a clear error.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.exception.KDException;

/**
 * Unlike the host service, which looks up the bills linked to the given ids, every method here
 * ignores its ids and merge flag and throws instead.
 */
public class BFTrackerServiceHelper {
	private static KDException unavailable(String entity) {
		return new KDException("the host bill-flow tracker is not available on this machine (" + entity + ")");
	}

	public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
		throw unavailable(entity);
	}

	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		throw unavailable(entity);
	}

	public static boolean isPush(String entity, Long id) {
		throw unavailable(entity);
	}

	public static boolean isPush(String sourceEntity, String targetEntity, Long sourceId, Long targetId) {
		throw unavailable(sourceEntity);
	}

	public static List<BFRow> loadBillLinkDown(String entity, Long[] ids, boolean merge) {
		throw unavailable(entity);
	}

	public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entity, Long[] ids, boolean merge) {
		throw unavailable(entity);
	}

	public static List<BFRow> loadBillLinkUp(String entity, Long[] ids, boolean merge) {
		throw unavailable(entity);
	}

	public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] ids, boolean merge) {
		throw unavailable(entity);
	}
}
