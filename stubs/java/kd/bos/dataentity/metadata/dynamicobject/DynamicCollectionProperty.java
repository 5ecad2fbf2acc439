// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty (written from this project's callers).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Rows owned by the object: an entry, a sub-entry, or the rows of a multi-select base-data field. */
public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
