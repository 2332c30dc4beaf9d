/*
 * Immutable per-table entry of a CleanRequest, holding the table name, the days of logs to keep,
 * and whether all logs or only successful ones are cleaned.
 */
package kd.isc.iscb.platform.core.dc.log;

/**
 * <p>
 * 该类用于封装单个表的待清理日志信息
 */
public class Config {
  private final String tableName;
  private final int keepDays;
  private final CleanStatus cleanStatus;

  public Config(String tableName, int keepDays, CleanStatus cleanStatus) {
    this.tableName = tableName;
    this.keepDays = keepDays;
    this.cleanStatus = cleanStatus;
  }

  public String getTableName() {
    return tableName;
  }

  public int getKeepDays() {
    return keepDays;
  }

  public CleanStatus getCleanStatus() {
    return cleanStatus;
  }
}
