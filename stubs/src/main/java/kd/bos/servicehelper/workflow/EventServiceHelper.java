// Stand-in for the host platform's business-event centre: events are recorded in the order triggered (this host
// has no event subscribers).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventServiceHelper {
	private static final List<String[]> TRIGGERED = Collections.synchronizedList(new ArrayList<>());

	public static void triggerEventSubscribe(String eventNumber, String json) {
		TRIGGERED.add(new String[] { eventNumber, json });
	}

	public static List<String[]> getTriggeredEvents() {
		return new ArrayList<>(TRIGGERED);
	}
}
