package kd.isc.iscb.platform.core.util;

import java.util.Map;

/**
 * An immutable chain of maps for scoped lookup. Each push creates a child scope whose keys shadow
 * those of its ancestors.
 */
public final class DataChain {

    private final Map<String, Object> data;

    //父级节点
    private final DataChain parent;

    private DataChain(Map<String, Object> data, DataChain parent) {
        this.data = data;
        this.parent = parent;
    }

    public static DataChain of(Map<String, Object> data) {
        return new DataChain(data, null);
    }

    public DataChain push(Map<String, Object> child) {
        return new DataChain(child, this);
    }

    public Object lookup(String key) {
        // Searches from the innermost scope outward. containsKey is used, so a key mapped to null
        // in a child still hides the parent's value.
        for (DataChain c = this; c != null; c = c.parent) {
            if (c.data != null && c.data.containsKey(key)) {
                return c.data.get(key);
            }
        }
        return null;
    }

}
