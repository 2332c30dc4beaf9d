/*
 * Maps the save type text from an OpenAPI result to the row's $action value.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.connector.SaveDataType;

public class OpenApiResultUtil {

    /**
     * 依据OpenAPI返回的保存类型设置数据的处理动作
     * @param type
     * @param data
     */
    public static void setOpenApiResType(String type, Map<String, Object> data) {
        if(type != null) {
            // 小写转大写
            String upperCase = type.toUpperCase(Locale.ENGLISH);
            switch (upperCase) {
                case "ADD" :
                case "INSERT":
                    data.put("$action", SaveDataType.INSERT);
                    break;
                case "UPDATE" :
                    data.put("$action", SaveDataType.UPDATE);
                    break;
                // Any other text, like a null type, yields UNKNOWN.
                default:
                    data.put("$action", SaveDataType.UNKNOWN);
            }
        } else {
            data.put("$action", SaveDataType.UNKNOWN);
        }
    }
}
