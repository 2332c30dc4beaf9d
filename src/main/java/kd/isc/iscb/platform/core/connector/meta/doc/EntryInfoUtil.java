/*
 * Maps an entry type key to the builder that renders that kind of entry when connector metadata is
 * exported. Seven builders are registered once in a static block and are shared by all callers.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EnumBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EventBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.FunctionBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.OperationBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.ParamsBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.PropertyBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.ResultBuilder;
import kd.isc.iscb.util.except.IscBizException;

public class EntryInfoUtil implements Const {

    /**
     * Filled only in the static initializer and read afterwards, so each type has one shared
     * builder instance.
     */
    private final static Map<String, EntryInfoBuilder> builders = new HashMap<>();

    static {
        builders.put("property", new PropertyBuilder());
        builders.put("operation", new OperationBuilder());
        builders.put("event", new EventBuilder());
        builders.put("enum", new EnumBuilder());
        builders.put("params", new ParamsBuilder());
        builders.put("results", new ResultBuilder());
        builders.put("function", new FunctionBuilder());
    }

    /**
     * Looks up the builder for type; for example, "params" gives the ParamsBuilder. Any
     * unregistered type, including null, raises IscBizException with a localized message that
     * names the type.
     */
    public static EntryInfoBuilder getInfoBuilder(String type) {
        if (builders.get(type) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持导出%s该类型的分录。", "EntryInfoUtil_2", "isc-iscb-platform-core", new Object[0]), type));
        }
        return builders.get(type);
    }

}
