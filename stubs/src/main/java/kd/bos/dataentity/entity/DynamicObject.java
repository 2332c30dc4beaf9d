// Stand-in for the host's data object: a property bag bound to a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.impl.EntityStore;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			values.put(p.getName(), defaultValue((DynamicProperty) p));
		}
	}

	private Object defaultValue(DynamicProperty p) {
		if (p instanceof EntryProp) {
			return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
		} else if (p instanceof MulBasedataProp) {
			return new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this);
		} else if (p instanceof MuliLangTextProp) {
			return new OrmLocaleValue();
		} else if (p instanceof BooleanProp) {
			return Boolean.FALSE;
		} else if (p instanceof LongProp) {
			return 0L;
		} else if (p instanceof IntegerProp) {
			return 0;
		} else if (p instanceof DecimalProp) {
			return BigDecimal.ZERO;
		}
		return null;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		IDataEntityProperty pk = type.getPrimaryKey();
		return pk == null ? null : values.get(pk.getName());
	}

	public Object get(IDataEntityProperty p) {
		return get(p.getName());
	}

	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p != null) {
			return values.get(p.getName());
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object v = get(name.substring(0, dot));
			return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
		}
		if (name.endsWith("_id")) {
			DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
			if (ref instanceof BasedataProp) {
				Object v = values.get(ref.getName());
				if (v instanceof DynamicObject) {
					return ((DynamicObject) v).getPkValue();
				}
				// an empty reference: 0 for an entity keyed by number, "" for one keyed by text
				return ((BasedataProp) ref).getComplexType().getPrimaryKey() instanceof LongProp ? (Object) 0L : "";
			}
		}
		throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
	}

	public void set(IDataEntityProperty p, Object value) {
		set(p.getName(), value);
	}

	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		if (p == null && name.endsWith("_id")
				&& type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
			p = type.getProperty(name.substring(0, name.length() - 3));
		}
		if (p == null) {
			throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
		}
		if (p instanceof MuliLangTextProp && !(value instanceof OrmLocaleValue)) {
			OrmLocaleValue v = new OrmLocaleValue();
			if (value instanceof Map) {
				((Map<?, ?>) value).forEach((k, t) -> v.put(String.valueOf(k), t == null ? null : t.toString()));
			} else if (value != null) {
				v.setLocaleValue(value.toString());
			}
			value = v;
		} else if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			value = EntityStore.refObject(((BasedataProp) p).getComplexType(), value);
		} else if (value instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) value) {
				row.setParent(this);
			}
		} else {
			value = EntityStore.toPropValue(p, value);
		}
		values.put(p.getName(), value);
	}

	public String getString(IDataEntityProperty p) {
		return getString(p.getName());
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
		return (DynamicObjectCollection) get(p.getName());
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
