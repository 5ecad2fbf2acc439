// Stand-in for the Cosmic platform's kd.bos.servicehelper.operation.DeleteServiceHelper (written from this project's callers).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Deletes objects with their entries; returns the number of objects deleted. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(EntityMetadataCache.getDataEntityType(entityName), QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.delete(type, Arrays.asList(pks));
    }
}
