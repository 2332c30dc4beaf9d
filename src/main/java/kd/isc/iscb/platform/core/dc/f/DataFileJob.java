/*
 * Base for jobs on a data file. The constructor keeps the raw JSON parameter for getParam and
 * parses it once into params for subclasses. readFile loads the file whose path is params "url"
 * from the attachment file service.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * A job on a data file whose parameters are a JSON object.
 */
public abstract class DataFileJob implements Job {

	private final String title;
	private final String param;
	protected final Map<String, Object> params;

	@SuppressWarnings("unchecked")
	protected DataFileJob(String title, String param) {
		this.title = title;
		this.param = param;
		// The parameter must be a JSON object; any other JSON makes this cast fail while the job
		// is constructed.
		this.params = (Map<String, Object>) Json.toObject(param);
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * The bytes of the file whose path on the file service is the parameter "url".
	 */
	protected byte[] readFile() {
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(D.s(params.get("url")))) {
			// The whole file is read into memory, and try-with-resources closes the stream even
			// when reading fails.
			return in.readAllBytes();
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
