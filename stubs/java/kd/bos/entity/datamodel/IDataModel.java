// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.IDataModel (written from this project's callers).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The data behind an open form. */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);
}
