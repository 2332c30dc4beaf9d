// Stand-in for the host's property class BooleanProp of the stand-in entity store.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {}
