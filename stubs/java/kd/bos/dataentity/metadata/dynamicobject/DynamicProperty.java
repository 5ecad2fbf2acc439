// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty (written from this project's callers).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Base of the property kinds: simple value, reference, collection (entries / multi-select base data). */
public abstract class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private String alias;

    protected DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** Column name in the owner's table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Value a new object shows before anything is set. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
