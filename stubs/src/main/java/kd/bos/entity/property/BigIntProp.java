// Stand-in for the host's property class BigIntProp of the stand-in entity store.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {}
