/*
 * Static entry point for compiling scripts. Loading the class first runs Functions.init(). Both
 * overloads then pass the script text, with or without a context map, to Script.compile.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.Script;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class IscScript {
    static {
        Functions.init();
    }

    public static Script compile(String script, Map<String, Object> ctx) {
        return Script.compile(script, ctx);
    }

    public static Script compile(String script) {
        return Script.compile(script);
    }
}
