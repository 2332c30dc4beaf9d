/*
 * Lists the outcomes a save can report, FAILED and UNKNOWN included.
 */
package kd.isc.iscb.util.connector;

/**
 * What a save did to the target record.
 */
public enum SaveDataType {
	INSERT, UPDATE, DELETE, SAVE, NOP, FAILED, UNKNOWN
}
