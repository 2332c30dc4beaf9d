// Stand-in for the host platform's file service: files live in a local folder (system property iscb.file.dir,
// default <tmp>/iscb-files); a path names a file below that folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileService {
	private final File root;

	FileService(File root) {
		this.root = root;
	}

	public File getFile(String path) {
		File f = new File(root, path.replace('\\', '/').replaceFirst("^/+", ""));
		try {
			if (!f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				throw new IllegalArgumentException("path outside the file service folder: " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(path, e);
		}
		return f;
	}

	public InputStream getInputStream(String path) {
		try {
			return new FileInputStream(getFile(path));
		} catch (IOException e) {
			throw new IllegalStateException("file service: cannot open " + path, e);
		}
	}
}
