/*
 * Picks the Setter implementation for an entity property by the property's runtime class. Subtypes
 * are tested before the types they extend, so the most specific setter wins. Any other property is
 * rejected with an IllegalArgumentException that names the property and its class.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.isc.iscb.platform.core.util.setter.AttachmentPropSetter;
import kd.isc.iscb.platform.core.util.setter.BasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.EntryPropSetter;
import kd.isc.iscb.platform.core.util.setter.FieldPropSetter;
import kd.isc.iscb.platform.core.util.setter.ItemClassPropSetter;
import kd.isc.iscb.platform.core.util.setter.MulBasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.Setter;

/**
 * 按属性的种类取赋值处理器。子类属性先于父类属性判断（附件、多类别基础资料先于基础资料）。
 */
public class PropSetterFactory {

	public static Setter createSetter(IDataEntityProperty property) {
		// The order of these tests matters. Moving a broader check above a narrower one would send
		// the narrower property to the broader setter.
		if (property instanceof AttachmentProp) {
			return new AttachmentPropSetter((AttachmentProp) property);
		}
		if (property instanceof MulBasedataProp) {
			return new MulBasedataPropSetter((MulBasedataProp) property);
		}
		if (property instanceof ItemClassProp) {
			return new ItemClassPropSetter((ItemClassProp) property);
		}
		if (property instanceof BasedataProp) {
			return new BasedataPropSetter((BasedataProp) property);
		}
		if (property instanceof EntryProp) {
			return new EntryPropSetter((EntryProp) property);
		}
		// Any earlier type that is also a FieldProp has already been handled above.
		if (property instanceof FieldProp) {
			return new FieldPropSetter((FieldProp) property);
		}
		// The localized message has two placeholders: the property name first, then the simple
		// class name.
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的属性类型：%1$s（%2$s）",
				"PropSetterFactory_0", "isc-iscb-platform-core", new Object[0]), property.getName(), property.getClass().getSimpleName()));
	}
}
