package kd.isc.iscb.util.misc.mem;

/**
 * Marks objects that are not counted when the size of a value is measured.
 */
public interface ObjectSizeIgnored {
}
