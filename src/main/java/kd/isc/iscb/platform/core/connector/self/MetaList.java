/*
 * Builds a map from metadata names to MetaType. It loads the ids of form-backed entities from
 * bos_entityinfo and registers each main entity's metadata name as ENTITY, then merges in the
 * accounting events from AccountEventUtil. Entities that fail to load are logged and skipped. The
 * private helpers build enum, table and entity keys in a shared format: mainName for the main
 * entity, mainName.childName for a child, and TABLE@DBROUTE for tables.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.AccountEventUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

public class MetaList {

    private static Log log = LogFactory.getLog(ConnectionManager.class);

    /**
     * Later puts with an equal name overwrite earlier ones; because accounting events are merged
     * after the loop, an event with the same name as an entity replaces the entity's entry.
     */
    public static Map<String, MetaType> get() {
        DynamicObject[] entities = loadEntities();
        Map<String, MetaType> metas = new HashMap<String, MetaType>();
        for(DynamicObject o : entities) {
            // This call sits outside the try block, so anything it throws is not swallowed by the
            // per-entity catch and ends the whole build.
            SignalManager.checkCancelSignal();
            String name = D.s(o.get("id"));
            try {
                MainEntityType entity = EntityMetadataCache.getDataEntityType(name);
                // The key is the name taken from the loaded metadata, not the id read from
                // bos_entityinfo.
                metas.put(entity.getName(), MetaType.ENTITY);
                for ( EntityType e : entity.getAllEntities().values() ) {
                    addRelatedMeta(metas, e, entity);
                }
            } catch (Exception e) {
                log.warn("kd.isc.iscb.platform.core.connector.self.GetMetaList.get(" + name + ")", e);
            }
        }
        // 同步会计事件
        try{
            // If this step fails, the failure is logged and the entities collected so far are
            // still returned.
            metas.putAll(AccountEventUtil.getAllEvent());
        }catch (Exception e) {
            log.warn("kd.isc.iscb.platform.core.connector.self.GetMetaList.get" 
                    + " .Exception occurred while synchronizing accounting events", e);
        }
        return metas;
    }

    /**
     * Only the id field is loaded, for rows whose table name and primary key field are not a
     * single space and whose model type is BillFormModel or BaseFormModel.
     */
    public static DynamicObject[] loadEntities() {
        // 剔除虚拟实体和其他非form的业务数据
        QFilter q1 = new QFilter("tablename", "!=", " ");
        QFilter q2 = new QFilter("pkfieldname", "!=", " ");
        QFilter q3 = new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" });
        DynamicObject[] entities = BusinessDataServiceHelper.load("bos_entityinfo", "id", new QFilter[] { q1, q2, q3 });
        return entities;
    }

    private static void addRelatedMeta(Map<String, MetaType> metas, EntityType entity, MainEntityType main) {
    }

    /**
     * Registers each ComboProp as ENUM. The key is main.prop on the main entity and
     * main.child.prop on a child entity; for example, a prop status on child entry of bill gives
     * bill.entry.status.
     */
    private static void addEnums(Map<String, MetaType> metas, EntityType entity, MainEntityType main) {
        for (IDataEntityProperty p : entity.getProperties()) {
            if (p instanceof ComboProp) {
                if (entity == main) {
                    String name = main.getName() + "." + p.getName();
                    metas.put(name, MetaType.ENUM);
                } else {
                    String name = main.getName() + "." + entity.getName() + "." + p.getName();
                    metas.put(name, MetaType.ENUM);
                }
            }
        }
    }

    /**
     * Registers the upper-cased alias under the key TABLE@DBROUTE. For example, alias t_a on route
     * key sys gives T_A@SYS, plus T_A_G@SYS for each property with table group g, and T_A_L@SYS
     * when a multilingual text property has no group. Repeated keys simply overwrite.
     */
    private static void addTables(Map<String, MetaType> metas, EntityType entity, MainEntityType main) {
        String alias = D.s(entity.getAlias());
        // With no alias, no table keys at all are added for this entity.
        if (alias == null){
            return;
        }
        String db = main.getDBRouteKey().toUpperCase();
        String table = alias.toUpperCase();
        String key = table + "@" + db;
        metas.put(key, MetaType.TABLE);
        for (IDataEntityProperty p : entity.getProperties()) {
            String group = D.s(p.getTableGroup());
            if (group != null) {
                String suffix = group.toUpperCase();
                metas.put(table + "_" + suffix + "@" + db, MetaType.TABLE);
            } else if (p instanceof MuliLangTextProp) {
                metas.put(table + "_L" + "@" + db, MetaType.TABLE);
            }
        }
    }

    /**
     * The main entity is keyed by its own name and a child by main.child, the same prefixes that
     * addEnums uses.
     */
    private static void addEntity(Map<String, MetaType> metas, EntityType entity, MainEntityType main) {
        String name;
        if (entity == main) {
            name = entity.getName();
        } else {
            name = main.getName() + "." + entity.getName();
        }
        metas.put(name, MetaType.ENTITY);
    }
}
