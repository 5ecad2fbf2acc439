// Stand-in for the Cosmic platform's kd.bos.entity.MainEntityType (written from this project's callers).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** The header entity of a bill or base data; its entries hang below it. */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and all its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
                collect((EntityType) ((DynamicCollectionProperty) prop).getItemType(), all);
            }
        }
    }
}
