// Stand-in for the host platform's OLAP metadata builder (members as text).
package kd.bos.olap.metadata;

public class StringMetadataBuilder {
	public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();
}
