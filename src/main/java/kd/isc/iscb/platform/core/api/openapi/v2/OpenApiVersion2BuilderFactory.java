/*
 * Picks the concrete version-2 builder from the entity type name of an ISC API record, with nine
 * supported names and a new builder instance on every call. Any other type is rejected with an
 * exception.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;

public class OpenApiVersion2BuilderFactory {
    public static OpenApiVersion2Builder getBuilder(DynamicObject iscApi) {
        IDataEntityType type = iscApi.getDataEntityType();
        String name = type.getName();
        switch (name) {
            case "isc_apic_script":
                return new OpenApiFromIscScriptApi();
            case "isc_apic_by_meta_schema":
                return new OpenApiFormIscMetaApi();
            case "isc_apic_by_dc_schema":
                return new OpenApiFormIscDCSchemaApi();
            case "isc_apic_by_dc_trigger":
                return new OpenApiFormIscDCTriggerApi();
            case "isc_apic_by_vc":
                return new OpenApiFormIscVCApi();
            case "isc_apic_by_sf":
                return new OpenApiFormIscFlowApi();
            case "isc_apic_for_external_api":
                return new OpenApiFormIscExternalApi();
            case "isc_apic_mservice":
                return new OpenApiFormIscMServiceApi();
            case "isc_apic_webapi":
                return new OpenApiFromIscWebApi();
            default:
                // The message is localized and includes the type's alias and name, so the
                // unsupported kind of API is visible to the caller.
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持【%1$s(%2$s)】发布为开放平台2.0版本API。", "OpenApiVersion2BuilderFactory_2", "isc-iscb-platform-core", new Object[0]), type.getAlias(), type.getName()));
        }
    }

}
