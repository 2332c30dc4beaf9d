// Stand-in for the host's property class VarcharProp of the stand-in entity store.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {}
