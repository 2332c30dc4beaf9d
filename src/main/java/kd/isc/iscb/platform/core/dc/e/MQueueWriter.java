/*
 * Publishes each row as a one-element batch to the publisher queue under the target schema, then
 * tags the row with $action SAVE. Commit has nothing to do, and rollback undoes nothing and always
 * returns false.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * Publishes each row as a message to the scheme's topic.
 */
public class MQueueWriter extends AbstractWriter {

	public MQueueWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		MQUtil.publish(param.getPublisherQueue(), param.getTargetSchema(), Collections.singletonList(data));
		data.put("$action", SaveDataType.SAVE);
	}

	@Override
	public void commit() {
		// each message is sent as it is written
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}
}
