/*
 * Takes and releases exclusive locks in cad_calcmutex through MutexHelper, keyed by an id and a
 * calculation type. Success returns an empty string; failure returns a message with a %s for the
 * caller to fill. A request for several ids either locks all of them or releases those it took.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;

/**
 * 成本计算互斥：按计算类型(finish/pdend/diffcalc/update...)对账簿、生产组织或成本类型id加排他锁
 */
public class CalcMutexHelper {

    private static final String ENTITY = "cad_calcmutex";

    /**
     * 多工厂且指定了生产组织时按生产组织加锁，否则按成本账簿加锁
     *
     * @return 加锁成功返回空串，否则返回含一个%s(组织名称)的提示
     */
    public static String checkMutexAndLock(String calcType, boolean enableMulFactory, Long costAccountId,
                                           Set<Long> manuOrgIds) {
        // Example: multi-factory with orgs {11, 12} locks 11 and 12; without multi-factory, or
        // with an empty org set, only the cost account id is locked.
        Set<Long> lockIds = enableMulFactory && !manuOrgIds.isEmpty() ? manuOrgIds
                : Collections.singleton(costAccountId);
        return checkAndRequireXMutexAll(calcType, lockIds);
    }

    public static String checkAndRequireXMutex(String calcType, String lockId) {
        if (MutexHelper.require(ENTITY, lockId, calcType, true, new StringBuilder())) {
            return "";
        }
        return getLockedMsg();
    }

    /**
     * 全部加锁成功才算成功，有一个失败则释放已加的锁
     */
    public static String checkAndRequireXMutexAll(String calcType, Set<Long> lockIds) {
        List<Long> lockedIds = new ArrayList<>(lockIds.size());
        for (Long lockId : lockIds) {
            // On the first failure the ids locked so far in this call are released before the
            // message is returned, so a partial lock never remains.
            if (!MutexHelper.require(ENTITY, String.valueOf(lockId), calcType, true, new StringBuilder())) {
                for (Long lockedId : lockedIds) {
                    MutexHelper.release(ENTITY, calcType, String.valueOf(lockedId));
                }
                return getLockedMsg();
            }
            lockedIds.add(lockId);
        }
        return "";
    }

    /**
     * Every given id is released, whether or not this caller locked it.
     */
    public static void releaseXMutex(String calcType, Set<Long> lockIds) {
        for (Long lockId : lockIds) {
            MutexHelper.release(ENTITY, calcType, String.valueOf(lockId));
        }
    }

    private static String getLockedMsg() {
        return ResManager.loadKDString("%s的成本账簿正在进行成本计算，请稍后再试。", "CalcMutexHelper_0", "macc-cad-algox");
    }
}
