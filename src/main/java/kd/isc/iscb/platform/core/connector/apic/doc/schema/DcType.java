/*
 * Four kinds of integration schema API; the enum carries no data or behaviour.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

/**
 * 集成方案API的类型：拉取、推送、转换、执行。
 */
public enum DcType {
	PULL, PUSH, TRANSFER, EXECUTE
}
