package kd.isc.iscb.platform.core.startjob;

/**
 * 定时启动方案作业的常量接口。
 */
public interface Const {

}
