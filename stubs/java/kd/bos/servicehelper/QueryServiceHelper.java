// Stand-in for the Cosmic platform's kd.bos.servicehelper.QueryServiceHelper (written from this project's callers).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.Database;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

/** Plain (flat) queries: one row per entry row, columns named as selected. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        OrmQuery q = OrmQuery.of(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String column : q.columns) {
            type.addProperty(new DynamicSimpleProperty(column, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Map<String, Object> r : Database.query(q.sql, q.params)) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < q.columns.size(); i++) {
                row.set(q.columns.get(i), r.get("c" + i));
            }
        }
        return rows;
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return kd.bos.algo.impl.Sources.orm(entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    /** Distinct header ids in the given order. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        OrmQuery q = OrmQuery.of(entityName, "id", filters, orderBys, -1);
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> r : Database.query(q.sql, q.params)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(r.get("c0"));
        }
        return new ArrayList<>(ids);
    }
}
