/*
 * The constant names are stored text; EventWaitingUtil.detachEvents matches Waiting by its name.
 */
package kd.isc.iscb.platform.core.sf.runtime;

/**
 * 流程实例的状态，名称写入 t_isc_sf_proc_inst.fstate。
 */
public enum ProcessState {
	Created, Running, Waiting, Failed, Interrupted, Ignored, Terminated, Complete
}
