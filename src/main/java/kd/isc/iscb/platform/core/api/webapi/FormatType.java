/*
 * Selects how a request or response body is handled from its content type, and gives each body
 * format three operations. getFormatTypeByContentType picks a constant by substring tests.
 * genScript() returns a script statement that assigns dataStr from $body, and for JSON, XML and
 * URLENCODE it starts with a localized comment line. genScript(String) returns only the conversion
 * expression, applied to a variable named data. parse turns sample body text into a map, and each
 * of the six constants handles these operations in its own way.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用于标识资源 参数中 数据块的处理类型
 */
public enum FormatType {
    /**
     * 把数据块当做json字符串去处理,用于处理body
     */
    JSON {
        // The localized text starts with "//", so the fragment is a script comment line followed
        // by the dataStr assignment.
        @Override
        public String genScript() {
            return ResManager.loadKDString("//将请求体数据转换为JSON串","FormatType_0","isc-iscb-platform-core",new Object[0])
                    + "\nvar dataStr = String.FormatJson($body);\n";
        }

        @Override
        public Map<String, Object> parse(String str) {
            // The text is first parsed without a target type so that an array body can be
            // detected.
            Object obj = com.alibaba.fastjson.JSON.parse(str);
            //兼容body 为数组 测试解析使用第一个map
            if (obj instanceof List) {
                List<Object> tempList = (List) obj;
                // For an array whose first element is an object, that element is the sample, e.g.
                // [{"a":1},{"a":2}] yields {a=1}.
                if (tempList.size() > 0 && tempList.get(0) instanceof Map) {
                    return (Map<String, Object>) tempList.get(0);
                }
            }
            // Other input is parsed again as an object with OrderedField, so the map keeps the key
            // order of the text.
            return com.alibaba.fastjson.JSON.parseObject(str, new TypeReference<Map<String, Object>>() {
            }, Feature.OrderedField);
        }

        @Override
        public String genScript(String dataName) {
            return "String.FormatJson(data)";
        }
    },
    /**
     * 把数据块当做xml字符串去处理,用于处理body
     */
    XML {
        @Override
        public String genScript() {
            return ResManager.loadKDString("//将请求体数据转换为XML字符串","FormatType_1","isc-iscb-platform-core",new Object[0])
                    + "\nvar dataStr = String(String.json2Xml($body));\n";
        }

        @Override
        public String genScript(String dataName) {
            return "String(String.json2Xml(data))";
        }
        
        @Override
        public Map<String, Object> parse(String str) {
            return Util.xmlToMap(str);
        }
    },
    /**
     * 把数据块当做url字符串 ,格式为 param1=xxx&param2=yyy
     */
    URLENCODE {
        @Override
        public String genScript() {
            return ResManager.loadKDString("//将请求体数据转换为urlencode字符串","FormatType_2","isc-iscb-platform-core",new Object[0])
                    + "\nvar dataStr = MapToURLEncodeString($body);\n";
        }

        @Override
        public String genScript(String dataName) {
            return "MapToURLEncodeString(data)";
        }

        @Override
        public Map<String, Object> parse(String str) {
            return Util.initUrlParamMap(str);
        }
    },
    /**
     * 把数据块当做text字符串去处理,用于处理body,解析时按json处理
     */
    TEXT {
        @Override
        public String genScript() {
            // Text is passed through unconverted when sending, while parse and genScript(String)
            // treat it as JSON.
            return "var dataStr = $body;\n";
        }

        @Override
        public Map<String, Object> parse(String str) {
            return com.alibaba.fastjson.JSON.parseObject(str, new TypeReference<Map<String, Object>>() {
            }, Feature.OrderedField);
        }

        @Override
        public String genScript(String dataName) {
            return "String.FormatJson(data)";
        }
    },
    /**
     * 没有body数据,用于处理body
     */
    NONE {
        @Override
        public String genScript() {
            return "var dataStr = null;\n";
        }

        @Override
        public Map<String, Object> parse(String str) {
            // An empty map, so callers that iterate the result still work when there is no body.
            return new HashMap<>();
        }

        @Override
        public String genScript(String dataName) {
            return "null";
        }

    },
    /**
     * Chosen only for a null content type; unlike NONE, its parse returns null rather than an
     * empty map.
     */
    DEFAULT {
        @Override
        public String genScript() {
            return "var dataStr = null;\n";
        }

        @Override
        public Map<String, Object> parse(String str) {
            return null;
        }

        @Override
        public String genScript(String dataName) {
            return "null";
        }

    };

    /**
     * 获取处理请求体数据($body)的脚本片段
     */
    public abstract String genScript();
    
    public abstract Map<String, Object> parse(String str) ;

    public abstract String genScript(String dataName);

    /**
     * Tests run in order and the first match wins, and all tests except "none" are case-sensitive
     * substring checks. "application/json" gives JSON, and "text/xml" gives XML because xml is
     * tested before text. "none" must equal the whole value, ignoring case, and anything
     * unmatched, e.g. "multipart/form-data", falls back to URLENCODE.
     */
    public static FormatType getFormatTypeByContentType(String contentType){
        if(contentType==null){
            return DEFAULT;
        }
        if(contentType.contains("json")){
            return JSON;
        }
        if(contentType.contains("x-www-form-urlencoded")){
            return URLENCODE;
        }
        if(contentType.contains("xml")){
            return XML;
        }
        if(contentType.contains("text")){
            return TEXT;
        }
        if ("none".equalsIgnoreCase(contentType)) {
            return NONE;
        }
        return URLENCODE;
    }
}
