/*
 * Runs the legality check that comes before the actual cost restoration calculation. It shares its
 * preconditions with the calculation task: the cost parameter must exist, the user needs the check
 * permission, and the production organizations and purchase-in configuration must be valid. It
 * then creates a check report and task record for each permitted production organization, or once
 * for the book, and calls the remote CostCalcService.reductCalcCheck. Unlike the calculation task
 * it takes no mutex and adds no jump pages, only the check report page.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

import net.sf.json.JSONObject;

public class CostRecoveryCheckTask extends CostRecoveryBaseTask {
    /**
     * Each failed precondition returns a SETTLESUB_FAIL result before any report or task record
     * exists.
     */
    @Override
    public CalcSettleResult doExecute() {

        // 获取成本参数中维护的实际成本还原计算维度
        DynamicObject costParam = getCostParam(context.getOrgId(), context.getCostaccountId(), context.getAppnum());
        if (costParam == null) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                    .loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护。", "CostRecoveryCheckTask_0", "macc-cad-business"), null);
        }
        // 当前用户是否有成本还原检查权限
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(),
            String.valueOf(context.getOrgId()), false, context.getAppnum(), "sca_factcostreduction", "0K6+MBJCKDS2")) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“成本还原计算”的“检查”权限，请联系管理员。",
                "CostRecoveryCheckTask_1", "macc-cad-business"), null);
        }
        // 获取生产组织
        List<Long> productOrgs = null;
        String restoredimension = costParam.getString("restoredimension");
        String restoreCalcRange = costParam.getString("restorecalcrange");
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)
            && !restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())
			&& !restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
            // The organizations are filtered by the same permission item that the calculation task
            // uses, not by the check item tested above.
            productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(),
                "sca_factcostreduction", "4730fc9f000025ae", context.getAppnum());

            if (CadEmptyUtils.isEmpty(productOrgs)) {
                return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                    .loadKDString("未找到有权限的生产组织，请联系管理员。", "CostRecoveryCheckTask_2", "macc-cad-business"), null);
            }
        }
		// 获取采购入库单维度基础资料
		DynamicObjectCollection restoreGetDataRanges = costParam.getDynamicObjectCollection("restoregetdatarange");
		// Only the first restoregetdatarange entry is tested. An id of 0 means no related book is
		// set, while an empty collection is allowed through.
		if (restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue()) && !restoreGetDataRanges.isEmpty()
				&& restoreGetDataRanges.get(0).getLong("fbasedataid.id") == 0) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
					ResManager.loadKDString("实际成本还原计算维度包含采购入库单，需要配置关联账簿。", "CostRecoveryCheckTask_3", "macc-cad-business"), null);
		}

        List<Long> reportIds = new ArrayList<>(10);
        // The check items are sent to the remote service inside param and are also copied into
        // each task record.
        List<Long> checkitemIds = getCheckitemIds("sca_factcostreduction");
        CalcSettleResult result = new CalcSettleResult();
        String checkType = ResManager.loadKDString("实际成本还原计算合法性检查", "CostRecoveryCheckTask_4", "macc-cad-business");

        JSONObject param = getParam(restoredimension, restoreCalcRange, restoreGetDataRanges);
        param.put("checkItemList", checkitemIds);
        param.put("appNum", context.getAppnum());

        // param is shared across the loop, so manuOrgId, checkReportId and taskRecordId are
        // overwritten for each organization before its remote call.
        if (productOrgs != null && !productOrgs.isEmpty()) {
            for (Long prdOrg : productOrgs) {
                // step2 初始化检查报告
                param.put("manuOrgId", prdOrg);
                Long checkReport = CalcCheckHelper.initReductCalcCheckReport(param, new Date());
                // A new list copy of checkitemIds is passed to each task record. taskRecordId is
                // the inherited field and is replaced on every pass.
                taskRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList<>(checkitemIds),
                    "sca_factcostreduction", context.getAppnum());
                reportIds.add(checkReport);

                // step3 执行检查
                param.put("checkReportId", checkReport);
                param.put("taskRecordId", taskRecordId);
                String resultInfo = reductCalcCheck(param.toString());
                logger.info("成本还原返回{}", resultInfo);

                // step4 获取检查状态
                String calcStatus = getCalStatus(checkReport, taskRecordId);
                // Called once per organization on the same result object.
                setResultStatus(result, calcStatus);

            }
        } else {

            // step2 初始化检查报告
            Long checkReport = CalcCheckHelper.initReductCalcCheckReport(param, new Date());
            // Without production organizations, a single check report and task record cover the
            // whole book.
            taskRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList<>(checkitemIds),
                "sca_factcostreduction", context.getAppnum());
            reportIds.add(checkReport);

            // step3 执行检查
            param.put("checkReportId", checkReport);
            param.put("taskRecordId", taskRecordId);
            String resultInfo = (String) DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService",
                "reductCalcCheck", new Object[] {param.toString()});
            logger.info("成本还原返回{}", resultInfo);

            // step4 获取检查状态
            String calcStatus = getCalStatus(checkReport, taskRecordId);
            setResultStatus(result, calcStatus);
        }

        // reportIds always holds exactly one check report per run made, so this report page lists
        // every check report.
        String pageName = ResManager.loadKDString("合法性检查报告", "CostRecoveryCheckTask_5", "macc-cad-business");
        // step5 设置报告页面跳转
        setReportPage(result, reportIds, pageName);

        return result;
    }

    /**
     * Sends the JSON text of the parameters to the remote CostCalcService.reductCalcCheck. The
     * reply is only logged.
     */
    private String reductCalcCheck(String costCalcArgs) {
        return (String) DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "reductCalcCheck",
            new Object[] {costCalcArgs});
    }
}
