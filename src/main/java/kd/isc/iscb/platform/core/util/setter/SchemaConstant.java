/*
 * String keys for the schema maps that setters fill in setSchema, such as DATA_TYPE, DATA_SCHEMA,
 * IS_NULLABLE and LABEL, plus keys for entity-level names, properties, actions, events and result
 * tags.
 */
package kd.isc.iscb.platform.core.util.setter;

public class SchemaConstant {

    public static final String FULL_NAME = "full_name";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    /**
     * TITLE and LABEL share the value "label", so writing through either constant sets the same
     * map entry, while META_TITLE uses the separate key "title".
     */
    public static final String TITLE = "label";
    public static final String TITLE_EN_US = "label_en_us";
    public static final String META_TITLE = "title";
    public static final String REMARK = "remark";
    public static final String TABLE_NAME = "table_name";
    public static final String PROPERTIES = "properties";
    public static final String ACTIONS = "actions";
    public static final String EVENTS = "events";
    public static final String CONSTS = "consts";
    public static final String PARAMS = "params";

    public static final String INDEX = "index";
    public static final String IS_PRIMARY_KEY = "is_primary_key";
    public static final String IS_NULLABLE = "is_nullable";
    public static final String DATA_SCHEMA = "data_schema";
    public static final String DATA_TYPE = "data_type";
    public static final String LABEL = "label";

    public static final String RESULT_JST_TAG = "result_jst_tag";
    public static final String RESULT_JST = "result_jst";

}
