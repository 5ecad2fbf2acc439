/*
 * Takes and releases a platform mutex on a cost account record, named by the operation enum.
 * requireMutex returns an empty string on success or a localized tip on failure. releaseMutex must
 * be called with the same enum and account id to free the lock.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * 实际成本计算互斥：按成本账簿加锁，同一账簿同一操作只允许一个执行
 */
public class AcaMutexHelper {

    private static final String ENTITY = "cal_bd_costaccount";

    /**
     * @return 加锁成功返回空串，否则返回提示
     */
    public static String requireMutex(AcaMutexEnum mutex, Long costAccountId) {
        // The StringBuilder that receives the platform's lock message is discarded, so callers
        // only ever see the fixed tip below.
        boolean locked = MutexHelper.require(ENTITY, String.valueOf(costAccountId), mutex.name(), true,
                new StringBuilder());
        if (locked) {
            return "";
        }
        return ResManager.loadKDString("当前成本账簿正在进行成本计算，请稍后再试。", "AcaMutexHelper_0", "macc-cad-common");
    }

    public static void releaseMutex(AcaMutexEnum mutex, Long costAccountId) {
        MutexHelper.release(ENTITY, mutex.name(), String.valueOf(costAccountId));
    }
}
