/*
 * Chooses whether a table's cleanup covers all logs or only successful ones.
 */
package kd.isc.iscb.platform.core.dc.log;

/**
 * 数据复制日志清理状态枚举
 */
public enum CleanStatus {

    ALL,
    SUCCESS_ONLY
}
