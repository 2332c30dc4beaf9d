/*
 * Binds attachments through an attachment field of a bill: the field's collection is cleared, then
 * one reference is added per attachment id.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.f.script.FileUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 附件字段：单据的附件属性引用附件（bd_attachment）。
 */
public class AttachmentField implements Attachment {

	private final String entity;
	private final String property;

	public AttachmentField(String entity, String property) {
		this.entity = entity;
		this.property = property;
	}

	@Override
	public void bind(DynamicObject bill, List<Object> pks) {
		// Clearing first makes the given ids replace the previous ones; an empty list leaves the
		// field empty.
		bill.getDynamicObjectCollection(property).clear();
		for (Object pk : pks) {
			// Null ids are skipped; the others are converted to long before the reference is set.
			if (pk != null) {
				FileUtil.setAttachmentRef(bill, D.l(pk), property);
			}
		}
	}

	@Override
	public String toString() {
		return entity + "." + property;
	}
}
