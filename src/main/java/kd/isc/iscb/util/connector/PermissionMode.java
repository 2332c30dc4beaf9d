package kd.isc.iscb.util.connector;

/**
 * How a remote agent checks the rights of the calls it gets; its text is sent when the agent is
 * deployed. No mode is named here.
 */
public enum PermissionMode {
}
