/*
 * Holds one event to queue, without change after construction: the binding that matched, the
 * entity, the operation and the bill id, plus the state, the JSON data and the error text.
 * EventBindingUtil.saveEventArgs takes the hub, trigger type and trigger id from the binding and
 * the rest from here.
 */
package kd.isc.iscb.util.connector;

/**
 * One event record for the queue: the trigger, the bill and its operation, the state, the data
 * and the error.
 */
public class EventData {

	private final EventBindingCache.EventArgs args;
	private final String entity;
	private final String event;
	private final String boid;
	private final String state;
	private final String data;
	private final String error;

	public EventData(EventBindingCache.EventArgs args, String entity, String event, String boid, String state, String data, String error) {
		this.args = args;
		this.entity = entity;
		this.event = event;
		this.boid = boid;
		this.state = state;
		this.data = data;
		this.error = error;
	}

	public EventBindingCache.EventArgs getArgs() {
		return args;
	}

	public String getEntity() {
		return entity;
	}

	public String getEvent() {
		return event;
	}

	public String getBoid() {
		return boid;
	}

	public String getState() {
		return state;
	}

	public String getData() {
		return data;
	}

	public String getError() {
		return error;
	}
}
