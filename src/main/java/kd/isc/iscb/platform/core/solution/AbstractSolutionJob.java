/*
 * Base for jobs that work on one solution record whose id comes from the JSON parameter.
 * forEachEntry loads the record and adds the entry counts of both collections to total. It passes
 * each entry to the handler after a cancel check, then saves the record once at the end,
 * optionally with a new progress value.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

/**
 * 处理一个方案资源记录（isc_resource_compare，参数 {"id":记录标识}）的作业：记录的依赖资源分录 ref_resources 和主资源分录
 * main_resources 各含资源类型、编码、主键、时间和内容（DTS 文本）。
 */
public abstract class AbstractSolutionJob extends AbstractSimpleJob {

	protected static final String ENTITY = "isc_resource_compare";
	/**
	 * The order matters: ref entries are handled before main entries, so dependencies are
	 * processed before the resources that use them.
	 */
	protected static final String[] PREFIXES = { "ref", "main" };

	protected AbstractSolutionJob(String title, String param) {
		super(title, param);
	}

	protected long getSolutionId() {
		// The JSON parameter is parsed again on every call.
		return D.l(getParamMap().get("id"));
	}

	@Override
	public long getOwnerId() {
		// The job's owner is the solution record itself.
		return getSolutionId();
	}

	protected DynamicObject loadSolution() {
		return BusinessDataServiceHelper.loadSingle(getSolutionId(), ENTITY);
	}

	protected static DynamicObjectCollection entries(DynamicObject solution, String prefix) {
		return solution.getDynamicObjectCollection(prefix + "_resources");
	}

	/**
	 * Handles each entry (with the prefix of its entry), the referenced resources first, then
	 * saves the record, with the given progress unless it is null.
	 */
	protected void forEachEntry(String progress, BiConsumer<DynamicObject, String> handler) {
		DynamicObject solution = loadSolution();
		for (String prefix : PREFIXES) {
			// The counts are added rather than assigned; for example, 3 ref entries and 4 main
			// entries give a total of 7.
			total += entries(solution, prefix).size();
		}
		for (String prefix : PREFIXES) {
			for (DynamicObject entry : entries(solution, prefix)) {
				// Cancellation is checked before each entry, so it is noticed between entries.
				SignalManager.checkCancelSignal();
				handler.accept(entry, prefix);
				// An exception from the handler leaves the loop before this line and before the
				// save, so the record is not saved.
				success.incrementAndGet();
			}
		}
		if (progress != null) {
			solution.set("progress", progress);
		}
		SaveServiceHelper.save(new DynamicObject[] { solution });
	}

	/**
	 * Imports the content of the entries, the referenced resources first; with all false the
	 * entries marked IGNORE are left out.
	 */
	protected void importEntries(boolean all, String progress) {
		forEachEntry(progress, (entry, prefix) -> {
			// The operation field is read with the entry's prefix, for example
			// ref_importing_operation.
			if (all || !"IGNORE".equals(entry.getString(prefix + "_importing_operation"))) {
				ImportDynamicObject.innerImport(entry.getString(prefix + "_res_content_tag"));
			}
		});
	}
}
