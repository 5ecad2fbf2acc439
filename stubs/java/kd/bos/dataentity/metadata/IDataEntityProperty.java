// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.IDataEntityProperty (written from this project's callers).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** Value class: a simple type, DynamicObject for a reference, DynamicObjectCollection for entries. */
    Class<?> getPropertyType();
}
