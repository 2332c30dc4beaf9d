package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据上的附件绑定方式。
 */
public interface Attachment {

	/**
	 * 把给定的附件（附件ID）绑定到单据上，替换原有的附件。
	 */
	void bind(DynamicObject bill, List<Object> pks);
}
