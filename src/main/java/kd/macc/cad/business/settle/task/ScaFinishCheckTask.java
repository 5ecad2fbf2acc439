/*
 * Runs the legality check step of the finished-product settlement wizard for sca_finishcalwizards.
 * It first checks the user's permission and gathers the cost objects in scope. It then builds a
 * request with the wizard's check items, creates a check report and a task record, and calls the
 * remote CostCalcService method finishCalcCheck. The reply status, overridden by the task record
 * status when one exists, sets fail or warn on the result, and a link to the check report is
 * attached.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工产品结算向导-检查任务
 */
public class ScaFinishCheckTask extends ScaCalcBaseTask{
    @Override
    public CalcSettleResult doExecute() {
        // Permission is checked for the current user in the context organisation; without it the
        // step ends as a sub-step failure before any report or task record is created.
        boolean permission = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false,
                context.getAppnum(), "sca_finishcalwizards", "0K6+MBJCKDS2");
        if (!permission) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“完工产品结算向导”的“检查”权限，请联系管理员。", "ScaFinishCheckTask_4", "macc-cad-business"), null);
        }
        // 获取成本对象范围
        final Set<Long> calcRangeIds = getCalcRange("sca_finishcalwizards", "2");
        // An empty cost object range is reported as success rather than failure, so the wizard can
        // move on when there is nothing to settle.
        if (CadEmptyUtils.isEmpty(calcRangeIds)) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_SUCC.getValue(),
                    ResManager.loadKDString("完工结算范围的成本对象为空，不需要进行完工产品结算。", "ScaFinishCheckTask_0", "macc-cad-business"), null);
        }
        JSONObject jsonObj = buildFactJSONParam(calcRangeIds, "sca_finishcalwizards", "0");
        List<Long> checkItemIds = CalcSettleHelper.getCheckitemIds("sca_finishcalwizards", context.getAppnum());
        jsonObj.put("checkItemList", checkItemIds);
        // The report is created before the remote call so that its id can travel in the request
        // under checkReportId and be linked to afterwards.
        Long checkReport = CalcCheckHelper.initFinWipCalcCheckReport(jsonObj, "2", new Date());
        String checkType = ResManager.loadKDString("完工产品结算合法性检查", "ScaFinishCheckTask_1", "macc-cad-business");
        taskRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList<>(checkItemIds),  "sca_finishcalwizards", context.getAppnum());
        jsonObj.put("taskRecordId", taskRecordId);
        jsonObj.put("calcReportId", 0L);
        jsonObj.put("checkReportId", checkReport);
        jsonObj.put("appNum", context.getAppnum());
        //完工结算-合法性检查
        String resultInfo = (String)DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "finishCalcCheck", new Object[]{jsonObj.toString()});
        logger.info("完工产品结算-合法性检查：{}", resultInfo);
        // A null or empty reply is reported as a failure before any JSON parsing is attempted.
        if (StringUtils.isEmpty(resultInfo)) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESTATUS_FAIL.getValue(),
                    ResManager.loadKDString("未获取到返回的计算结果。", "ScaFinishCheckTask_2", "macc-cad-business"), null);
        }
        com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(resultInfo);
        // 解析任务结果
        CalcSettleResult result = new CalcSettleResult();
        // The task record status takes precedence over the reply's own status field whenever
        // getCalStatus returns non-null; 3 maps to fail, 5 to warn, and any other value leaves the
        // status as CalcSettleResult was constructed.
        String recordStatus = getCalStatus(checkReport, taskRecordId);
        String calcStatus = resultObj.getString("status");
        // 优先取任务记录的状态
        if (recordStatus != null) {
            calcStatus = recordStatus;
        }
        if ("3".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
        } else if ("5".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
        }
        // 计算任务-合法性检查单据
        if (!CadEmptyUtils.isEmpty(checkReport)) {
            SettleJumpPage jumpPage = new SettleJumpPage();
            jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            jumpPage.setName(ResManager.loadKDString("合法性检查报告", "ScaFinishCheckTask_3", "macc-cad-business"));
            jumpPage.setSourcepage("sca_calcreport");
            jumpPage.getParam().put("id", checkReport);
            result.getJumpPages().add(jumpPage);
        }
        return result;
    }
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        return getSourcePageParamFromEntity("sca_finishcalwizards");
    }

}
