// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.DynamicObject (written from this project's callers).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data row: values by property name. A reference holds the referenced DynamicObject or only its id;
 * entries are DynamicObjectCollections. "a.b" reads through references, "a_id" is the id of reference "a".
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || property(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = property(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType());
            values.put(name, rows);
            return rows;
        }
        if (p != null) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            IDataEntityProperty ref = property(name.substring(0, dot));
            if (!"id".equals(rest) && head instanceof Number && ((Number) head).longValue() != 0L && ref instanceof DynamicComplexProperty) {
                // a reference set by its id: read through the referenced row
                DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(head,
                        ((DynamicComplexProperty) ref).getComplexType());
                return row == null ? null : row.get(rest);
            }
            String textRef = kd.bos.entity.EntityMetadataCache.getTextRef(ref);
            if (!"id".equals(rest) && head instanceof String && textRef != null) {
                // a text field holding the number of another entity (e.g. a bill form): read through that row
                DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(textRef, rest,
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", head)});
                return row == null ? null : row.get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // A name that is not a property, a dotted path or an "_id" form gives null here, while the
        // platform's DynamicObject throws for a property its type lacks.
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && property(name) == null) {
            String refName = name.substring(0, name.length() - 3);
            if (property(refName) instanceof DynamicComplexProperty) {
                name = refName;
            }
        }
        // Any name is stored here, declared or not, while the platform's set throws for a property
        // missing from the type.
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return kd.bos.orm.impl.DataStore.toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        String textRef = v instanceof String ? kd.bos.entity.EntityMetadataCache.getTextRef(property(name)) : null;
        if (textRef != null && !((String) v).isEmpty()) {
            // a form named by its number (bill forms are keyed by number on the platform): that row, id = number
            DynamicObject row = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(textRef));
            row.values.put("id", v);
            row.values.put("number", v);
            return row;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && !name.contains(".")) {
            // An unknown entry name gets a new empty collection whose type is named after it,
            // where the platform would throw.
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    private IDataEntityProperty property(String name) {
        return type == null ? null : type.getProperties().get(name);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
