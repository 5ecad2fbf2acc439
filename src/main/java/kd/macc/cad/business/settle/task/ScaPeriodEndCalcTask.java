/*
 * Runs the period-end cost calculation step of the settlement wizard. doExecute checks the user's
 * calc permission and rejects the run if any production org is closed for the period. It then
 * takes a "pdend" mutex lock, creates a task record and calls the remote
 * CostCalcService.periodEndCalc with a JSON payload built from the inherited context. The reply
 * and the task record status are merged into a CalcSettleResult whose jump pages open the calc
 * report, the cost calculation summary report and the unabsorbed cost report. Every check before
 * the remote call returns early with SETTLESUB_FAIL.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.TaskHelper;

import net.sf.json.JSONObject;

/**
 * 期末成本计算向导-计算任务
 */
public class ScaPeriodEndCalcTask extends ScaCalcBaseTask{
    /**
     * Task definition id passed to TaskHelper.initTaskRecord, so every run of this step creates
     * its record under this one id.
     */
    public static final Long PDEND_TASKID = 888831469932296192L;
    @Override
    public CalcSettleResult doExecute() {
        // The check is scoped to the context org and app for the "sca_wipcalwizards" form and the
        // given permission item; without it the run stops before any lock or task record exists.
        boolean permission = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false, context.getAppnum(),
                "sca_wipcalwizards", "4730fc9f000025ae");
        if (!permission) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“期末成本计算向导”的“计算”权限，请联系管理员。", "ScaPeriodEndCalcTask_6", "macc-cad-business"), null);
        }
        // 获取成本对象范围
        final Set<Long> calcRangeIds = getCalcRange("sca_wipcalwizards", "1");
        JSONObject jsonObj = buildJSONObj(calcRangeIds);
        // The multi-factory flag decides whether production orgs take part at all, both in the
        // close-account check and in the mutex scope.
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
        List<Long> manuOrgIds = getManuorgIds("sca_wipcalwizards");
        if (!enableMulFactory) {
            // Clearing the list skips the close-account loop, locks with an empty org set and
            // sends an empty manuOrgIds list to the unabsorbed cost report.
            manuOrgIds.clear();
        }
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            for (Long manuOrgId : manuOrgIds) {
                // The first closed production org in the context period ends the run, so no lock
                // is taken and no calculation is started.
                if (CostCloseAccountHelper.checkIsCloseAccount(context.getOrgId(), manuOrgId, context.getCostaccountId(), context.getPeriodId())) {
                    return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                            ResManager.loadKDString("当前期间存在生产组织已关账，不允许进行期末成本计算。",
                                    "ScaPeriodEndCalcTask_0", "macc-cad-business"), null);
                }
            }
        }
        // A non-empty return means another conflicting calculation holds the lock for this cost
        // account and these production orgs. The lock is taken only after every earlier check has
        // passed.
        String lockErrStr = CalcMutexHelper.checkMutexAndLock("pdend",
                enableMulFactory,
                context.getCostaccountId(), new HashSet<>(manuOrgIds));
        if(StringUtils.isNotEmpty(lockErrStr)){
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(lockErrStr,ResManager.loadKDString("当前组织","ScaPeriodEndCalcTask_1", "macc-cad-business")), null);
        }
        // The record id is stored in the inherited field and also sent in the payload, so the
        // service and getCalStatus refer to the same record.
        taskRecordId = TaskHelper.initTaskRecord(PDEND_TASKID);
        jsonObj.put("taskRecordId", taskRecordId);
        //期末成本计算
        String resultInfo = (String)DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "periodEndCalc", new Object[]{jsonObj.toString()});
        logger.info("完工产品结算-合法性检查：{}", resultInfo);
        if (StringUtils.isEmpty(resultInfo)) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESTATUS_FAIL.getValue(),
                    ResManager.loadKDString("未获取到返回的计算结果。", "ScaPeriodEndCalcTask_2", "macc-cad-business"), null);
        }
        com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(resultInfo);
        // 解析任务结果
        CalcSettleResult result = new CalcSettleResult();
        long calcReportId = 0L;
        // When the reply has no calcReportId, the id stays 0 and is still passed to getCalStatus.
        if(resultObj.containsKey("calcReportId")){
            calcReportId = resultObj.getLongValue("calcReportId");
        }
        String recordStatus = getCalStatus(calcReportId, taskRecordId);
        String calcStatus = resultObj.getString("status");
        // 优先取任务记录的状态
        if (recordStatus != null) {
            calcStatus = recordStatus;
        }
        // Only "3" (fail) and "5" (warn) set a status here. Any other value leaves the status as
        // CalcSettleResult has it by default.
        if ("3".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
        } else if ("5".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
        }
        // 计算任务-计算单据
        if (!CadEmptyUtils.isEmpty(calcReportId)) {
            SettleJumpPage jumpPage = new SettleJumpPage();
            jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            jumpPage.setName(ResManager.loadKDString("计算报告", "ScaPeriodEndCalcTask_3", "macc-cad-business"));
            jumpPage.setSourcepage("sca_calcreport");
            jumpPage.getParam().put("id", calcReportId);
            result.getJumpPages().add(jumpPage);
        }
        SettleJumpPage calcReportPage = new SettleJumpPage();
        calcReportPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        calcReportPage.setName(ResManager.loadKDString("成本计算汇总表", "ScaPeriodEndCalcTask_4", "macc-cad-business"));
        calcReportPage.setSourcepage("sca_calcresultrpt");
        // 标识是计算结算向导打开计算结果报表的
        calcReportPage.getParam().put("fromCalcResultRpt", "1");
        calcReportPage.getParam().put("org", context.getOrgId());
        calcReportPage.getParam().put("costaccount", context.getCostaccountId());
        // The report takes a list of periods, so the single context period is wrapped in a
        // one-element list.
        calcReportPage.getParam().put("fperiod", Lists.newArrayList(context.getPeriodId()));
        calcReportPage.getParam().put("currency", context.getCurrencyId());
        result.getJumpPages().add(calcReportPage);

        // 未吸收费用计算单
        SettleJumpPage unAbsorbPage = new SettleJumpPage();
        unAbsorbPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        unAbsorbPage.setName(ResManager.loadKDString("未吸收费用计算单。", "ScaPeriodEndCalcTask_5", "macc-cad-business"));
        unAbsorbPage.setSourcepage("sca_unabsorbrptnew");
        // This receives the possibly cleared list from doExecute, not a fresh one.
        putUnAbsorbRptParam(unAbsorbPage, manuOrgIds);
        result.getJumpPages().add(unAbsorbPage);
        return result;
    }

    private void putUnAbsorbRptParam(SettleJumpPage unAbsorbPage, List<Long> manuOrgIds) {
        // The parameters are passed as one JSON string under this key instead of as separate page
        // parameters.
        String key = "kd.macc.sca.common.rpt.UnabSorbCalcParam";
        JSONObject obj = new JSONObject();
        obj.put("orgId", context.getOrgId());
        obj.put("manuOrgIds", manuOrgIds);
        obj.put("costAccountId", context.getCostaccountId());
        obj.put("currencyId", context.getCurrencyId());
        obj.put("level", 1);
        obj.put("periodIds", Lists.newArrayList(context.getPeriodId()));
        unAbsorbPage.getParam().put(key, obj.toString());
        unAbsorbPage.getParam().put("source", "HyperLink");
    }

    private JSONObject buildJSONObj(Set<Long> calcRangeIds) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("time", System.currentTimeMillis());
        jsonObj.put("orgId", context.getOrgId());
        jsonObj.put("costAcctId", context.getCostaccountId());
        jsonObj.put("currencyId", context.getCurrencyId());
        jsonObj.put("periodId", context.getPeriodId());
        jsonObj.put("startDate", DateUtils.formatDate(context.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        jsonObj.put("endDate", DateUtils.formatDate(context.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        jsonObj.put("costCenterIds", new ArrayList(0));
        // The org list and the multi-factory flag are fetched again here rather than taken from
        // doExecute. manuOrgIds is filled only when multi-factory is on, but manuorglist always
        // carries the full list.
        List<Long> manuIdList = getManuorgIds("sca_wipcalwizards");
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
        if (enableMulFactory) {
            jsonObj.put("manuOrgIds", manuIdList);
        }else{
            jsonObj.put("manuOrgIds", new ArrayList<>(0));
        }
        jsonObj.put("manuorglist", manuIdList);
        jsonObj.put("costobjects", calcRangeIds);
        // The cost-center and cost-object info is derived from the same calc range that is sent as
        // costobjects.
        jsonObj.put("ccAndCoInfos", getCCAndCoInfos(calcRangeIds));
        jsonObj.put("calcVersion", "2");
        jsonObj.put("matCalType", "1");
        jsonObj.put("mfgCalType", "2");
        jsonObj.put("appNum", "sca");
        return jsonObj;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // The source page parameters are read from the same "sca_wipcalwizards" form used for the
        // permission and range checks.
        return getSourcePageParamFromEntity("sca_wipcalwizards");
    }
}
