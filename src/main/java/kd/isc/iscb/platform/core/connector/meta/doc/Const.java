/*
 * Holds the entry keys under which an integration object stores its properties, enum items,
 * operations, events, parameters, results and functions; each builder subclass reads exactly one
 * of them.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

/**
 * 集成对象文档中各类分录在集成对象上的分录标识。
 */
public interface Const {

	String PROPERTY_ENTRY = "prop_entryentity";
	String ENUM_ENTRY = "consts_entryentity";
	String OPERATION_ENTRY = "operation_entryentity";
	String EVENT_ENTRY = "event_entryentity";
	String PARAMS_ENTRY = "params_entryentity";
	String RESULTS_ENTRY = "results_entryentity";
	String FUNCTION_ENTRY = "function_entryentity";
}
