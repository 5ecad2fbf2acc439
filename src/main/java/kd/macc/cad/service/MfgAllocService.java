/*
 * Reimports manufacturing-fee allocation bills. The JSON parameter is parsed, the entity selects
 * one of four allocation services, and for each period the code checks for vouchers and confirmed
 * bills, deletes the old bills and imports new ones. When isActMfg is set, one import runs under
 * an exclusive mutex keyed by cost account and lock group. Otherwise each period in the
 * calc-period map is imported in turn without the lock, and the messages are joined.
 */
package kd.macc.cad.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * 制造费用分配引入服务（macc/cad/MfgAllocService）：结算任务按分配单实体引入非生产、辅助生产、基本生产、成本中心内分配单。
 * 返回 {type: success|error, msg}。
 */
public class MfgAllocService {

    public Map<String, String> doImportMfgAlloc(String json, String entity) {
        MfgFeeAllocImportParam param = JSON.parseObject(json, MfgFeeAllocImportParam.class);
        // The entity is stored on the param so the services below know which allocation bill is
        // targeted.
        param.setEntityType(entity);
        String group = lockGroup(entity);
        // The key is the cost account id followed by the group, so account 1001 on cad_basicalloc
        // gives 1001basicImport.
        String lockKey = param.getCostaccount() + group;
        StringBuilder lockMsg = new StringBuilder();
        // The lock is taken only when isActMfg is set. A failed acquire returns the mutex message
        // as an error before any work is done.
        if (param.isActMfg() && !MutexHelper.require(group, lockKey, "xmutex", true, lockMsg)) {
            return result("error", lockMsg.toString());
        }
        try {
            // An unknown entity throws here, after the lock is taken; the finally block still
            // releases it.
            MfgFeeAllocBase service = service(entity);
            if (param.isActMfg()) {
                // This single run uses the period already in the param, with an empty period name
                // and index 1.
                return importPeriod(service, param, entity, "", 1);
            }
            StringBuilder msg = new StringBuilder();
            String type = "success";
            int index = 1;
            for (Map.Entry<Long, String> period : param.getCalcPeriodMap().entrySet()) {
                // The shared param is mutated per period before each import. index counts periods
                // from 1.
                param.setPeriod(period.getKey());
                Map<String, String> one = importPeriod(service, param, entity, period.getValue(), index++);
                // Once any period fails, the overall type stays error. Each message line is
                // prefixed with its period name, for example "P1:msg".
                type = "error".equals(one.get("type")) ? "error" : type;
                msg.append(period.getValue()).append(':').append(one.get("msg")).append("\r\n");
            }
            return result(type, msg.toString().trim());
        } finally {
            // The release uses the same condition as the acquire, so the lock is released only
            // when it was taken, even if the import throws.
            if (param.isActMfg()) {
                MutexHelper.release(group, "xmutex", lockKey);
            }
        }
    }

    /**
     * 检查本期分配单（凭证、已确认）后引入
     */
    private Map<String, String> importPeriod(MfgFeeAllocBase service, MfgFeeAllocImportParam param, String entity, String periodName, int index) {
        // The voucher check runs before the confirmed-status check. Either one stops the period
        // before anything is deleted.
        if (service.isBillGenVounums(param, entity)) {
            return result("error", ResManager.loadKDString("分配单已生成凭证，不允许重新引入。", "MfgAllocService_0", "macc-cad-business"));
        }
        if (service.isBillHasData(param, entity, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
            return result("error", ResManager.loadKDString("存在已确认的分配单，请反确认后再引入。", "MfgAllocService_1", "macc-cad-business"));
        }
        return toResult(reimport(service, param, periodName, index));
    }

    /**
     * 删除本期原有的分配单（及受影响的下游单据）后重新引入
     */
    private ExecuteResult reimport(MfgFeeAllocBase service, MfgFeeAllocImportParam param, String periodName, int index) {
        // A fresh progress id is created per call. Each branch deletes the period's existing bills
        // through the matching service before importing.
        String progressId = UUID.randomUUID().toString();
        if (service instanceof MfgFeeNonProdAllocService) {
            MfgFeeNonProdAllocService nonProd = (MfgFeeNonProdAllocService) service;
            nonProd.deleteNonProdAndRelaBills(param, true);
            return nonProd.feeAllocNonProdImport(param, progressId, periodName, index);
        }
        if (service instanceof MfgFeeAuxProdAllocService) {
            MfgFeeAuxProdAllocService auxProd = (MfgFeeAuxProdAllocService) service;
            auxProd.deleteAuxProdAndRelaBills(param, true);
            return auxProd.feeAllocAuxProdImport(param, progressId, periodName, index);
        }
        if (service instanceof MfgFeeBasicAllocService) {
            MfgFeeBasicAllocService basic = (MfgFeeBasicAllocService) service;
            basic.delRelateBills(param, false);
            return basic.doImport(param, progressId, periodName, index);
        }
        // The final cast depends on service(entity) returning only these four types. This import
        // receives neither periodName nor index.
        MfgFeeInnerCostcenterAllocService inner = (MfgFeeInnerCostcenterAllocService) service;
        inner.deleteInnerCostcenterBills(param);
        return inner.feeAllocInnerCostcenterImport(param, progressId);
    }

    private Map<String, String> toResult(ExecuteResult executeResult) {
        // A failure, or an Error key in falseInfo, yields error with the Error text. Otherwise the
        // result is success with the success quantity.
        if (!executeResult.isSuccess() || executeResult.getFalseInfo().containsKey("Error")) {
            return result("error", executeResult.getFalseInfo().get("Error"));
        }
        return result("success", String.format(ResManager.loadKDString("引入成功，生成%s张分配单。", "MfgAllocService_2",
                "macc-cad-business"), executeResult.getSuccessQty()));
    }

    private static MfgFeeAllocBase service(String entity) {
        // Plan and actual variants of the same allocation share one service class.
        switch (entity) {
            case "cad_nonprodalloc":
            case "cad_plannonprodalloc":
                return new MfgFeeNonProdAllocService();
            case "cad_auxprodalloc":
            case "cad_planauxprodalloc":
                return new MfgFeeAuxProdAllocService();
            case "cad_basicalloc":
            case "cad_planbasicalloc":
                return new MfgFeeBasicAllocService();
            case "cad_mfgfeeallocco":
                return new MfgFeeInnerCostcenterAllocService();
            default:
                throw new IllegalArgumentException("Unknown allocation entity: " + entity);
        }
    }

    /** 引入互斥锁分组，与各引入服务结束时释放的分组一致 */
    private static String lockGroup(String entity) {
        // The substring checks run in this order. cad_planauxprodalloc gives auxImport, and
        // cad_mfgfeeallocco matches none of them and falls through to coImport.
        if (entity.contains("nonprod")) {
            return "nonImport";
        }
        if (entity.contains("auxprod")) {
            return "auxImport";
        }
        return entity.contains("basic") ? "basicImport" : "coImport";
    }

    /**
     * Each call builds a new map holding type and msg.
     */
    private static Map<String, String> result(String type, String msg) {
        Map<String, String> result = new HashMap<>(4);
        result.put("type", type);
        result.put("msg", msg);
        return result;
    }
}
