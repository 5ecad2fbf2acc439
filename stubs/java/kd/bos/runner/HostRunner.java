// Stand-in for the Cosmic platform host: loads a data file, calls one entry as the platform does, prints what it wrote.
package kd.bos.runner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.Database;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Usage: HostRunner DATA.json CLASS METHOD [ARG ...]
 * DATA.json: {"_context": {"userId": 1, "userName": "u", "orgId": 100}, "ENTITY": [{"id": 1, "field": value, "ref": 2,
 * "entry": [{...}], "mulfield": [3, 4]}, ...], ...} (the "_context" part is optional). The rows are saved
 * through the ORM; then CLASS.METHOD is called (static, or on a new instance) with the ARGs read as JSON values
 * (text that is not JSON is a string; a String parameter takes the text as it is) and converted to the parameter types
 * ({"_entity": E, "id": N} is that row loaded from the database, an array of them a list of rows); RequestContext parameters get the
 * current context. After the threads and jobs the call started have ended, prints the returned value and,
 * table by table, the rows inserted (+), deleted (-) and changed (~).
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: HostRunner DATA.json CLASS METHOD [ARG ...]");
            System.exit(2);
        }
        JSONObject data = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField);
        load(data);
        Map<String, Map<Object, Map<String, Object>>> before = snapshot();
        Object result = null;
        Throwable failure = null;
        try {
            result = call(args[1], args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            failure = e.getCause();
        }
        ThreadPools.awaitIdle();
        if (failure != null) {
            System.out.println("== call failed:");
            failure.printStackTrace(System.out);
        } else {
            System.out.println("== returned: " + show(result));
        }
        printChanges(before, snapshot());
    }

    public static void load(JSONObject data) {
        JSONObject context = data.getJSONObject("_context");
        if (context != null) {
            RequestContext rc = RequestContext.get();
            if (context.containsKey("userId")) {
                rc.setUserId(context.getString("userId"));
            }
            if (context.containsKey("userName")) {
                rc.setUserName(context.getString("userName"));
            }
            if (context.containsKey("orgId")) {
                rc.setOrgId(context.getLongValue("orgId"));
            }
        }
        for (String entity : data.keySet()) {
            if (!entity.startsWith("_")) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                JSONArray rows = data.getJSONArray(entity);
                List<DynamicObject> objs = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    objs.add(DataStore.fromMap(rows.getJSONObject(i), type));
                }
                DataStore.save(objs.toArray());
            }
        }
    }

    static Object call(String className, String methodName, String[] args) throws Exception {
        Class<?> cls = Class.forName(className);
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() - contextParams(m) == args.length) {
                    m.setAccessible(true);
                    Object[] values = new Object[m.getParameterCount()];
                    Type[] types = m.getGenericParameterTypes();
                    for (int i = 0, a = 0; i < values.length; i++) {
                        Class<?> t = m.getParameterTypes()[i];
                        if (t == RequestContext.class) {
                            values[i] = RequestContext.get();
                        } else {
                            String arg = args[a++];
                            // a String parameter takes the text as it is (a JSON text stays text)
                            Object value = t == String.class ? null : parse(arg);
                            Object rows = rows(value);
                            values[i] = t == String.class ? ("null".equals(arg) ? null : arg)
                                    : rows instanceof List && t.isArray() ? ((List<?>) rows).toArray(new DynamicObject[0])
                                    : rows != null ? rows : TypeUtils.cast(value, types[i], ParserConfig.getGlobalInstance());
                        }
                    }
                    Object target = null;
                    if (!Modifier.isStatic(m.getModifiers())) {
                        java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        target = ctor.newInstance();
                    }
                    return m.invoke(target, values);
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
    }

    private static int contextParams(Method m) {
        int n = 0;
        for (Class<?> p : m.getParameterTypes()) {
            n += p == RequestContext.class ? 1 : 0;
        }
        return n;
    }

    /** {"_entity": E, "id": N} is that row loaded from the database; an array of them is the list of rows; else null. */
    private static Object rows(Object value) {
        if (isRow(value)) {
            JSONObject ref = (JSONObject) value;
            return BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("_entity"));
        }
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && isRow(((JSONArray) value).get(0))) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add((DynamicObject) rows(item));
            }
            return list;
        }
        return null;
    }

    private static boolean isRow(Object value) {
        return value instanceof JSONObject && ((JSONObject) value).containsKey("_entity");
    }

    private static Object parse(String arg) {
        try {
            return JSON.parse(arg, Feature.OrderedField);
        } catch (RuntimeException e) {
            return arg;
        }
    }

    private static String show(Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof CharSequence) {
            return String.valueOf(value);
        }
        if (value instanceof DataSet) {
            // its rows, field by field
            List<Map<String, Object>> rows = new ArrayList<>();
            String[] names = ((DataSet) value).getRowMeta().getFieldNames();
            for (Row row : (DataSet) value) {
                Map<String, Object> fields = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    fields.put(names[i], row.get(i));
                }
                rows.add(fields);
            }
            value = rows;
        }
        try {
            return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
        } catch (RuntimeException e) {
            return value.toString();
        }
    }

    /** Every table's rows by their primary key, or by the whole row where the table has none. */
    static Map<String, Map<Object, Map<String, Object>>> snapshot() {
        Map<String, Map<Object, Map<String, Object>>> tables = new TreeMap<>();
        Map<String, String> keys = new LinkedHashMap<>();
        for (Map<String, Object> k : Database.query("SELECT k.table_name, k.column_name FROM information_schema.key_column_usage k"
                + " JOIN information_schema.table_constraints c ON k.constraint_name = c.constraint_name WHERE c.constraint_type = 'PRIMARY KEY'", null)) {
            keys.put(k.get("table_name").toString().toLowerCase(), k.get("column_name").toString().toLowerCase());
        }
        for (Map<String, Object> t : Database.query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC'", null)) {
            String table = t.get("table_name").toString().toLowerCase();
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map<String, Object> row : Database.query("SELECT * FROM " + table, null)) {
                Object key = keys.containsKey(table) ? row.get(keys.get(table)) : new ArrayList<>(row.values());
                while (rows.containsKey(key)) {
                    key = List.of(key, rows.size());
                }
                rows.put(key, row);
            }
            tables.put(table, rows);
        }
        return tables;
    }

    static void printChanges(Map<String, Map<Object, Map<String, Object>>> before, Map<String, Map<Object, Map<String, Object>>> after) {
        Map<String, String> labels = tableLabels();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> t : after.entrySet()) {
            Map<Object, Map<String, Object>> old = before.getOrDefault(t.getKey(), new LinkedHashMap<>());
            List<String> lines = new ArrayList<>();
            for (Map.Entry<Object, Map<String, Object>> row : t.getValue().entrySet()) {
                Map<String, Object> was = old.get(row.getKey());
                if (was == null) {
                    lines.add("  + " + JSON.toJSONString(row.getValue(), SerializerFeature.WriteDateUseDateFormat));
                } else if (!was.equals(row.getValue())) {
                    Map<String, Object> diff = new LinkedHashMap<>();
                    diff.put(was.keySet().iterator().next(), row.getKey());
                    for (Map.Entry<String, Object> c : row.getValue().entrySet()) {
                        if (!java.util.Objects.equals(c.getValue(), was.get(c.getKey()))) {
                            diff.put(c.getKey(), was.get(c.getKey()) + " -> " + c.getValue());
                        }
                    }
                    lines.add("  ~ " + JSON.toJSONString(diff, SerializerFeature.WriteDateUseDateFormat));
                }
            }
            for (Map.Entry<Object, Map<String, Object>> row : old.entrySet()) {
                if (!t.getValue().containsKey(row.getKey())) {
                    lines.add("  - " + JSON.toJSONString(row.getValue(), SerializerFeature.WriteDateUseDateFormat));
                }
            }
            if (!lines.isEmpty()) {
                System.out.println("== " + labels.getOrDefault(t.getKey(), t.getKey()) + " (" + t.getKey() + "): " + lines.size() + " row(s)");
                lines.forEach(System.out::println);
            }
        }
    }

    /** Table name to "entity" or "entity.entry" for every entity with metadata. */
    private static Map<String, String> tableLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        for (String entity : Database.entityNames()) {
            label(EntityMetadataCache.getDataEntityType(entity), entity, labels);
        }
        return labels;
    }

    private static void label(DynamicObjectType type, String label, Map<String, String> labels) {
        labels.putIfAbsent(type.getAlias().toLowerCase(), label);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                label(((DynamicCollectionProperty) p).getItemType(), label + "." + p.getName(), labels);
            }
        }
    }
}
