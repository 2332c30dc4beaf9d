/*
 * Registers the job name SyncCommunityArticleJob with a constructor reference that creates each
 * job instance.
 */
package kd.isc.iscb.platform.core.article;

import kd.isc.iscb.platform.core.solution.SimpleJobFactory;

/**
 * 同步社区文章作业的工厂。
 */
public class SyncCommunityArticleJobFactory extends SimpleJobFactory {

	public SyncCommunityArticleJobFactory() {
		super("SyncCommunityArticleJob", SyncCommunityArticleJob::new);
	}
}
