package kd.isc.iscb.platform.core.job;

/**
 * 后台作业引擎的常量接口（由JobEngine、JobLoader实现）。
 */
interface Const {

}
