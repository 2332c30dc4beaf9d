// Stand-in for the host's property class TextProp of the stand-in entity store.
package kd.bos.entity.property;

public class TextProp extends FieldProp {}
