/*
 * Reuses the compensation progress refresher unchanged for metadata sync, given the page id whose
 * cache holds the progress.
 */
package kd.isc.iscb.platform.core.meta;

import kd.isc.iscb.platform.core.datacomp.util.CompensateProgressRefresher;

/**
 * 页面上同步进度的刷新（进度存于页面缓存）。
 */
public class SyncProgressRefresher extends CompensateProgressRefresher {

	public SyncProgressRefresher(String pageId) {
		super(pageId);
	}
}
