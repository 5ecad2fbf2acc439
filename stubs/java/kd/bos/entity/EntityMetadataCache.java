// Stand-in for the Cosmic platform's kd.bos.entity.EntityMetadataCache (written from this project's callers).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Entity metadata read from the classpath file entity/NAME.json:
 * {"table": "t_x", "fields": {"billno": "text", "org": "bos_org", "res": "multi bd_resource", ...},
 *  "entries": {"entryentity": {"table": "t_x_entry", "fields": {...}, "entries": {...}}}}.
 * Field types: text, long, int, decimal, date, boolean, a base-data entity name, or "multi ENTITY";
 * a field may also be {"type": ..., "column": ..., "table": ..., "ref": ...}; "ref" on a text field names the entity
 * whose number the text holds (bill types: "srcbilltype.name" joins on fnumber). Columns default to "f" + name
 * ("f" + name + "id" for base data); multi-base-data rows default to table OWNER_TABLE_name.
 * Every level has "id" (fid, fentryid, fdetailid by depth); entries also have "seq" (fseq).
 */
public class EntityMetadataCache {

    public static final String FOLDER = "entity";
    private static final String[] KEY_COLUMNS = {"fid", "fentryid", "fdetailid"};
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<IDataEntityProperty, String> TEXT_REFS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = CACHE.get(entityName);
        if (type == null) {
            JSONObject json = read(entityName);
            if (json == null) {
                throw new IllegalArgumentException("No metadata for entity " + entityName + " (" + FOLDER + "/" + entityName + ".json)");
            }
            type = new MainEntityType(entityName);
            type.setDBRouteKey("cal");
            build(type, json, json.getString("table") == null ? "t_" + entityName : json.getString("table"), 0);
            CACHE.put(entityName, type);
        }
        return type;
    }

    /** The entity whose number a text field holds ("ref" in the metadata), or null. */
    public static String getTextRef(IDataEntityProperty p) {
        return p == null ? null : TEXT_REFS.get(p);
    }

    /** Whether metadata for this entity exists. */
    public static boolean exists(String entityName) {
        return CACHE.containsKey(entityName) || read(entityName) != null;
    }

    private static JSONObject read(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FOLDER + "/" + entityName + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void build(EntityType type, JSONObject json, String table, int depth) {
        type.setAlias(table);
        addProperty(type, new DynamicSimpleProperty("id", Long.class), KEY_COLUMNS[depth]);
        if (depth > 0) {
            addProperty(type, new DynamicSimpleProperty("seq", Integer.class), "fseq");
        }
        JSONObject fields = json.getJSONObject("fields");
        for (String name : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
            Object spec = fields.get(name);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof JSONObject ? f.getString("type") : (String) spec;
            Class<?> simple = simpleClass(kind);
            if (simple != null) {
                DynamicSimpleProperty p = new DynamicSimpleProperty(name, simple);
                addProperty(type, p, f.getString("column") == null ? "f" + name : f.getString("column"));
                if (f.getString("ref") != null) {
                    TEXT_REFS.put(p, f.getString("ref"));
                }
            } else if (kind.startsWith("multi ")) {
                String base = kind.substring(6).trim();
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.setAlias(f.getString("table") == null ? table + "_" + name : f.getString("table"));
                addProperty(rowType, new DynamicSimpleProperty("pkid", Long.class), "fpkid");
                addProperty(rowType, new BasedataProp("fbasedataid", base), "fbasedataid");
                type.addProperty(new MulBasedataProp(name, rowType, base));
            } else {
                addProperty(type, new BasedataProp(name, kind), f.getString("column") == null ? "f" + name + "id" : f.getString("column"));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        for (String name : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
            JSONObject e = entries.getJSONObject(name);
            EntityType entryType = new EntityType(name);
            build(entryType, e, e.getString("table") == null ? table + "_" + name : e.getString("table"), depth + 1);
            type.addProperty(new DynamicCollectionProperty(name, entryType));
        }
    }

    private static void addProperty(DynamicObjectType type, DynamicProperty p, String column) {
        p.setAlias(column);
        type.addProperty(p);
    }

    static Class<?> simpleClass(String kind) {
        switch (kind) {
            case "text":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            default:
                return null;
        }
    }
}
