/*
 * Job that loads the number and the named text fields of every row of one entity, tests each field
 * for the keyword and collects the numbers of matching rows. Progress runs through the total and
 * success counters inherited from AbstractSimpleJob, and the summary reports the searched count
 * together with the matches.
 */
package kd.isc.iscb.platform.core.content.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.AbstractSimpleJob;
import kd.isc.iscb.platform.core.solution.SimpleJobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;

/**
 * 内容搜索：在一类资源的若干文本字段（如脚本）中查找关键字，结果为含关键字的资源编码。
 * 参数 {"keyword": 关键字, "entity": 实体标识, "fields": [字段]}。
 */
public class ContentSearchJob extends AbstractSimpleJob {

	public static final JobFactory FACTORY = new SimpleJobFactory("ContentSearchJob", ContentSearchJob::new);

	private final List<String> found = new ArrayList<String>();

	public ContentSearchJob(String title, String param) {
		super(title, param);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Map<String, Object> param = getParamMap();
		String keyword = D.s(param.get("keyword"));
		List<String> fields = (List<String>) param.get("fields");
		// Columns are number plus the fields, e.g. fields [script, remark] selects
		// "number,script,remark"; no filter is applied, so every row is searched.
		List<DynamicObject> rows = QueryServiceHelper.query(D.s(param.get("entity")), "number," + String.join(",", fields), new QFilter[0]);
		total = rows.size();
		for (DynamicObject row : rows) {
			// Checked once per row, so a cancel stops the search between rows.
			SignalManager.checkCancelSignal();
			for (String field : fields) {
				String text = D.s(row.get(field));
				if (text != null && text.contains(keyword)) {
					found.add(row.getString("number"));
					// One matching field is enough; break keeps a row from being added twice.
					break;
				}
			}
			// Counts every row searched, whether or not it matched.
			success.incrementAndGet();
		}
	}

	@Override
	public String getJobSummary() {
		return String.format(ResManager.loadKDString("已搜索%1$s个，含关键字的有：%2$s", "ContentSearchJob_0", "isc-iscb-platform-core",
				new Object[0]), success.get(), found);
	}
}
