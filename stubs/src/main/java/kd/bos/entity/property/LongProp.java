// Stand-in for the host's property class LongProp of the stand-in entity store.
package kd.bos.entity.property;

public class LongProp extends FieldProp {}
