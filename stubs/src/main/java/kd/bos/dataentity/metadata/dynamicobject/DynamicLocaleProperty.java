// Stand-in for the host's multi-language side-table property (the stand-in keeps multi-language texts on MuliLangTextProp fields).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
}
