/*
 * Parameter type for platform attachments. narrow wraps an attachment map as a FileByteStream read
 * from its url; every other value goes to the parent type's narrowing.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.FileByteStream;
import kd.isc.iscb.platform.core.connector.self.FileStreamDataType;

/**
 * IERP_FILE 参数类型：平台附件（附件信息 map，含 url、name、type）转为可上传的附件字节流。
 */
public class IerpFileType extends FileStreamDataType {

	public static final IerpFileType INSTANCE = new IerpFileType();

	/**
	 * Buffer size of 64 KB given to each FileByteStream created by narrow.
	 */
	private static final int BUFFER_SIZE = 65536;

	@SuppressWarnings("unchecked")
	@Override
	public Object narrow(Object outerValue) {
		// A map written by FileByteStream.collectMap is restored as it is; any other map is the
		// attachment itself.
		if (outerValue instanceof Map && !((Map<String, Object>) outerValue).containsKey("attachmentInfo")) {
			Map<String, Object> attachment = (Map<String, Object>) outerValue;
			return new FileByteStream((String) attachment.get("url"), attachment, BUFFER_SIZE, false);
		}
		return super.narrow(outerValue);
	}
}
