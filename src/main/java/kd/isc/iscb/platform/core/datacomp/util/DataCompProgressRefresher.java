/*
 * Declares an empty public class that has no fields or methods.
 */
package kd.isc.iscb.platform.core.datacomp.util;

public class DataCompProgressRefresher {
}
