// Stand-in for the Cosmic platform's kd.bos.entity.EntityType (written from this project's callers).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (bill header, entry or sub-entry); entries know the entity that owns them. */
public class EntityType extends DynamicObjectType {

    private EntityType parent;

    public EntityType(String name) {
        super(name);
    }

    public EntityType getParent() {
        return parent;
    }

    @Override
    public void addProperty(IDataEntityProperty property) {
        super.addProperty(property);
        if (property instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) property).getItemType() instanceof EntityType) {
            ((EntityType) ((DynamicCollectionProperty) property).getItemType()).parent = this;
        }
    }

    /** Finds a field by name in this entity or in any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
                p = ((EntityType) ((DynamicCollectionProperty) prop).getItemType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
