/*
 * Converts attachment field values between integration payloads and a DynamicObject, and describes
 * the field's schema. Incoming values are a list of ids or id maps, or one map with "id". They are
 * reduced to primary keys, passed to AttachmentField.bind for the owning object, and then written
 * by a MulBasedataPropSetter built from the same property. Reading back to a map is delegated to
 * that setter too. The schema marks the field as ENTRIES of bd_attachment, nullable unless the
 * property is must-input.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.self.Attachment;
import kd.isc.iscb.platform.core.connector.self.AttachmentField;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class AttachmentPropSetter implements Setter {

	private AttachmentProp attachmentProp;
	/**
	 * Built from the same AttachmentProp; performs the final write of the collected keys and
	 * produces the map output.
	 */
	private MulBasedataPropSetter setter;

	public AttachmentPropSetter(AttachmentProp attachmentProp) {
		this.attachmentProp = attachmentProp;
		setter = new MulBasedataPropSetter(attachmentProp);
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Empty values clear the field directly and skip the attachment binding.
		if (CommonUtil.isEmpty(value)) {
			object.set(property, null);
		} else if (value instanceof List) {
			List<Object> pks = getAttachmentPks(object, property, (List<?>) value);
			setter.setObjValue(object, property, pks);
		} else if (value instanceof Map) {
			// A single map counts as one attachment; a map without "id" is ignored and leaves the
			// field unchanged.
			Object id = ((Map<?, ?>) value).get("id");
			if (null != id) {
				setter.setObjValue(object, property, getAttachmentPks(object, property, Collections.singletonList(id)));
			}
		} else {
			// Any other type, such as a bare String or Number id, is rejected.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("附件参数%1$s格式不正确，不支持%2$s类型赋值。", "AttachmentPropSetter_6", "isc-iscb-platform-core", new Object[0]), property, value.getClass()));
		}
	}

	/**
	 * Builds the keys in input order: a map element contributes its "id" entry, which may be null,
	 * and any other element is used as the key itself. For example, [{"id":5}, 7] gives [5, 7].
	 * The keys are bound under the object's entity type name and property before being returned.
	 */
	private List<Object> getAttachmentPks(DynamicObject object, String property, List<?> value) {
		List<Object> pks = new ArrayList<Object>(value.size());
		for (Object v : value) {
			Object pk = v;
			if (v instanceof Map) {
				pk = ((Map<?, ?>) v).get("id");
			}
			pks.add(pk);
		}

		Attachment attach = new AttachmentField(object.getDynamicObjectType().getName(), property);
		attach.bind(object, pks);
		return pks;
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		setter.setMapValue(map, requires, property, obj);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "ENTRIES");
		map.put("data_schema", "bd_attachment");
		map.put("is_nullable", !attachmentProp.isMustInput());
		map.put("label", ResManager.loadKDString("附件", "AttachmentPropSetter_3", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		// A Map here means sub-properties of the attachment were requested, which is refused; any
		// other value is copied to dbRequires unchanged.
		Object value = requires.get(property);
		if (value instanceof Map) {
			throw new KDBizException(String.format(ResManager.loadKDString("不支持苍穹附件字段%s引用属性取值，请将相关字段移除。如需同步附件，请配置集成方案字段映射实现。", "AttachmentPropSetter_7", "isc-iscb-platform-core", new Object[0]), property));
		}
		dbRequires.put(property, value);
	}

}
