/*
 * Script toolkit offering upload and download of data files, both registered as native functions
 * in the constructor. upload stores content through DataFileUtils under a random directory, and
 * download reads a stored path back from the attachment file service.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptContext;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * DataFile.upload(content, fileName): the path of the stored file; DataFile.download(path): its
 * bytes.
 */
public class DataFileToolKit extends AbstractToolKit {

	public DataFileToolKit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "upload";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// A byte array is stored as it is; anything else is stored as the UTF-8 bytes of
				// its D.s form.
				byte[] content = args[0] instanceof byte[] ? (byte[]) args[0] : D.s(args[0]).getBytes(StandardCharsets.UTF_8);
				return DataFileUtils.uploadFileToServer(new ByteArrayInputStream(content), D.s(args[1]));
			}
		});
		register(new NativeFunction() {
			@Override
			public String name() {
				return "download";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Returns the whole file in memory; the stream is closed even when reading fails.
				try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(D.s(args[0]))) {
					return in.readAllBytes();
				} catch (IOException e) {
					throw D.e(e);
				}
			}
		});
	}

	@Override
	public boolean isFor(Object target) {
		return false;
	}
}
