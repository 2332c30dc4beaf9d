/*
 * Turns an OpenAPI record, found by the part of a service full name from "v2/" on, into a list of
 * metadata maps: one SERVICE map, plus one STRUCT map for each "entries" body parameter.
 * getOpenApiServiceInfo loads the record and hands it to getApiBodyGroup. That method walks the
 * body rows, groups them by parent id and builds each row's property map through getOpenApiProp.
 * getAndSetMetaInfo creates every group map with an empty properties list that later rows append
 * to. The returned list follows the order in which the groups were first created.
 */
package kd.isc.iscb.platform.core.connector.self.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class OpenAPIUtil {

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getOpenApiServiceInfo(String full_name) {
        // The text from "v2/" onward, with a leading slash, is matched against the record's url
        // format; for example "x/v2/bd/save" gives "/v2/bd/save". A name without "v2/" makes
        // substring throw.
        String apiUrl = "/" + full_name.substring(full_name.indexOf("v2/"));
        QFilter qFilter = new QFilter("urlformat", "=", apiUrl);
        DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist", new QFilter[]{qFilter});
        if (api == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("未找到编码为：%s的OpenAPI服务。", "OpenAPIUtil_1", "isc-iscb-platform-core", new Object[0]), apiUrl));
        }

        LinkedHashMap<String, Map<String, Object>> apiBodyGroup = getApiBodyGroup(full_name, api);
        // Copies the group maps into a list, keeping the LinkedHashMap's insertion order.
        List<Map<String, Object>> metaSchemaList = new ArrayList<>(apiBodyGroup.size());
        for (Map.Entry<String, Map<String, Object>> entry : apiBodyGroup.entrySet()) {
            Map<String, Object> ent = entry.getValue();
            metaSchemaList.add(ent);
        }

        return metaSchemaList;
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Map<String, Object>> getApiBodyGroup(String full_name, DynamicObject api) {
        LinkedHashMap<String, Map<String, Object>> apiBodyGroup = new LinkedHashMap<>();
        String number = "OpenAPI_" + D.s(api.get("number"));
        String name = "OpenAPI_" + D.s(api.get("name"));
        // One service-level map is created once and becomes the group for every parent id not yet
        // known, so all top-level rows add their properties to it.
        Map<String, Object> metaInfo = getAndSetMetaInfo(MetaType.SERVICE.name(), full_name, number, name);
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        for (DynamicObject item : bodyentryentity) {
            String pid = D.s(item.get("pid"));
            String id = D.s(item.get("id"));
            Map<String, Object> pidMap = apiBodyGroup.get(pid);

            // Rows must come parent before child: a row whose pid does not yet name an entries row
            // is attached to the service map.
            if (pidMap == null) {
                apiBodyGroup.put(pid, metaInfo);
                pidMap = apiBodyGroup.get(pid);
            }

            String dataSchema = null;
            String paramtype = D.s(item.get("paramtype"));
            String paramname = D.s(item.get("paramname"));
            String bodyparamdes = D.s(item.get("bodyparamdes"));
            // An entries row becomes a nested struct whose full name and title extend the parent's
            // with a dot. It is registered under its own id so that later rows with this id as pid
            // fill it. For example, service full name "a/v2/x" with paramname "lines" gives
            // "a/v2/x.lines", and a nested entries row "sub" gives "a/v2/x.lines.sub".
            if ((paramtype != null) && (paramtype.equalsIgnoreCase("entries"))) {
                paramtype = "ENTRIES";
                String pidFullName = D.s(pidMap.get("full_name"));
                String sidFullName = paramname;
                if (pidFullName != null) {
                    sidFullName = pidFullName + "." + sidFullName;
                }

                // The hash of the dotted full name is both the struct's name and this row's
                // data_schema, which links the property to its struct map.
                dataSchema = Hash.mur32(new Object[]{sidFullName});

                String pidName = D.s(pidMap.get("title"));
                String sidName = bodyparamdes;
                if (pidName != null) {
                    sidName = pidName + "." + sidName;
                }
                apiBodyGroup.put(id, getAndSetMetaInfo(MetaType.STRUCT.name(), sidFullName, dataSchema, sidName));
            }
            // Every row, entries rows included, is added as a property of its parent group; only
            // entries rows carry a data_schema.
            List<Map<String, Object>> props = (List<Map<String, Object>>) pidMap.get("properties");
            Map<String, Object> prop = getOpenApiProp(paramname, bodyparamdes, paramtype, D.x(item.get("must")), dataSchema);
            props.add(prop);
        }

        return apiBodyGroup;
    }

    /**
     * Builds a group map with the given type, full name, name and title, and a fresh empty
     * properties list that rows append to.
     */
    private static Map<String, Object> getAndSetMetaInfo(String type, String full_name, String name, String title) {
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", type);
        metaInfo.put("full_name", full_name);
        metaInfo.put("name", name);
        metaInfo.put("title", title);
        metaInfo.put("properties", new ArrayList<>(1));
        return metaInfo;
    }

    private static Map<String, Object> getOpenApiProp(String name, String label, String dataType, boolean required, String dataSchema) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("name", name);
        prop.put("label", label);
        prop.put("data_type", dataType);
        // is_nullable is the negation of the row's must flag.
        prop.put("is_nullable", !required);
        if (dataSchema != null) {
            prop.put("data_schema", dataSchema);
        }

        return prop;
    }

    /**
     * Maps a type string to IscFieldType without regard to case. "string", "int" and "long" match
     * as substrings; the rest must match exactly; null or unmatched input gives UNKNOWN. The
     * checks run in order, so "Integer" hits INT, and a type containing both "int" and "long" is
     * INT.
     */
    private static IscFieldType getIscFieldTypeFromOpenApiField(String openApiFieldType) {
        IscFieldType iscType;
        if (openApiFieldType != null) {
            String type = openApiFieldType.toLowerCase();
            if (type.contains("string")) {
                iscType = IscFieldType.STRING;
            } else if ("boolean".equals(type)) {
                iscType = IscFieldType.BOOLEAN;
            } else if (type.contains("int")) {
                iscType = IscFieldType.INT;
            } else if (type.contains("long")) {
                iscType = IscFieldType.LONG;
            } else if ("double".equals(type)) {
                iscType = IscFieldType.DOUBLE;
            } else if ("decimal".equals(type)) {
                iscType = IscFieldType.DECIMAL;
            } else if (("datetime".equals(type)) || ("date".equals(type))) {
                iscType = IscFieldType.DATETIME;
            } else if (("struct".equals(type)) || ("entries".equals(type))) {
                iscType = IscFieldType.STRUCT;
            } else {
                iscType = IscFieldType.UNKNOWN;
            }
        } else {
            iscType = IscFieldType.UNKNOWN;
        }

        return iscType;
    }
}
