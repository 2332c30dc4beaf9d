/*
 * Names five groups into which cleanable log tables are sorted.
 */
package kd.isc.iscb.platform.core.dc.log;

/**
 * @description 日志清理表组
 */
public enum TableGroup {

    dataCopy, api, serviceFlow, mq, other
}
