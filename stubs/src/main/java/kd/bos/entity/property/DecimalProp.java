// Stand-in for the host's property class DecimalProp of the stand-in entity store.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {}
