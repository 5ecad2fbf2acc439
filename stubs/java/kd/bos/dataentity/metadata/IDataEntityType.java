// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.IDataEntityType (written from this project's callers).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** Table name. */
    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();
}
