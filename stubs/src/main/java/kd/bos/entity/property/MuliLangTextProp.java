// Stand-in for the host's property class MuliLangTextProp of the stand-in entity store.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {}
