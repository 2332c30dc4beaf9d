/*
 * Names the kinds of metadata a connection can report; the constants carry no data of their own.
 */
package kd.isc.iscb.util.connector.server;

/**
 * Kinds of metadata a connection offers.
 */
public enum MetaType {
	TABLE, VIEW, ENTITY, QUERY, SERVICE, STRUCT, ENUM, EVT_RSC
}
