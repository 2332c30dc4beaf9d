/*
 * Extends the single-queue writer so each row is published, as a one-element list, to every queue
 * in the publisher queue list. It keeps the parent's empty commit and rollback and marks the row
 * with $action SAVE afterwards.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * Publishes each row to every topic of the scheme.
 */
public class MMQueueWriter extends MQueueWriter {

	public MMQueueWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		for (DynamicObject queue : param.getPublisherQueueList()) {
			MQUtil.publish(queue, param.getTargetSchema(), Collections.singletonList(data));
		}
		data.put("$action", SaveDataType.SAVE);
	}
}
