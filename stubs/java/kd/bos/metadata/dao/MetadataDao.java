// Stand-in for the Cosmic platform's kd.bos.metadata.dao.MetadataDao (written from this project's callers).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {

    /** Whether metadata (a form or entity) with this number exists. */
    public static boolean checkNumber(String number) {
        return EntityMetadataCache.exists(number);
    }
}
