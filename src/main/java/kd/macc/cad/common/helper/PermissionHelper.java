/*
 * Reports who holds the network mutex on a data item by asking MutexHelper.getHolder with the
 * entity key, control group and data id, and puts a non-null holder's id under "userid" as a
 * string.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.operate.MutexHelper;

/**
 * 数据锁（网络互斥）信息
 */
public class PermissionHelper {

    /**
     * 数据被网络互斥锁定时返回锁信息（userid：持有锁的用户），未锁定时返回空Map
     */
    public static Map<String, String> getLockInfo(String dataId, String netCtrlGroup, String entityKey) {
        Map<String, String> lockInfo = new HashMap<>(2);
        Long holder = MutexHelper.getHolder(entityKey, netCtrlGroup, dataId);
        if (holder != null) {
            lockInfo.put("userid", String.valueOf(holder));
        }
        return lockInfo;
    }
}
