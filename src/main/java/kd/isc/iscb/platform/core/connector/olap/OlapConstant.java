/*
 * Shared key and function names used when calling the OLAP service and reading its replies.
 */
package kd.isc.iscb.platform.core.connector.olap;

public interface OlapConstant {

    String FMONEY = "FMONEY";
    String CHILDREN = "children";
    String PATH = "path";
    String GET_METADATA_NAMES = "getMetadataNames";
    String GET_CUBE_MEASURES = "getCubeMeasures";
    String MEASURES = "measures";
    String NAME = "name";

}
