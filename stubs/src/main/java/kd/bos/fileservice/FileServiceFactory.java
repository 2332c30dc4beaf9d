// Stand-in for the host platform's file service factory: one local folder (system property iscb.file.dir).
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {
	public static FileService getAttachmentFileService() {
		File root = new File(System.getProperty("iscb.file.dir", System.getProperty("java.io.tmpdir") + "/iscb-files"));
		root.mkdirs();
		return new FileService(root);
	}
}
