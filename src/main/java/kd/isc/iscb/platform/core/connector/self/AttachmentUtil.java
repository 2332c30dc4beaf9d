/*
 * Reads and writes bill attachments of two kinds: panel attachments, stored as bos_attachment rows
 * keyed by bill type and bill id, and attachments referenced by the bill's attachment fields.
 * getAttachmentList flattens both kinds into one list of maps with a common shape, which a source
 * connection hands out. bindingAttachment takes such maps from the $file_list key of incoming data
 * and recreates them on the target bill. The srcAttachType and srcAttachKey entries link the two
 * sides: they decide whether a file goes to a panel or to a field, and under which key.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.f.script.FileUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 单据附件：附件面板上的附件（bos_attachment）和附件字段引用的附件（bd_attachment）。
 */
public class AttachmentUtil {

	private static final String PANEL_ENTITY = "bos_attachment";
	private static final String PANEL_FIELDS = "id,fbilltype,fattachmentpanel,finterid,fnumber,fattachmentname,fattachmentsize,ffileid,fextname";
	private static final String DEFAULT_PANEL = "attachmentpanel";
	/**
	 * This is the key in the data map under which the source attachment list reaches
	 * bindingAttachment.
	 */
	private static final String FILE_LIST = "$file_list";

	/**
	 * 单据的全部附件，每个附件一个Map：url、id、uid、name、type、bytes，以及来源（srcAttachType为PANEL或FIELD、
	 * srcAttachKey为面板或字段标识、srcEntity、srcBillId、srcUrl）。
	 */
	public static List<Map<String, Object>> getAttachmentList(String entity, Object pk) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Panel attachments come first in the list, followed by field attachments in field
		// declaration order.
		for (DynamicObject a : loadPanelAttachments(entity, pk)) {
			list.add(toMap(entity, pk, "PANEL", a.getString("fattachmentpanel"), a.get("id"), a.getString("fnumber"),
					a.getString("fattachmentname"), a.getString("fextname"), a.get("fattachmentsize"), a.getString("ffileid")));
		}
		List<String> fields = getAttachmentFields(entity);
		// The bill is loaded only when the entity has at least one attachment field.
		if (!fields.isEmpty()) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
			for (String field : fields) {
				for (DynamicObject row : bill.getDynamicObjectCollection(field)) {
					// Rows whose fbasedataid is empty are skipped.
					DynamicObject a = row.getDynamicObject("fbasedataid");
					if (a != null) {
						list.add(toMap(entity, pk, "FIELD", field, a.get("id"), a.getString("uid"), a.getString("name"),
								a.getString("type"), a.get("size"), a.getString("url")));
					}
				}
			}
		}
		return list;
	}

	private static Map<String, Object> toMap(String entity, Object pk, String attachType, String attachKey, Object id,
			String uid, String name, String type, Object size, String url) {
		Map<String, Object> map = new LinkedHashMap<String, Object>(16);
		map.put("id", id);
		map.put("uid", uid);
		map.put("name", name);
		map.put("type", type);
		map.put("bytes", D.l(size));
		map.put("url", url);
		// url and srcUrl start out equal. srcUrl keeps the source location for reading the file,
		// while url is replaced by the writer with the address of the copy.
		map.put("srcUrl", url);
		map.put("srcAttachType", attachType);
		map.put("srcAttachKey", attachKey);
		map.put("srcEntity", entity);
		map.put("srcBillId", pk);
		return map;
	}

	private static DynamicObject[] loadPanelAttachments(String entity, Object pk) {
		// The bill id is matched against finterid as a string.
		QFilter filter = new QFilter("fbilltype", "=", entity).and(new QFilter("finterid", "=", D.s(pk)));
		return BusinessDataServiceHelper.load(PANEL_ENTITY, PANEL_FIELDS, new QFilter[] { filter });
	}

	private static List<String> getAttachmentFields(String entity) {
		List<String> fields = new ArrayList<String>();
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
			if (p instanceof AttachmentProp) {
				fields.add(p.getName());
			}
		}
		return fields;
	}

	/**
	 * 实体的附件面板标识：默认面板和已有附件所在的面板。
	 */
	public static List<String> getAttachmentPanelKeys(String entity) {
		List<String> keys = new ArrayList<String>();
		// The default panel is always first, even when no attachment is stored in it.
		keys.add(DEFAULT_PANEL);
		QFilter filter = new QFilter("fbilltype", "=", entity);
		for (DynamicObject a : BusinessDataServiceHelper.load(PANEL_ENTITY, "fattachmentpanel", new QFilter[] { filter })) {
			String key = a.getString("fattachmentpanel");
			// Null keys and duplicates are skipped, so each panel key appears once, in first-seen
			// order.
			if (key != null && !keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * 把数据中携带的附件（$file_list，来自源单的附件列表）绑定到目标单据：面板附件绑定到同名面板，
	 * 字段附件绑定到同名附件字段。文件本身不复制，新附件引用同一个文件地址。
	 */
	@SuppressWarnings("unchecked")
	public static void bindingAttachment(String entity, Map<String, Object> data, Object id) {
		Object files = data.get(FILE_LIST);
		// Nothing happens unless $file_list is a non-empty list.
		if (!(files instanceof List) || ((List<?>) files).isEmpty()) {
			return;
		}
		DynamicObject bill = null;
		for (Map<String, Object> file : (List<Map<String, Object>>) files) {
			// Each file gets a newly generated attachment id.
			long attachId = IDService.get().genLongId();
			String name = D.s(file.get("name"));
			String uid = D.s(file.get("uid"));
			String url = D.s(file.get("url"));
			long size = D.l(file.get("bytes"));
			String key = D.s(file.get("srcAttachKey"));
			// Only an explicit FIELD type goes to a field; any other value, including a missing
			// one, is bound as a panel attachment. In both cases srcAttachKey names the target
			// field or panel.
			if ("FIELD".equals(file.get("srcAttachType"))) {
				FileUtil.attachToField(name, uid, url, attachId, size);
				// The bill is loaded on the first field attachment and reused, so all field
				// references accumulate on one object.
				bill = bill == null ? BusinessDataServiceHelper.loadSingle(id, entity) : bill;
				FileUtil.setAttachmentRef(bill, attachId, key);
			} else {
				// Panel attachments are written directly against the entity, panel key and bill
				// id, without loading the bill.
				FileUtil.attachToPanel(name, entity, key, id, uid, url, attachId, size);
			}
		}
		// The bill is saved once after all files, and only if at least one field attachment was
		// bound.
		if (bill != null) {
			ConnectorUtil.save(bill);
		}
	}
}
