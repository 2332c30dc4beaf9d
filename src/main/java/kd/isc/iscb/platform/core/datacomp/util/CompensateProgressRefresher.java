/*
 * Reports compensation progress to a page through a PageCache keyed by page id. refresh adds each
 * batch's done count to the running var_fresh total and stores a two-decimal percentage. It
 * returns -1 once startprogress has been set to "false", which reset, notifyError and notifyCancel
 * all do. setCount keeps running success and error totals in the same cache.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.text.NumberFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.Assert;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.meta.SyncProgressRefresher;
import kd.isc.iscb.util.dt.D;

public class CompensateProgressRefresher implements IProgressRefresher {

	private static Log logger = LogFactory.getLog(SyncProgressRefresher.class);
	protected PageCache pageCache;

	public CompensateProgressRefresher(String pageId) {
		Assert.notNull(pageId, ResManager.loadKDString("pageId不允许为空。", "CompensateProgressRefresher_0", "isc-iscb-platform-core"));
		pageCache = new PageCache(pageId);
	}

	/**
	 * Leaves pageCache unassigned, so a subclass must set it before any other method runs.
	 */
	protected CompensateProgressRefresher() {
	}

	@Override
	public int refresh(int done, int total) {
		try {
			// Before progress has been started, the cache is left untouched and done is returned
			// as given.
			if (pageCache.get("startprogress") == null)
				return done;
			done = D.i(pageCache.get("var_fresh")) + done;
			// The +1 on both sides keeps total 0 from dividing by zero. With var_fresh 40, done 9
			// and total 99, done becomes 49 and the progress is 50*100/100, formatted as 50.00 in
			// the default locale.
			float value = Math.min(100, (done + 1) * 100f / (total + 1));
			String progress = getNumberFormatter().format(value);
			pageCache.put("progress", progress);
			pageCache.put("totalCount", String.valueOf(total));
			pageCache.put("var_fresh", String.valueOf(done));
			if (isStop())
				return -1;
		} catch (Throwable e) {
			logger.warn(e);
		}
		return done;
	}

	@Override
	public void reset() {
		pageCache.put("text",  ResManager.loadKDString("补偿完成","CompensateProgressRefresher_1", "isc-iscb-platform-core"));
		pageCache.put("startprogress", "false");
		pageCache.put("progress", "100");
	}

	@Override
	public void notifyError() {
		pageCache.put("text", ResManager.loadKDString("补偿出现异常", "CompensateProgressRefresher_2", "isc-iscb-platform-core"));
		pageCache.put("startprogress", "false");
		pageCache.put("state", "F");
	}

	private boolean isStop() {
		String startProgress = pageCache.get("startprogress");
		// Only the exact text "false" counts as stopped, so a missing or blank value lets the run
		// continue.
		return !StringUtils.isBlank(startProgress) && "false".equals(startProgress);
	}

	private static NumberFormat getNumberFormatter() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat;
	}

	@Override
	public int refresh(int i, int total, int noExist, int noUpdate, int noSame) {
		return 0;
	}

	@Override
	public void setCount(int sucCount, int errCount) {
		// Adds to the totals already cached, so calls from successive batches accumulate.
		errCount = D.i(pageCache.get("errCount")) + errCount;
		sucCount = D.i(pageCache.get("sucCount")) + sucCount;
		pageCache.put("errCount", String.valueOf(errCount));
		pageCache.put("sucCount", String.valueOf(sucCount));
	}

	@Override
	public void notifyCancel() {
		pageCache.put("text",  ResManager.loadKDString("任务已撤销", "CompensateProgressRefresher_3", "isc-iscb-platform-core"));
		pageCache.put("startprogress", "false");
		pageCache.put("cancel", "1");
	}

}
