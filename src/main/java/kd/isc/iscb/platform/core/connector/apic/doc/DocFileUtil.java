/*
 * Creates temporary files for exported documents in the JVM temp directory. Each name has the
 * prefix isc_doc_, a generated middle part and a .pdf or .xml suffix. I/O failures become
 * OUTPUT_WRITER_FAILURE, and nothing here deletes the files.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.io.File;
import java.io.IOException;

import kd.isc.iscb.util.err.CommonError;

/**
 * 导出文档用的临时文件。
 */
public class DocFileUtil {

	public static File newTempFile() {
		return newTempFile(".pdf");
	}

	public static File newTempXmlFile() {
		return newTempFile(".xml");
	}

	private static File newTempFile(String suffix) {
		try {
			return File.createTempFile("isc_doc_", suffix);
		} catch (IOException e) {
			throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
		}
	}
}
