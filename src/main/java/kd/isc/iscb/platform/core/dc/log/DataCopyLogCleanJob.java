/*
 * Manually started log cleanup job. Its parameter string is parsed once in the constructor into a
 * manual CleanRequest. run passes that request, the raw string and three atomic counters to
 * LogCleanJobProcessor, and the summary and progress methods read those counters while cleanup
 * proceeds. getParam returns the original string, letting DataCopyLogCleanJobFactory rebuild an
 * equal request.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

/**
 * @Description : 数据复制日志手动清理类
 */
public class DataCopyLogCleanJob implements Job {
  private final String paramStr;
  private final String title;
  // 统计相关成员
  private final AtomicInteger successTableCount = new AtomicInteger(0);
  private final AtomicInteger failedTableCount = new AtomicInteger(0);
  private final AtomicInteger totalDeleteRowCount = new AtomicInteger(0);
  private final int totalTableCount;

  private final CleanRequest cleanRequest;

  public static final JobFactory FACTORY = new DataCopyLogCleanJobFactory();

  public DataCopyLogCleanJob(String paramStr, String title) {
    this.paramStr = paramStr;
    this.title = title;
    // A param that is not a JSON object fails the Map cast here, at construction, rather than in
    // run.
    Map<String, Object> map = (Map<String, Object>) Json.toObject(paramStr);
    this.cleanRequest = CleanRequestManager.buildManualCleanRequest(map);
    // Fixed at construction, so progress totals count the manual table entries, including any
    // duplicates.
    this.totalTableCount = cleanRequest.getCleanConfig().size();
  }

  @Override
  public String getParam() {
    return this.paramStr;
  }

  @Override
  public String getTitle() {
    return this.title;
  }

  @Override
  public JobFactory getFactory() {
    return FACTORY;
  }

  @Override
  public void run() {
    // Unlike the cron job, no trace wrapper is applied here, and the original string is passed as
    // the params.
    LogCleanJobProcessor.processCleanJob(cleanRequest, successTableCount, failedTableCount,
        totalDeleteRowCount, paramStr);
  }

  @Override
  public String getJobSummary() {

    return String.format(ResManager.loadKDString("已清理表个数：%1$s，已清理数据量：%2$s行，失败清理表个数：%3$s", "DataCopyLogCleanJob_1", "isc-iscx-platform-core", new Object[0]), successTableCount, totalDeleteRowCount, failedTableCount);
  }

  @Override
  public String refreshProgress() {
    int completed = successTableCount.get() + failedTableCount.get();
    StringBuilder sb = new StringBuilder();
    sb.append(completed).append('/').append(totalTableCount).append(ResManager.loadKDString("日志清理", "DataCopyLogCleanCronJob_0", "isc-iscb-platform-core", new Object[0]));
    return sb.toString();
  }

  @Override
  public Progress getRealtimeProgress() {
    // Same counting as refreshProgress: successes plus failures over the request's table count.
    int completed = successTableCount.get() + failedTableCount.get();
    String description = String.format(ResManager.loadKDString("已清理表个数：%1$s，已清理数据量：%2$s行，失败清理表个数：%3$s", "DataStreamJob_3", "isc-iscx-platform-core", new Object[0]), successTableCount, totalDeleteRowCount, failedTableCount);
    return new Progress(totalTableCount, completed, description);
  }

  @Override
  public long getOwnerId() {
    // Shares the cron job's owner id.
    return CleanRequestManager.getOwnerId();
  }
}
