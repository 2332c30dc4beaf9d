/*
 * Describes the outcome of saving one record as TableUtil.doAction returns it: the key, the save
 * type and the entry id mappings, or FAILED with an error message.
 */
package kd.isc.iscb.util.connector;

import java.util.Map;

/**
 * The result of saving one record: its id and what was done, or the error.
 */
public class Response {

	private final String id;
	private final SaveDataType type;
	private final Map<String, String> entryMappings;
	private final String errorMessage;

	public Response(String id, SaveDataType type, Map<String, String> entryMappings) {
		this.id = id;
		this.type = type;
		this.entryMappings = entryMappings;
		this.errorMessage = null;
	}

	/**
	 * A failed save.
	 */
	public Response(String id, String errorMessage) {
		this.id = id;
		this.type = SaveDataType.FAILED;
		this.entryMappings = null;
		this.errorMessage = errorMessage;
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	/**
	 * Source entry row ids to the ids of the saved entry rows.
	 */
	public Map<String, String> getEntryMappings() {
		// Null for a failed save and for NOP; an empty map when no entry row carried a $id.
		return entryMappings;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
