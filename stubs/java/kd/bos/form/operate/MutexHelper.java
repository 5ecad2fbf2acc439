// Stand-in for the Cosmic platform's kd.bos.form.operate.MutexHelper (written from this project's callers).
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** Network-control mutexes (entity, operation, data id) as an in-process table of holders. */
public class MutexHelper {

    private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>();

    /**
     * Takes the mutex for the current user. Fails with a message when it is held already: by anyone when strict,
     * by another user otherwise.
     */
    public static boolean require(String entityKey, Object dataId, String operationKey, boolean isStrict,
                                  StringBuilder errorMsg) {
        long userId = RequestContext.get().getCurrUserId();
        String key = key(entityKey, operationKey, String.valueOf(dataId));
        Long holder = HOLDERS.putIfAbsent(key, userId);
        if (holder == null || (!isStrict && holder == userId)) {
            return true;
        }
        errorMsg.append(String.format("数据[%s]正在执行[%s]操作，请稍后再试。", dataId, operationKey));
        return false;
    }

    public static void release(String entityKey, String operationKey, String dataId) {
        HOLDERS.remove(key(entityKey, operationKey, dataId));
    }

    /** The user holding the mutex, or null when it is free. */
    public static Long getHolder(String entityKey, String operationKey, String dataId) {
        return HOLDERS.get(key(entityKey, operationKey, dataId));
    }

    private static String key(String entityKey, String operationKey, String dataId) {
        return entityKey + "|" + operationKey + "|" + dataId;
    }
}
