package kd.macc.cad.common.helper;

import kd.bos.form.operate.MutexHelper;

/** Exclusive locks of a group (e.g. "nonImport") on a key (e.g. cost account + group). */
public class SimpleMutexHelper {

    private static final String XMUTEX = "xmutex";

    public static void releaseXMutex(String group, String key) {
        MutexHelper.release(group, XMUTEX, key);
    }
}
