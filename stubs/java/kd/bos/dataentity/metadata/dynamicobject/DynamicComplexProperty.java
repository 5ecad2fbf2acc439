// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty (written from this project's callers).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference to another object (its id is stored in this object's column). */
public class DynamicComplexProperty extends DynamicProperty {

    private final DynamicObjectType complexType;

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
