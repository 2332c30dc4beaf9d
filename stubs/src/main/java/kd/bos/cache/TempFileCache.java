// Stand-in for the host platform's temporary file cache: the file is kept in the file service folder under
// tempfile/<id>/ and the URL carries the id.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class TempFileCache {
	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
		String id = UUID.randomUUID().toString().replace("-", "");
		File f = FileServiceFactory.getAttachmentFileService().getFile("tempfile/" + id + "/" + new File(name).getName());
		try {
			f.getParentFile().mkdirs();
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("temp file cache: cannot save " + name, e);
		}
		return UrlService.getDomainContextUrl() + "/tempfile/download.do?id=" + id + "&name=" + f.getName();
	}
}
