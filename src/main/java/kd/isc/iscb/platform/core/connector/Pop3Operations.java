/*
 * Declares mail retrieval: fetching one message by id, and searching between start and end times,
 * optionally for unseen messages only.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface Pop3Operations {
	public Map<String, Object> receive(String message_id);

	@Deprecated
	public List<String> search(Object _ignored_check_new, Object start_time, Object stop_time);

	public List<String> search(boolean unseenOnly, Date startTime, Date endTime);
}
