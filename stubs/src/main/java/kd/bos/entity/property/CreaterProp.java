// Stand-in for the host's property class CreaterProp of the stand-in entity store.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {}
