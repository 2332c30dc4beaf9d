/*
 * Script function GetMetaSchemaDesc that turns a meta schema ID into a JSON description of that
 * schema's fields. call converts the first argument to a long and hands it to buildMetaSmartDesc,
 * which loads the property map through PropertyUtil. buildOneProp then recurses over child
 * properties, so a field with children becomes a nested object and a leaf maps to its detailed
 * description.
 */
package kd.isc.iscb.platform.core.fn.ext;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 根据metaschemaId(目标元素据对结构)查询所有目标元数据对结构的字段信息
 *
 */
public class GetMetaSchemaDesc implements NativeFunction {


    @Override
    public String name() {
        return "GetMetaSchemaDesc";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        long metaSchemaId = D.l(args[0]);
        return buildMetaSmartDesc(metaSchemaId);
    }

    public static String buildMetaSmartDesc(long metaSchemaId) {
        // Zero or negative IDs return an empty string rather than JSON.
        if(metaSchemaId <= 0L) {
            return "";
        }
        Map<String, PropertyModel> tarPropMap = PropertyUtil.initPropertyMap(metaSchemaId, "", "");
        Collection<PropertyModel> tarModels = tarPropMap.values();
        // LinkedHashMap keeps the property map's iteration order in the JSON output.
        Map<String, Object> schemaMap = new LinkedHashMap<>(tarModels.size());
        for (PropertyModel tarProp : tarModels) {
            buildOneProp(schemaMap, tarProp);
        }
        return JSON.toJSONString(schemaMap);
    }

    /**
     * For example, a property "entry" with children "qty" and "price" becomes
     * {"entry":{"qty":descA,"price":descB}}; a repeated name at one level overwrites the earlier
     * entry.
     */
    private static void buildOneProp(Map<String, Object> map, PropertyModel tarProp) {
        Map<String, PropertyModel> childProps = tarProp.getChildProps();
        if(!childProps.isEmpty()){
            Map<String, Object> keyMap = new LinkedHashMap<>();
            for (PropertyModel value : childProps.values()) {
                buildOneProp(keyMap, value);
            }
            map.put(tarProp.getName(), keyMap);
        }else{
            map.put(tarProp.getName(), tarProp.getDetailedDesc());
        }
    }

}
