package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.DataChain;

/**
 * 属性赋值类
 *
 */
public interface Setter {

    /**
     * 设置实体对象属性值
     *
     * @param object   目标实体
     * @param property 属性名
     * @param value    赋值内容
     */
    void setObjValue(DynamicObject object, String property, Object value);

    /**
     * 设置实体对象属性值
     *
     * @param object   目标实体
     * @param property 属性名
     * @param value    赋值内容
     * @param data     当前数据行
     */
    default void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
        // By default the row data is ignored; setters whose value depends on sibling fields
        // override this.
        this.setObjValue(object, property, value);
    }

    /**
     * 设置实体对象属性值
     *
     * @param object   目标实体
     * @param property 属性名
     * @param value    赋值内容
     * @param data     当前数据行
     * @param parent   父数据链
     */
    default void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data, DataChain parent) {
        // By default the parent chain is dropped and only the current row is passed on.
        this.setObjValue(object, property, value, data);
    }

    /**
     * 设置对象属性到Map中
     *
     * @param map      目标Map
     * @param requires 要求的属性筛选器
     * @param property 属性名
     * @param obj      实体
     */
    void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj);

    /**
     * 填充Schema中属性的字段结构
     *
     * @param map              目标Map
     * @param parentEntityName 父实体名称，用于关联
     * @param property         属性名
     */
    void setSchema(Map<String, Object> map, String parentEntityName, String property);

    /**
     * Plain fields accept only non-map selectors. The value is copied as is, including null.
     */
    default void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        if (value instanceof Map) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("属性（%1$s）取数字段格式不正确，该字段是普通字段，不能接受当前的设置：%2$s",
                    "Setter_2", "isc-iscb-platform-core"), property, value));
        }
        dbRequires.put(property, value);
    }
}
