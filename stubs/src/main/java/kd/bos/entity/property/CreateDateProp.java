// Stand-in for the host's property class CreateDateProp of the stand-in entity store.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {}
