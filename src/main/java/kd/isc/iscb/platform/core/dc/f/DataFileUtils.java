/*
 * Stores streams as files on the attachment file service under a fresh random directory, so two
 * uploads with the same name never collide. It also builds the bos_attachment record that points
 * at such a file. baseName strips any directory part from the caller's name before it joins the
 * path. getMaxFileSize gives the size limit the upload functions check.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Files of data file jobs and attachments on the platform's file service.
 */
public class DataFileUtils {

	/**
	 * 50 × 1024 × 1024 = 52428800 bytes.
	 */
	private static final long DEFAULT_MAX_FILE_SIZE = 50L * 1024 * 1024;

	/**
	 * Stores the stream as a new file and returns its path on the file service.
	 */
	public static String uploadFileToServer(InputStream in, String fileName) {
		return store(in, "/isc/datafile/" + UUID.randomUUID() + "/" + baseName(fileName));
	}

	private static String baseName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Keeps the text after the last slash or backslash: "a/b\c.xlsx" gives "c.xlsx", and a
		// name without separators stays as it is.
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		// After stripping, "." or ".." would name a directory rather than a file, so both are
		// rejected.
		if (".".equals(name) || "..".equals(name)) {
			throw new IllegalArgumentException("Invalid file name: " + fileName);
		}
		return name;
	}

	public static String uploadFileToServer(InputStream in, String fileName, String appId, String formId, Object pk) {
		// Path layout: /appId/formId/pk/random UUID/base name.
		return store(in, "/" + appId + "/" + formId + "/" + D.s(pk) + "/" + UUID.randomUUID() + "/" + baseName(fileName));
	}

	private static String store(InputStream in, String path) {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		File file = fs.getFile(path);
		// Missing parent directories are created first, since Files.copy does not create them.
		file.getParentFile().mkdirs();
		try {
			// REPLACE_EXISTING overwrites any file already at this path.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw D.e(e);
		}
		return path;
	}

	/**
	 * A new attachment panel record (bos_attachment) for a stored file.
	 */
	public static DynamicObject assignAttachmentValue(long id, String name, String type, long size, String url,
			String description) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		attachment.set("id", id);
		attachment.set("fattachmentname", name);
		attachment.set("fextname", type);
		attachment.set("fattachmentsize", size);
		attachment.set("ffileid", url);
		attachment.set("fdescription", description);
		// Creator and creation time are the current request's user and the current time.
		attachment.set("fcreatemen", RequestContext.get().getCurrUserId());
		attachment.set("fcreatetime", new Timestamp(System.currentTimeMillis()));
		return attachment;
	}

	/**
	 * Bytes: system property ISC_MAX_FILE_SIZE, 50 MB when not set.
	 */
	public static long getMaxFileSize() {
		// When D.l gives zero or less, the default applies.
		long size = D.l(System.getProperty("ISC_MAX_FILE_SIZE"));
		return size > 0 ? size : DEFAULT_MAX_FILE_SIZE;
	}
}
