/*
 * Streams the bytes of a stored attachment in chunks for the file transfer framework, fetching
 * them from the attachment file service by URL. The stream's state can be saved through collectMap
 * and rebuilt by the map constructor, and the file name comes from the attachment's name and type.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.sf.file.AbstractByteStream;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.FileUtil;

/**
 * 附件字节流
 *
 */
public class FileByteStream extends AbstractByteStream {
	private final Map<String, Object> attachmentInfo;
	private String url;
	private long transferredSize;

	public FileByteStream(String url, Map<String, Object> attachmentInfo, int bufferSize, boolean keepBreakpoint) {
		super(keepBreakpoint, bufferSize);
		this.url = url;
		this.attachmentInfo = attachmentInfo;
	}

	@Override
	public Map<String, Object> collectMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		map.put("attachmentInfo", attachmentInfo);
		map.put("url", this.url);
		map.put("transferredSize", Long.valueOf(this.transferredSize));

		return map;
	}

	public FileByteStream(Map<String, Object> map) {
		super(map);
		this.attachmentInfo = ((Map) map.get("attachmentInfo"));
		this.url = D.s(map.get("url"));
		this.transferredSize = D.l(map.get("offset"));
	}

	@Override
	protected byte[] readNextChunck(long offset, int limit) {
		try {
			// A fresh input stream is opened for each chunk and closed after reading up to limit
			// bytes from offset; any failure is wrapped with the URL in the message.
			try (InputStream stream = FileServiceFactory.getAttachmentFileService().getInputStream(this.url)) {
				return FileUtil.readBytes(stream, offset, limit);
			}
		} catch (Exception e) {
			String tips = String.format(ResManager.loadKDString("从附件服务器中获取【%s】的文件流并读取发生了异常。",
					"FileByteStream_1", "isc-iscb-platform-core", new Object[0]), new Object[] { this.url });
			throw new IscBizException(tips, e);
		}
	}

	@Override
	public String getFileName() {
		// For name report and type pdf this gives report.pdf.
		return this.attachmentInfo.get("name") + "." + this.attachmentInfo.get("type");
	}
}
