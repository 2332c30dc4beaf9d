/*
 * Reads the event entry of an integration object through the shared row-to-map conversion in
 * EntryInfoBuilder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import kd.isc.iscb.platform.core.connector.meta.doc.Const;

/**
 * 集成对象的事件分录。
 */
public class EventBuilder extends EntryInfoBuilder {

	public EventBuilder() {
		super(Const.EVENT_ENTRY);
	}
}
