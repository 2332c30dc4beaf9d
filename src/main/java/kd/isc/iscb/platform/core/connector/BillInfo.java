/*
 * Mutable holder for a bill reference: entity name, record id, and the names of the attachment
 * field and attachment panel. Values are set through the constructor or the setters and read back
 * unchanged. No value is validated, so any of them may be null.
 */
package kd.isc.iscb.platform.core.connector;

public class BillInfo {
	private String entityName;
	private String id;
	private String attField;
	private String attPanel;


	public BillInfo(String entityName,String id,String attField,String attPanel) {
		this.entityName = entityName;
		this.id = id;
		this.attField = attField;
		this.attPanel = attPanel;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getId() {
		return id;
	}

	public String getAttField() {
		return attField;
	}

	public String getAttPanel() {
		return attPanel;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAttField(String attField) {
		this.attField = attField;
	}

	public void setAttPanel(String attPanel) {
		this.attPanel = attPanel;
	}

}
