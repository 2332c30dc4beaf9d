/*
 * Copies the files listed under "$file_list" of a source row from the source system to the target
 * system. Nothing happens when the scheme does not copy files, when the row has no file list, or
 * when the target connector lacks attachment support. Each file is streamed only when the target
 * reports it as changed for the given md5.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * Copies the files of a source row ("$file_list") from the source system to the target system,
 * when the scheme copies files and the target does not hold the same file yet.
 */
public class DataCopyAttachment {

	@SuppressWarnings("unchecked")
	public static void handleAttachmentFile(DataCopyParam param, Map<String, Object> src) {
		Object files = src.get("$file_list");
		// A "$file_list" that is missing or not a collection means the row has no files to copy.
		if (!param.supportsFileCopy() || !(files instanceof Collection)) {
			return;
		}
		ConnectionWrapper srcCn = param.getSourceConnection();
		ConnectionWrapper tarCn = param.getTargetConnection();
		try {
			if (!tarCn.getFactory().supportsAttachment(tarCn)) {
				return;
			}
		} catch (UnsupportedOperationException e) {
			return; // a target without attachment support takes the row without its files
		}
		for (Object f : (Collection<Object>) files) {
			Map<String, Object> fileInfo = (Map<String, Object>) f;
			// The target compares its copy with the source md5; unchanged files are not sent
			// again.
			if (tarCn.getFactory().isAttachmentChanged(tarCn, fileInfo, D.s(fileInfo.get("md5")))) {
				copy(srcCn, tarCn, fileInfo);
			}
		}
	}

	private static void copy(ConnectionWrapper srcCn, ConnectionWrapper tarCn, Map<String, Object> fileInfo) {
		// Both streams are closed when the copy ends, also when it fails.
		try (InputStream in = srcCn.getFactory().getAttachmentReader(srcCn, fileInfo);
				OutputStream out = tarCn.getFactory().getAttachmentWriter(tarCn, fileInfo)) {
			byte[] buf = new byte[8192];
			// Chunks of 8192 bytes until read returns -1 at the end of the file.
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// An I/O error is rethrown unchecked, so it fails the row being written.
			throw D.e(e);
		}
	}
}
