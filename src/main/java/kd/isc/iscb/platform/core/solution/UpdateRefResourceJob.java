/*
 * A job that rebuilds the ref entries of a solution record. Main resources that still exist
 * locally are loaded and appended to a dependency graph, which is then sorted topologically. Every
 * sorted node that is not a main resource becomes a new ref entry with operation INSERT, in
 * dependency order. The record is saved once at the end, and the main entries are not changed.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;

/**
 * 重新计算方案的依赖资源：由本环境存在的主资源求出其引用的全部资源，重建依赖资源分录。
 */
public class UpdateRefResourceJob extends AbstractSolutionJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("UpdateRefResourceJob", UpdateRefResourceJob::new);

	public UpdateRefResourceJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		DynamicObject solution = loadSolution();
		DynamicObjectCollection mains = entries(solution, "main");
		// Progress counts all main entries, including those that no longer exist locally.
		total = mains.size();
		Graph<DynamicObject> g = new Graph<DynamicObject>();
		List<DynamicObject> mainObjects = new ArrayList<DynamicObject>(mains.size());
		for (DynamicObject main : mains) {
			SignalManager.checkCancelSignal();
			String entity = main.getDynamicObject("main_res_type").getString("id");
			Object pk = FileResourceUtil.parseResPK(main.getString("main_res_pk"), entity);
			if (QueryServiceHelper.exists(entity, pk)) {
				DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, entity);
				mainObjects.add(o);
				ExportDynamicObject.append(g, o);
			}
			success.incrementAndGet();
		}
		List<DynamicObject> all = g.topSort();
		// A sorted list shorter than the node count is treated as a reference cycle; the error is
		// thrown before anything is saved.
		if (all.size() != g.getNodeCount()) {
			throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出。涉及的单据有：%s",
					"UpdateRefResourceJob_0", "isc-iscb-platform-core", new Object[0]), ExportDynamicObject.getCrossRefs(g, all)));
		}
		DynamicObjectCollection refs = entries(solution, "ref");
		// Existing ref entries are discarded, so references that are no longer reachable from the
		// main resources disappear.
		refs.clear();
		// Iteration follows the topological order, so dependencies come first, matching the
		// ref-first import order of AbstractSolutionJob.
		for (DynamicObject ref : SolutionUtil.convertToMap(all, mainObjects).values()) {
			DynamicObject entry = refs.addNew();
			SolutionResourceUpdateJob.setEntry(entry, "ref", ref);
			entry.set("ref_importing_operation", "INSERT");
		}
		SaveServiceHelper.save(new DynamicObject[] { solution });
	}
}
