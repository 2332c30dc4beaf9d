/*
 * A job that refreshes each entry of a solution record from the resource as it exists locally.
 * Entries whose resource is absent are left untouched, and the record is saved without changing
 * its progress. setEntry is shared with UpdateRefResourceJob to fill an entry from a loaded
 * resource.
 */
package kd.isc.iscb.platform.core.solution;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 用本环境的资源更新方案：本环境存在的资源，其编码、名称、时间和内容（DTS 文本）改为本环境的。
 */
public class SolutionResourceUpdateJob extends AbstractSolutionJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("SolutionResourceUpdateJob", SolutionResourceUpdateJob::new);

	public SolutionResourceUpdateJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		forEachEntry(null, (entry, prefix) -> {
			String entity = entry.getDynamicObject(prefix + "_res_type").getString("id");
			// The stored primary key text is parsed according to the entity type before the
			// lookup.
			Object pk = FileResourceUtil.parseResPK(entry.getString(prefix + "_res_pk"), entity);
			if (QueryServiceHelper.exists(entity, pk)) {
				setEntry(entry, prefix, BusinessDataServiceHelper.loadSingle(pk, entity));
			}
		});
	}

	static void setEntry(DynamicObject entry, String prefix, DynamicObject res) {
		String entity = res.getDataEntityType().getName();
		// The type is stored as a reference to the bos_objecttype record named after the entity.
		entry.set(prefix + "_res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
		entry.set(prefix + "_res_pk", res.getPkValue());
		entry.set(prefix + "_res_number", res.getString("number"));
		entry.set(prefix + "_res_name", res.getString("name"));
		Object time = res.get(SolutionUtil.getTimeField(entity));
		entry.set(prefix + "_res_time", time);
		// The resource time and the local time get the same value, because the content now comes
		// from this environment.
		entry.set(prefix + "_local_time", time);
		String content = SolutionUtil.toDtsContent(res);
		entry.set(prefix + "_res_content_tag", content);
		// The size is the length of the DTS text in characters.
		entry.set(prefix + "_res_size", content.length());
	}
}
