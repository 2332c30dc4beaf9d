package kd.isc.iscb.util.connector;

/**
 * The state of one item when a connection's environment is checked or set up.
 */
public class InitResult {
}
