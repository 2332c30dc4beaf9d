// Stand-in for the host's property class AttachmentProp of the stand-in entity store.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {}
