// Stand-in for the Cosmic platform's kd.bos.data.BusinessDataReader (written from this project's callers).
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;

public class BusinessDataReader {

    /** Replaces the ids held in reference fields by the referenced objects. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        // The type is ignored here, while the platform loads references through it.
        DataStore.loadReferences(dataEntities);
    }
}
