// Stand-in for the host's property class DateTimeProp of the stand-in entity store.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {}
