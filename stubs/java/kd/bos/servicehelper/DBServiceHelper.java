// Stand-in for the Cosmic platform's kd.bos.servicehelper.DBServiceHelper (written from this project's callers).
package kd.bos.servicehelper;

import kd.bos.id.ID;

/** Ids from the platform's one in-process sequence (kd.bos.id.ID). */
public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
