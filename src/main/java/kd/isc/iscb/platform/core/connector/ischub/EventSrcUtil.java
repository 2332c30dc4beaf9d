/*
 * Resolves event-source objects named as "entity/number" and gathers metadata from the retriever
 * of each ResourceType constant. getList merges the meta maps of all retrievers. getMataInfo first
 * loads the object through retrieveEventSrcObject, which delegates to getDynamicObject, and then
 * lets the retriever that matches the object's entity name describe it.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;

public class EventSrcUtil {

    public static Map<String, MetaType> getList() {
        Map<String, MetaType> metaList = new HashMap<>(128);
        // Constants are visited in declaration order and putAll overwrites, so on a duplicate key
        // the MetaType of the later type is kept.
        for (ResourceType type : ResourceType.values()) {
            metaList.putAll(type.getMetaRetriever().getMetaList());
        }
        return metaList;
    }

    public static List<Map<String, Object>> getMataInfo(String fullname) {
        DynamicObject obj = retrieveEventSrcObject(fullname);
        // The entity name must equal a ResourceType constant name exactly, or valueOf throws.
        ResourceType resourceType = ResourceType.valueOf(obj.getDataEntityType().getName());
        return resourceType.getMetaRetriever().getMetaInfo(obj);
    }

    public static DynamicObject retrieveEventSrcObject(String fullname) {
        if (!fullname.contains("/")) {
            throw new IscBizException(String.format(ResManager.loadKDString("事件源集成对象全名不合法，正确格式应该为【元数据编码/数据编码】，而当前全名为：%s。", "EventSrcUtil_4", "isc-iscb-platform-core"), fullname));
        }
        String[] split = fullname.split("/");
        String entity = split[0];
        // Only the first slash separates the two parts, so "a/b/c" gives entity "a" and number
        // "b/c".
        String number = fullname.substring(entity.length() + 1);
        return getDynamicObject(number, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject getDynamicObject(String number, MainEntityType entityType) {
        QFilter qFilter = new QFilter("number", "=", number);
        // Existence is checked first so that a missing number raises the localized not-found error
        // below instead of reaching the cached load.
        if (QueryServiceHelper.exists(entityType.getName(), new QFilter[]{qFilter})) {
            return BusinessDataServiceHelper.loadSingleFromCache(entityType.getName(), new QFilter[]{qFilter});
        }
        throw new IscBizException(String.format(ResManager.loadKDString("编码为%1$s的%2$s不存在。", "EventSrcUtil_5", "isc-iscb-platform-core"), number, entityType.getDisplayName()));
    }
}
