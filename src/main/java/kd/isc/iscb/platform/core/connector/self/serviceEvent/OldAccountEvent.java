/*
 * Same as AccountEvent, but asks the ai service for getOldDataModel instead of getDataModel.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

/**
 * 会计事件（旧数据模型）。
 */
public class OldAccountEvent extends AccountEvent {

	public OldAccountEvent(String evtNumber) {
		super(evtNumber);
	}

	@Override
	protected String getModelMethod() {
		return "getOldDataModel";
	}
}
