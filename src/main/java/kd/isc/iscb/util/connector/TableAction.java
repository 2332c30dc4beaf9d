/*
 * Lists the actions TableUtil.doAction takes: insert, update, save or delete.
 */
package kd.isc.iscb.util.connector;

/**
 * The actions of a data copy that writes straight into a table.
 */
public enum TableAction {
	_INSERT, _UPDATE, _SAVE, _DELETE
}
