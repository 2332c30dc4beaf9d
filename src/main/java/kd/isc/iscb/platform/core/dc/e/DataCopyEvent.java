/*
 * Names the two row outcomes, success and failure, as enum constants.
 */
package kd.isc.iscb.platform.core.dc.e;

/**
 * Row events of a data copy that notices can follow.
 */
public class DataCopyEvent {

	public enum Type {
		OnRowSuccess, OnRowFailed
	}
}
