// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.CloneUtils (written from this project's callers).
package kd.bos.dataentity.entity;

import java.util.Map;

/** Deep copy of an object with its entry rows; references are shared. */
public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored: every value is copied, not only the properties stored in the
     * database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    rowsCopy.add((DynamicObject) clone(row));
                }
                v = rowsCopy;
            }
            copy.values.put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.values.remove("id");
        }
        return copy;
    }
}
