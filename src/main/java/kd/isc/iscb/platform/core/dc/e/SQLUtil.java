/*
 * Builds the field lists a data copy needs from a data-copy schema object. prepareRequires and
 * prepareTargetFields turn the source, filter and target columns of its mapping entries into
 * nested maps, where a plain name maps to 1 and a dotted path such as entry.qty becomes
 * {entry={qty=1}}. toPlainRequires checks such a map against an entity's metadata and flattens it
 * back into a comma-separated list of dotted paths. getSelectedFields and checkRelations collect
 * the column bindings read for one relation alias and raise an error when there are none.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SQLUtil {

    private static final String FIXED_VALUE = "fixed_value";

    private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";

    private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";

    private static final String FILTER_COLUMN = "filter_column";

    private static final String FILTER_ENTRIES = "filter_entries";

    private static final String MAPPING_SRC_COLUMN = "mapping_src_column";

    private static final String MAPPING_ENTRIES = "mapping_entries";

    /**
     * Collects every source column used by a mapping or a filter entry into one sorted map, so a
     * field that is both mapped and filtered is requested once. handleEntityRequires must run
     * after both appendRequires calls, because it removes relation alias keys that they may have
     * added.
     */
    public static Map<String, Object> prepareRequires(DynamicObject dataCopySchema) {
        Map<String, Object> requires = new TreeMap<String, Object>();
        appendRequires(requires, dataCopySchema.getDynamicObjectCollection(MAPPING_ENTRIES), MAPPING_SRC_COLUMN);
        appendRequires(requires, dataCopySchema.getDynamicObjectCollection(FILTER_ENTRIES), FILTER_COLUMN);

        long sourceObjectId = dataCopySchema.getLong("source_schema_id");
        DynamicObject srcObject = MetaDataSchema.get(sourceObjectId);
        if (srcObject.getString("type").equals("ENTITY")) {
            handleEntityRequires(dataCopySchema, requires);
        }
        // The $ prefix keeps this flag apart from field names, and its value is Boolean TRUE
        // rather than the 1 used for fields.
        if (dataCopySchema.getBoolean("supports_file_copy")) {
            requires.put("$supports_file_copy", Boolean.TRUE);
        }

        return requires;
    }

    /**
     * A plain name uses putIfAbsent so it never replaces a nested map built earlier by a dotted
     * path: "entry.qty" then "entry" leaves {entry={qty=1}}. In the reverse order,
     * addEntryProperty replaces the 1 with a map.
     */
    public static void setRequires(Map<String, Object> requires, String src) {
        if (src == null) {
            return;
        }
        if (src.indexOf('.') < 0) {
            requires.putIfAbsent(src, 1);
        } else {
            String[] path = src.split("\\.");
            addEntryProperty(requires, path);
        }
    }

    /**
     * Rows whose column value D.s turns into null add nothing, because setRequires ignores null.
     */
    public static void appendRequires(Map<String, Object> requires, DynamicObjectCollection filterEntries, String filterColumn) {
        for (DynamicObject obj : filterEntries) {
            String filter_column = D.s(obj.get(filterColumn));
            setRequires(requires, filter_column);
        }
    }


    /**
     * Skips rows with no target or with neither a source column nor a fixed value. Unlike
     * setRequires, a plain name here uses put, so it replaces any nested map already built for
     * that name.
     */
    public static Map<String, Object> prepareTargetFields(DynamicObject dataCopySchema) {
        Map<String, Object> target = new TreeMap<String, Object>();
        for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
            String tar = D.s(obj.get(MAPPING_TAR_COLUMN));
            String src = D.s(obj.get(MAPPING_SRC_COLUMN));
            String fixedValue = D.s(obj.get(FIXED_VALUE));
            if (tar == null || (src == null && fixedValue == null)) {
                continue;
            }
            if (tar.indexOf('.') < 0) {
                target.put(tar, 1);
            } else {
                String[] path = tar.split("\\.");
                addEntryProperty(target, path);
            }
        }
        return target;
    }

    /**
     * Only relation rows whose master table is the source object itself are used, and a zero id
     * never matches. For each such row, the master reference field is required and the alias key
     * is removed. An empty alias aborts with a 1-based row number, so the third row is reported as
     * 3.
     */
    private static void handleEntityRequires(DynamicObject dataCopySchema, Map<String, Object> requires) {
        DynamicObjectCollection mappings = dataCopySchema.getDynamicObjectCollection("relation_mapping");
        for (int i = 0; i < mappings.size(); i++) {
            DynamicObject mapping = (DynamicObject) mappings.get(i);
            long masterTable = mapping.getLong("master_table_id");
            if (masterTable == 0 || masterTable != dataCopySchema.getLong("source_schema_id")) {
                continue;
            }
            if (StringUtil.isEmpty(mapping.getString("relation_alias"))) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("关系映射分录中的第%s行未设置关系别名，请检查方案配置。", "SQLUtil_12", "isc-iscb-platform-core", new Object[0]), i + 1));
            }
            requires.put(mapping.getString("master_ref_field"), 1);
            requires.remove(mapping.getString("relation_alias"));
        }
    }

    /**
     * Walks all but the last segment, creating a HashMap wherever the current value is missing or
     * not a map (a 1 is replaced), then puts 1 for the last segment. For [a, b, c] on an empty map
     * the result is {a={b={c=1}}}, and the innermost map {c=1} is returned.
     */
    public static Map<String, Object> addEntryProperty(Map<String, Object> requires, String[] path) {
        Map<String, Object> entry = requires;
        for (int i = 0, j = path.length - 1; i < j; i++) {
            String name = path[i];
            Object tmp = entry.get(name);
            if (!(tmp instanceof Map)) {
                tmp = new HashMap<String, Object>();
                entry.put(name, tmp);
            }
            entry = (Map<String, Object>) tmp;
        }
        entry.put(path[path.length - 1], 1);
        return entry;
    }

    /**
     * Returns the table's primary key binding, if it has one, plus the binding of each mapping
     * source written as alias.field. With alias t1, t1.name looks up name, while t1.entry.qty is
     * ignored because the rest still contains a dot. An unknown field throws.
     */
    public static Set<String> getSelectedFields(Schema table, String alias, DataCopyProvider param) {
        Set<String> fieldSet = new HashSet<String>();
        String pk = table.getPrimaryKeyName();
        if (pk != null) {
            fieldSet.add(table.getField(pk).getBinding());
        }
        DynamicObjectCollection mappings = param.getSchema().getDynamicObjectCollection(MAPPING_ENTRIES);
        for (DynamicObject mapping : mappings) {
            String src = D.s(mapping.get(MAPPING_SRC_COLUMN));
            if (src != null && src.startsWith(alias + ".")) {
                String field = src.substring(src.indexOf('.') + 1);
                if (!field.contains(".")) {
                    Column c = table.findField(field);
                    if (c != null) {
                        fieldSet.add(c.getBinding());
                    } else {
                        throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）不存在。", "GeneralSchema_2", "isc-iscb-util", new Object[0]), src));
                    }
                }
            }
        }
        return fieldSet;
    }


    /**
     * Returns when the set has any field; otherwise it always throws. The table name and number in
     * the message come from the last relation row matching both alias and type, and stay empty if
     * no row matches.
     */
    public static void checkRelations(DataCopyProvider param, Set<String> fieldSet, String aliasName, String relationType, String tips) {
        if (fieldSet.size() > 0) {
            return;
        }

        String number = "";
        String name = "";
        DynamicObjectCollection relations = param.getSchema().getDynamicObjectCollection("relation_mapping");
        for (DynamicObject relation : relations) {
            String alias = D.s(relation.get("relation_alias"));
            String relation_type = relation.getString("relation_type");
            if (alias != null && alias.equals(aliasName) && relationType.equals(relation_type)) {
                DynamicObject data_table = relation.getDynamicObject("data_table");
                if (data_table != null) {
                    number = data_table.getString("number");
                    name = data_table.getString("name");
                }
            }
        }
        DynamicObject cfg = param.getSourceConnection().getConfig();
        String remark = ConnectionWrapper.generateDbLinkRemark(cfg);

        String errorMsg = ConnectionWrapper.compositeNewMessage(
                String.format(ResManager.loadKDString("%1$s表 %2$s（%3$s）取数失败，请排查是否存在以下问题: 集成方案“源对象字段”中未配置%4$s表取值字段，且%5$s表主键为空。", "SQLUtil_13", "isc-iscb-platform-core", new Object[0]), tips, name, number,tips,tips)
                + "\n"
                + String.format(ResManager.loadKDString("注：如果不需要这个%1$s表，请从“高级设置->关系映射”分录中删除：%2$s。", "SQLUtil_14", "isc-iscb-platform-core", new Object[0]), tips, name)
                , remark);
        throw new IscBizException(errorMsg);
    }

    /**
     * Keeps only the fields the entity's metadata can read, then flattens them. For example,
     * {billno=1, entryentity={qty=1}} can give billno,entryentity.id,entryentity.qty, in no fixed
     * order because a HashSet collects the paths.
     */
    public static String toPlainRequires(String entity, String parent, Map<String, Object> requires) {
        Map<String, Object> dbRequires = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        filterRequires(entityType, dbRequires, requires);
        Set<?> set = innerPlainRequires(entityType, parent, dbRequires);
        return StringUtil.join(set, ",");
    }

    /**
     * Names with no property on the type are dropped. So are properties without an alias, unless
     * they are entries whose row type has one. A failure in the property's setter is rethrown as a
     * business error that names the field.
     */
    public static void filterRequires(IDataEntityType type, Map<String, Object> dbRequires, Map<String, Object> requires) {
        DataEntityPropertyCollection properties = type.getProperties();
        for (String name : requires.keySet()) {
            IDataEntityProperty property = (IDataEntityProperty) properties.get(name);
            if (property == null) {
                continue;
            }
            if(!isEntryProp(property) && D.s(property.getAlias()) == null) {
                continue;
            }

            try {
                Setter setter = PropSetterFactory.createSetter(property);
                setter.setRequiresMap(name, dbRequires, requires);
            } catch (Exception e) {
                String text = String.format(ResManager.loadKDString("字段“%1$s”的取数设置不符合要求，原因：%2$s", "SQLUtil_15", "isc-iscb-platform-core", new Object[0]), name, StringUtil.getCascadeMessage(e));
                throw new IscBizException(text, e);
            }
        }
    }

    private static boolean isEntryProp(IDataEntityProperty property) {
        return (property instanceof EntryProp)
                && D.s(((EntryProp)property).getDynamicCollectionItemPropertyType().getAlias()) != null;
    }

    /**
     * Prefixes each name with parent and a dot when parent is given. A nested map is followed into
     * the entry row type, the referenced base data or bill type, or else the same type. id is
     * first added to that nested map, which changes the caller's map. Flex fields add nothing, and
     * a multi-language text field is added as one path.
     */
    private static Set<String> innerPlainRequires(DynamicObjectType entityType, String parent, Map<String, Object> requires) {
        Set<String> set = new HashSet<String>();
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            String field = entry.getKey();
            String fullField = parent == null ? field : parent + "." + field;
            Object value = entry.getValue();

            DynamicProperty property = entityType.getProperty(field);
            if (property == null) {
                continue;
            }

            if(property instanceof MulBasedataProp) {
                setMulBaseDataRequires((MulBasedataProp) property, set, fullField, value);
            } else if (property instanceof FlexProp) {
                //弹性域字段跳过
            } else if (value instanceof Map && !(property instanceof MuliLangTextProp)) {
                Map<String, Object> childRequires = (Map<String, Object>) value;
                childRequires.put("id", 1);
                DynamicObjectType type;
                if (property instanceof EntryProp) {
                    type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                } else if (property instanceof BasedataProp) {
                    String name = ((BasedataProp) property).getDynamicComplexPropertyType().getName();
                    type = MetadataServiceHelper.getDataEntityType(name);
                } else if(property instanceof RefBillProp){
                    String name = ((RefBillProp) property).getBillEntityId();
                    type = MetadataServiceHelper.getDataEntityType(name);
                }else {
                    type = entityType;
                }
                set.addAll(innerPlainRequires(type, fullField, childRequires));
            } else {
                set.add(fullField);
            }
        }
        return set;
    }

    /**
     * Nested fields are resolved on the base data entity under fullField.fbasedataid, and two key
     * paths are always added. Attachments add fpkid and fbasedataid, while other fields add pkid
     * and fbasedataid.id. So tags with {name=1} gives tags.fbasedataid.name when name exists
     * there, plus tags.pkid and tags.fbasedataid.id.
     */
    private static void  setMulBaseDataRequires(MulBasedataProp property, Set<String> set, String fullField, Object value){
        if(value instanceof Map){
            String baseEntityId = property.getBaseEntityId();

            DynamicObjectType type =  MetadataServiceHelper.getDataEntityType(baseEntityId);
            Map<String, Object> childRequires = (Map<String, Object>) value;
            set.addAll(innerPlainRequires(type, fullField + "." + "fbasedataid", childRequires));
        }

        if (property instanceof AttachmentProp) {
            set.add(fullField + ".fpkid");
            set.add(fullField + "." + "fbasedataid");
        } else {
            set.add(fullField + ".pkid");
            set.add(fullField + ".fbasedataid.id");
        }
    }
}
