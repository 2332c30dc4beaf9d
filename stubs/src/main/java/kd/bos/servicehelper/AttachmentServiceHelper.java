// Stand-in for the host platform's attachment service: unique ids for uploaded attachments.
package kd.bos.servicehelper;

import java.util.UUID;

public class AttachmentServiceHelper {
	public static String generateUid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
