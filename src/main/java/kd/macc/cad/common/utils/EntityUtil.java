/*
 * Helpers for copying dynamic objects and deleting bills by id. The copy walks the source's
 * property list and recurses into entry collections.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 实体数据工具
 */
public class EntityUtil {

    private static final String ID = "id";

    /**
     * 按属性名把源对象的值复制到目标对象(目标没有的属性跳过)，分录逐行新建并递归复制，不复制主键
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // id is skipped at every level, so neither the target header nor any copied entry row
            // receives a source id. Properties the target lacks are ignored.
            if (ID.equals(name) || !target.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                // Each source entry row becomes a new row appended to the target collection and is
                // filled by the same recursive copy.
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyPropertiesWithOutId(targetRows.addNew(), row);
                }
            } else {
                // Any value that is not an entry collection is assigned exactly as the source
                // holds it.
                target.set(name, value);
            }
        }
    }

    public static void deleteBill(Set<Long> ids, String entityName) {
        // Null or empty ids skip the delete call entirely.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(ID, "in", ids)});
    }
}
