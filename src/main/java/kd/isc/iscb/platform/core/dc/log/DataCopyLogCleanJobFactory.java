/*
 * Recreates a DataCopyLogCleanJob under type DELETE_LOG_MANUAL, passing the stored param and title
 * straight to its constructor.
 */
package kd.isc.iscb.platform.core.dc.log;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataCopyLogCleanJobFactory implements JobFactory {

  @Override
  public String getType() {

    return "DELETE_LOG_MANUAL";
  }

  @Override
  public Job restore(String title, String param) {
    return new DataCopyLogCleanJob(param, title);
  }
}
