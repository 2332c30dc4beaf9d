// Stand-in for the host's property class IntegerProp of the stand-in entity store.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {}
