// Stand-in for the host's property class FlexProp of the stand-in entity store.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {}
