/*
 * Parses and checks the arguments of the upload-and-bind script functions in the constructor, so
 * an instance exists only when every check passed. The arguments must number at least five, and
 * the content must not be empty. The names and key must be non-null, the size must stay within
 * DataFileUtils.getMaxFileSize, and FileUtil.checkExists must accept the record. The getters then
 * hand the checked values on.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Arguments of the upload-and-bind functions: (content, filename, entity, field, pk[, uid]).
 * Text content is stored as UTF-8.
 */
public class Params {

	private final byte[] content;
	private final String filename;
	private final String entityName;
	private final String field;
	private final Object pk;
	private final String uid;

	public Params(Object[] args) {
		if (args.length < 5) {
			throw new IscBizException(ResManager.loadKDString("参数不足，应为：文件内容、文件名、单据标识、附件面板或附件字段标识、单据主键、附件编码（可选）。",
					"Params_0", "isc-iscb-platform-core", new Object[0]));
		}
		// Bytes are kept as given and text becomes UTF-8 bytes; null content becomes an empty
		// array, which the emptiness check below rejects.
		this.content = args[0] instanceof byte[] ? (byte[]) args[0] : D.s(args[0]) == null ? new byte[0]
				: D.s(args[0]).getBytes(StandardCharsets.UTF_8);
		this.filename = D.s(args[1]);
		this.entityName = D.s(args[2]);
		this.field = D.s(args[3]);
		this.pk = args[4];
		// When the sixth argument is missing or D.s gives null for it, the attachment uid is a
		// random UUID.
		this.uid = args.length > 5 && D.s(args[5]) != null ? D.s(args[5]) : java.util.UUID.randomUUID().toString();
		if (content.length == 0 || filename == null || entityName == null || field == null || pk == null) {
			throw new IscBizException(ResManager.loadKDString("文件内容、文件名、单据标识、附件标识和单据主键都不能为空。", "Params_1",
					"isc-iscb-platform-core", new Object[0]));
		}
		// The limit is read again for the message, so with the default a 60 MB file fails
		// reporting 52428800 bytes.
		if (content.length > DataFileUtils.getMaxFileSize()) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"文件大小超出限制，最大可上传文件大小为%1$s字节，当前文件大小%2$s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。",
					"Params_10", "isc-iscb-platform-core", new Object[0]), DataFileUtils.getMaxFileSize(), content.length));
		}
		// The record check runs only after every argument check has passed.
		FileUtil.checkExists(entityName, pk);
	}

	public byte[] getContent() {
		return content;
	}

	public String getFilename() {
		return filename;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getField() {
		return field;
	}

	public Object getPk() {
		return pk;
	}

	public String getUid() {
		return uid;
	}
}
