/*
 * Copies one column from every row of a query result into a collection: a set or list of longs, or
 * a list of raw values.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectHelper {

    /**
     * Duplicates collapse and row order is lost; getIdList keeps one element per row, in row
     * order.
     */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * Pre-sized to the row count because every row adds exactly one element, duplicates included.
     */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * get returns the value without conversion, so the list may hold nulls or values of any type.
     */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }
}
