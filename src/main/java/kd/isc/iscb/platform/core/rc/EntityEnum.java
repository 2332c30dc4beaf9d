/*
 * Maps each risk-check entity, identified by the constant's own name, to its database table name.
 * The handlers in this document pass constant.toString() into view parameters, and since toString
 * is not overridden that is the plain name, such as "isc_apic_by_dc_trigger".
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 实体枚举
 */
public enum EntityEnum {

    isc_apic_by_dc_schema("t_iscb_apic_by_dc_schema"),
    isc_apic_by_dc_trigger("t_iscb_apic_by_dc_trigger"),
    isc_apic_log("t_iscb_apic_log"),
    isc_apic_by_meta_schema("t_iscb_apic_by_meta_data"),
    isc_apic_script("t_iscb_apic_script"),
    isc_apic_by_sf("t_iscb_apic_by_sf"),
    isc_apic_by_vc("t_iscb_apic_by_vc"),
    isc_database_link("t_isc_database_link"),
    isc_data_source("t_isc_datasource"),
    isc_link_notification("t_isc_link_notification"),
    isc_connection_type("t_iscb_connection_type"),
    isc_data_comp("t_isc_data_comp"),
    isc_data_copy_exec_log("t_isc_data_copy_exec_log"),
    isc_data_copy_execution("t_isc_data_copy_execution"),
    isc_data_copy("t_iscb_data_copy"),
    isc_data_copy_trigger("t_isc_data_copy_trigger"),
    isc_value_conver_rule("t_isc_value_conver_rule"),
    isc_mq_server("t_iscb_mq_server"),
    isc_dataset_schema("t_iscb_dataset_schema"),
    isc_custom_function("t_isc_custom_function"),
    isc_app_params("t_isc_app_params"),
    /**
     * The license-info entity has no table, so getTableName returns null for it and callers must
     * allow for that.
     */
    isc_license_info(null),
    isc_service_flow("t_isc_service_flow"),
    isc_message_notification("t_isc_msg_notification")
    ;
    /**
     * Set once per constant by the constructor. Entity and table names differ in more than prefix,
     * for example isc_data_source maps to t_isc_datasource.
     */
    private final String tableName;

    EntityEnum(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

}
