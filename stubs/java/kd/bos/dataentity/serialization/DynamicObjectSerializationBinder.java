// Stand-in for the Cosmic platform's kd.bos.dataentity.serialization.DynamicObjectSerializationBinder (written from this project's callers).
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Tells a DcJsonSerializer which type the serialized object has. */
public class DynamicObjectSerializationBinder {

    final DynamicObjectType type;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }
}
