// Stand-in for the Cosmic platform's ORM object store: whole objects read from and written to their tables (stub-internal).
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;

/**
 * Objects with their entries, sub-entries and multi-base-data rows. Loaded references are whole objects
 * (loaded the same way, each object once per call); a reference whose row is missing is null.
 * Saving inserts or updates the header and writes the child rows anew (seq = position from 1); new rows get
 * ids from kd.bos.id.ID.
 */
public class DataStore {

    /** Objects by id, in the order of ids; missing ids are skipped. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> ids) {
        return load(type, ids, new HashMap<>()).toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> load(DynamicObjectType type, Collection<?> ids, Map<String, DynamicObject> cache) {
        Database.ensureTables(type.getName());
        Set<Long> missing = new LinkedHashSet<>();
        for (Object id : ids) {
            long pk = toLong(id);
            if (pk != 0 && !cache.containsKey(type.getName() + "#" + pk)) {
                missing.add(pk);
            }
        }
        List<DynamicObject> read = new ArrayList<>();
        if (!missing.isEmpty()) {
            List<Object[]> refs = new ArrayList<>();
            for (List<DynamicObject> group : read(type, "fid", missing, refs).values()) {
                for (DynamicObject obj : group) {
                    cache.put(type.getName() + "#" + obj.getPkValue(), obj);
                    read.add(obj);
                }
            }
            resolve(refs, cache);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = cache.get(type.getName() + "#" + toLong(id));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Rows of one level whose parentColumn is in keys, grouped by it, with their child rows; refs collects [object, property, id]. */
    private static Map<Object, List<DynamicObject>> read(DynamicObjectType type, String parentColumn, Collection<?> keys, List<Object[]> refs) {
        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
        List<Object> params = new ArrayList<>();
        String key = Database.keyColumn(type);
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + parentColumn + " IN " + Database.inList(keys, params)
                + (type.getProperties().get("seq") != null ? " ORDER BY fseq, " + key : " ORDER BY " + key);
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        for (Map<String, Object> row : Database.query(sql, params)) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    continue;
                }
                Object v = row.get(((DynamicProperty) p).getAlias().toLowerCase());
                if (p instanceof BasedataProp) {
                    obj.set(p.getName(), null);
                    refs.add(new Object[]{obj, p, v});
                } else {
                    obj.set(p.getName(), convert(v, p.getPropertyType()));
                }
            }
            groups.computeIfAbsent(row.get(parentColumn), k -> new ArrayList<>()).add(obj);
            byKey.put(row.get(key), obj);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                Map<Object, List<DynamicObject>> children = byKey.isEmpty() ? new HashMap<>() : read(item, key, byKey.keySet(), refs);
                for (Map.Entry<Object, DynamicObject> e : byKey.entrySet()) {
                    DynamicObjectCollection rows = new DynamicObjectCollection(item);
                    rows.addAll(children.getOrDefault(e.getKey(), new ArrayList<>()));
                    e.getValue().set(p.getName(), rows);
                }
            }
        }
        return groups;
    }

    private static void resolve(List<Object[]> refs, Map<String, DynamicObject> cache) {
        Map<String, Set<Object>> idsByEntity = new LinkedHashMap<>();
        for (Object[] ref : refs) {
            if (toLong(ref[2]) != 0) {
                idsByEntity.computeIfAbsent(((BasedataProp) ref[1]).getBaseEntityId(), k -> new LinkedHashSet<>()).add(ref[2]);
            }
        }
        for (Map.Entry<String, Set<Object>> e : idsByEntity.entrySet()) {
            load(EntityMetadataCache.getDataEntityType(e.getKey()), e.getValue(), cache);
        }
        for (Object[] ref : refs) {
            String entity = ((BasedataProp) ref[1]).getBaseEntityId();
            ((DynamicObject) ref[0]).set(((BasedataProp) ref[1]).getName(), cache.get(entity + "#" + toLong(ref[2])));
        }
    }

    /** Replaces ids held in reference fields (also in entries) by the loaded objects. */
    public static void loadReferences(Object[] objects) {
        List<Object[]> refs = new ArrayList<>();
        for (Object o : objects) {
            collectRefs((DynamicObject) o, refs);
        }
        resolve(refs, new HashMap<>());
    }

    private static void collectRefs(DynamicObject obj, List<Object[]> refs) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof BasedataProp) {
                Object v = obj.get(p.getName());
                if (!(v instanceof DynamicObject)) {
                    refs.add(new Object[]{obj, p, v});
                }
            } else if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    collectRefs(row, refs);
                }
            }
        }
    }

    /** Inserts or updates the objects (by id) with all their child rows; returns the objects, ids set. Atomic for other threads' statements. */
    public static DynamicObject[] save(Object[] objects) {
        synchronized (Database.current()) {
            return saveAll(objects);
        }
    }

    private static DynamicObject[] saveAll(Object[] objects) {
        DynamicObject[] saved = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = (DynamicObject) objects[i];
            DynamicObjectType type = obj.getDynamicObjectType();
            Database.ensureTables(type.getName());
            long id = toLong(obj.getPkValue());
            boolean exists = id != 0 && !Database.query("SELECT fid FROM " + type.getAlias() + " WHERE fid = ?", List.of(id)).isEmpty();
            if (exists) {
                deleteChildren(type, List.of(id));
                List<Object> params = new ArrayList<>();
                StringBuilder set = new StringBuilder();
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                        set.append(set.length() == 0 ? "" : ", ").append(((DynamicProperty) p).getAlias()).append(" = ?");
                        params.add(value(obj, p));
                    }
                }
                params.add(id);
                Database.execute("UPDATE " + type.getAlias() + " SET " + set + " WHERE fid = ?", params);
                insertChildren(obj);
            } else {
                insert(obj, null, null, 0);
            }
            saved[i] = obj;
        }
        return saved;
    }

    private static void insert(DynamicObject obj, String parentColumn, Object parentKey, int seq) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String key = Database.keyColumn(type);
        String keyProp = type.getProperties().get("id") != null ? "id" : "pkid";
        if (toLong(obj.get(keyProp)) == 0) {
            obj.set(keyProp, ID.genLongId());
        }
        if (type.getProperties().get("seq") != null) {
            obj.set("seq", seq);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        if (parentColumn != null && !parentColumn.equals(key)) {
            cols.append(parentColumn);
            params.add(parentKey);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                cols.append(cols.length() == 0 ? "" : ", ").append(((DynamicProperty) p).getAlias());
                params.add(value(obj, p));
            }
        }
        Database.execute("INSERT INTO " + type.getAlias() + " (" + cols + ") VALUES " + Database.inList(params, new ArrayList<>()), params);
        insertChildren(obj);
    }

    private static void insertChildren(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    insert(row, Database.keyColumn(type), obj.getPkValue(), ++seq);
                }
            }
        }
    }

    /** Deletes the objects of the entity with these ids and their child rows; returns the number of headers deleted. */
    public static int delete(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        Database.ensureTables(type.getName());
        deleteChildren(type, ids);
        List<Object> params = new ArrayList<>();
        return Database.execute("DELETE FROM " + type.getAlias() + " WHERE fid IN " + Database.inList(ids, params), params);
    }

    private static void deleteChildren(DynamicObjectType type, Collection<?> keys) {
        String key = Database.keyColumn(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String itemKey = Database.keyColumn(item);
                List<Object> params = new ArrayList<>();
                String in = Database.inList(keys, params);
                List<Object> childKeys = new ArrayList<>();
                for (Map<String, Object> row : Database.query("SELECT " + itemKey + " FROM " + item.getAlias() + " WHERE " + key + " IN " + in, params)) {
                    childKeys.add(row.get(itemKey));
                }
                if (!childKeys.isEmpty()) {
                    deleteChildren(item, childKeys);
                }
                Database.execute("DELETE FROM " + item.getAlias() + " WHERE " + key + " IN " + in, params);
            }
        }
    }

    /** An object of the type from JSON-like values: references as ids or {"id": ...}, entries as lists of maps. */
    public static DynamicObject fromMap(Map<?, ?> map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!map.containsKey(p.getName())) {
                continue;
            }
            Object v = map.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = new DynamicObjectCollection(item);
                for (Object row : v instanceof List ? (List<?>) v : List.of()) {
                    rows.add(row instanceof Map ? fromMap((Map<?, ?>) row, item) : fromMap(Map.of("fbasedataid", row), item));
                }
                obj.set(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                obj.set(p.getName(), toLong(v instanceof Map ? ((Map<?, ?>) v).get("id") : v));
            } else {
                obj.set(p.getName(), convert(v, p.getPropertyType()));
            }
        }
        return obj;
    }

    /** The value stored for a property: references by id (0 when empty), platform defaults for empty values. */
    private static Object value(DynamicObject obj, IDataEntityProperty p) {
        Object v = obj.get(p.getName());
        if (p instanceof BasedataProp) {
            return toLong(v);
        }
        if (v == null) {
            return p.getPropertyType() == Date.class ? null : ((DynamicProperty) p).getDefaultValue() == null ? "" : ((DynamicProperty) p).getDefaultValue();
        }
        return convert(Database.toDb(v), p.getPropertyType());
    }

    /** A value (as read from JSON or the database) as the property's class. */
    public static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v) || type == Object.class) {
            return v;
        }
        if (type == String.class) {
            return v.toString();
        } else if (type == Long.class) {
            return toLong(v);
        } else if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : v.toString().isBlank() ? 0 : Integer.parseInt(v.toString().trim());
        } else if (type == BigDecimal.class) {
            return v instanceof Number ? new BigDecimal(v.toString()) : v.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
        } else if (type == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        } else if (type == Date.class) {
            return com.alibaba.fastjson.util.TypeUtils.castToDate(v);
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
