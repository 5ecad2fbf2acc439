/*
 * Runs period-end cost calculation as a settle step. doExecute builds parameters through the base
 * class and checks the current user's calculation permission on the wizard. It then repeats the
 * remote calculation for a scheme-defined number of passes, each under a cost-account mutex and
 * with a fresh task record whose id getProgress reads. The status comes from the calculation
 * report, else the task record, else the service reply, and a failing pass stops further passes.
 * When calcreduct is set, warning or success runs go on to cost recovery, and the result gains
 * links to the calculation report and follow-up reports and lists.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.TaskHelper;

/**
 * 期末成本计算任务
 *
 */
public class AcaTerminalCalcTask extends AcaTerminalBaseTask {
    /**
     * Config id passed to TaskHelper.initTaskRecord each time a pass creates its task record.
     */
    public static final Long CALCCHECKCONFIGID = 962097724725951488L;

    @Override
    public CalcSettleResult doExecute() {
        JSONObject calcParam = this.buildCalcParam();
        // Scheme options override the defaults before logging, so the log shows the parameters
        // that are actually sent.
        this.mergeCalParam(calcParam, context.getCalcparam());
        logger.info("期末成本计算-参数：{}", calcParam);

        // The permission check is for the current user, the context organization and the wizard
        // entity. A denial returns SETTLESUB_FAIL through the overridden getCalcSettleResult, so
        // its only link is the wizard page.
        Long currUserId = RequestContext.get().getCurrUserId();
        boolean isPass = CadPermissionUtil
                .check(currUserId, String.valueOf(context.getOrgId()), false,
                        context.getAppnum(), ENTITY, CALC_PERM);

        if (!isPass) {
            return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“期末成本计算向导”的“计算”权限，请联系管理员。",
                            "AcaTerminalCalcTask_8", "macc-cad-business", new Object[0]), null);
        }

        // The pass count is clamped to the range 1 to 5. A scheme calcsize of 0 runs one pass, 8
        // runs five, and 3 runs three.
        int calcsize = calcParam.getIntValue("calcsize");
        if (calcsize < 1) {
            calcsize = 1;
        } else if (calcsize > 5) {
            calcsize = 5;
        }
        JSONObject resultObj = null;
        CalcSettleResult result = null;
        for (int i = 0; i < calcsize; i++) {
            // Each pass asks for the calculation mutex of the cost account, and a non-empty
            // message means the mutex was not obtained. The step then fails with that message as
            // both remark and tag, plus the wizard and report-list links, even if earlier passes
            // had finished.
            String lockErrStr = AcaMutexHelper
                    .requireMutex(AcaMutexEnum.CALC_CALCULATE, context.getCostaccountId());
            if (StringUtils.isNotEmpty(lockErrStr)) {
                result = this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), lockErrStr, lockErrStr);
                this.getCalcReportListPage(result);
                return result;
            }

            // Each pass gets a new task record. Its id is sent to the service and is also read by
            // getProgress and getCalStatus.
            taskRecordId = TaskHelper.initTaskRecord(CALCCHECKCONFIGID);
            calcParam.put("taskRecordId", taskRecordId);
            calcParam.put("appNum", context.getAppnum());
            // Calls actPeriodEndCalc of ActCostCalcService in the macc/aca app with the parameters
            // as a single JSON string, and casts the reply to a String.
            String resultInfo = (String) DispatchServiceHelper.invokeBizService(
                    "macc",
                    "aca",
                    "ActCostCalcService",
                    "actPeriodEndCalc",
                    new Object[]{calcParam.toString()});
            logger.info("期末成本计算-返回值：{}", resultInfo);

            // An empty reply fails the step with SETTLESTATUS_FAIL, unlike the permission and lock
            // failures, which use SETTLESUB_FAIL. The report-list link is added as well.
            if (StringUtils.isEmpty(resultInfo)) {
                result = this.getCalcSettleResult(CalcSettleEnum.SETTLESTATUS_FAIL.getValue(), ResManager
                        .loadKDString("未获取到返回的计算结果。", "AcaTerminalCalcTask_0", "macc-cad-business", new Object[0]), null);
                this.getCalcReportListPage(result);
                return result;
            }

            resultObj = JSON.parseObject(resultInfo);

            // The reply's calcStatus is used only when getCalStatus returns null.
            String recordStatus = getCalStatus(resultObj, taskRecordId);
            String calcStatus = resultObj.getString("calcStatus");
            if (recordStatus != null) {
                calcStatus = recordStatus;
            }
            // Each pass starts a new result. calcStatus 3 sets the fail status and 5 sets the warn
            // status; any other value leaves the status as CalcSettleResult initializes it.
            result = new CalcSettleResult();

            if ("3".equals(calcStatus)) {
                result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            } else if ("5".equals(calcStatus)) {
                result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
            }

            // A failing pass stops further passes, but a warning does not. With calcsize 3 and
            // only warnings, all three passes run and the last one decides the result.
            if ("3".equals(calcStatus)) {
                break;
            }

        }

        if (result == null) {
            return result;
        }

        // resultObj is the reply of the last pass run, so the report link points to that pass's
        // calcReportId.
        if (resultObj != null && resultObj.containsKey("calcReportId")) {
            Long calcReportId = resultObj.getLongValue("calcReportId");
            SettleJumpPage calcReportPage = new SettleJumpPage();
            calcReportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            calcReportPage.setName(ResManager.loadKDString("计算报告", "AcaTerminalCalcTask_1", "macc-cad-business", new Object[0]));
            calcReportPage.setSourcepage("aca_calcreport");
            calcReportPage.getParam().put("id", calcReportId);
            result.getJumpPages().add(calcReportPage);

        }

        // Cost recovery runs only for warn or success status with calcreduct true. It shares this
        // task's context, and the result it returns is not used.
        if ((CalcSettleEnum.SETTLESTATUS_WARN.getValue().equals(result.getStatus()) || CalcSettleEnum.SETTLESTATUS_SUCC
                .getValue().equals(result.getStatus()))
                && calcParam.getBooleanValue("calcreduct")) {
            logger.info("期末成本计算-跑成本还原：{}", calcParam);
            this.costRecoveryCalc();
        }

        setJumpPage(result);
        result.setRemark(" ");
        result.setRemarkTag(" ");
        return result;
    }

    private void costRecoveryCalc() {
        CostRecoveryCalcTask calcTask = new CostRecoveryCalcTask();
        calcTask.setContext(this.context);
        calcTask.doExecute();

    }

    /**
     * Report-list link added on the lock and empty-reply failure paths, filtered by organization
     * only.
     */
    private void getCalcReportListPage(CalcSettleResult result) {
        SettleJumpPage calcReportPage = new SettleJumpPage();
        calcReportPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        calcReportPage.setName(ResManager.loadKDString("计算报告列表", "AcaTerminalCalcTask_7", "macc-cad-business", new Object[0]));
        calcReportPage.setSourcepage("aca_calcreport");
        calcReportPage.getParam().put("orgId", this.context.getOrgId());
        result.getJumpPages().add(calcReportPage);
    }

    /**
     * Appends five links in a fixed order. Two comparison reports are opened with query set and
     * parameters from initCalcAnnelParam, and two calculation reports get a custparam JSON string.
     * The last is the completed cost transfer list, filtered by org, cost account and period.
     */
    private void setJumpPage(CalcSettleResult result) {
        // 1. 跳转到：材料分配与计算对账表
        SettleJumpPage matCheckPage = new SettleJumpPage();
        matCheckPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        matCheckPage.setName(ResManager
                .loadKDString("材料分配与计算对账表", "AcaTerminalCalcTask_2", "macc-cad-business", new Object[0]));
        matCheckPage.setSourcepage("aca_matcalcanalrpt");
        matCheckPage.setQuery(true);
        initCalcAnnelParam(matCheckPage);
        result.getJumpPages().add(matCheckPage);
        // 2. 跳转到：费用分配与计算对账表
        SettleJumpPage mfgCheckPage = new SettleJumpPage();
        mfgCheckPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        mfgCheckPage.setName(ResManager
                .loadKDString("费用分配与计算对账表", "AcaTerminalCalcTask_3", "macc-cad-business", new Object[0]));
        mfgCheckPage.setSourcepage("aca_mfgcocalcanalrpt");
        mfgCheckPage.setQuery(true);
        initCalcAnnelParam(mfgCheckPage);
        result.getJumpPages().add(mfgCheckPage);
        // 3. 跳转到：成本计算单
        SettleJumpPage report1Page = new SettleJumpPage();
        report1Page.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        report1Page.setName(ResManager
                .loadKDString("成本计算单", "AcaTerminalCalcTask_4", "macc-cad-business", new Object[0]));
        report1Page.setSourcepage("aca_calcresultnew");
        // getCalcReportJsonObj builds a new object on every call, so each of the two reports gets
        // its own string of the same three ids.
        report1Page.getParam().put("custparam", getCalcReportJsonObj().toString());
        result.getJumpPages().add(report1Page);
        // 4. 跳转到：成本计算单（横向）
        SettleJumpPage report2Page = new SettleJumpPage();
        report2Page.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        report2Page.setName(ResManager
                .loadKDString("成本计算单（横向）", "AcaTerminalCalcTask_5", "macc-cad-business", new Object[0]));
        report2Page.setSourcepage("aca_costsumquerynew");
        report2Page.getParam().put("custparam", getCalcReportJsonObj().toString());
        result.getJumpPages().add(report2Page);

        // 5. 跳转到：完工成本结转单
        SettleJumpPage transferPage = new SettleJumpPage();
        transferPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        transferPage.setName(ResManager
                .loadKDString("完工成本结转单", "AcaTerminalCalcTask_6", "macc-cad-business", new Object[0]));
        transferPage.setSourcepage("aca_finishcosttranfer");
        transferPage.getParam().put("org", this.context.getOrgId());
        transferPage.getParam().put("costaccount", this.context.getCostaccountId());
        transferPage.getParam().put("period", this.context.getPeriodId());
        transferPage.getParam().put("source", "HyperLink");
        result.getJumpPages().add(transferPage);
    }

    private JSONObject getCalcReportJsonObj() {
        JSONObject obj = new JSONObject();
        obj.put("orgId", this.context.getOrgId());
        obj.put("costAccountId", this.context.getCostaccountId());
        obj.put("periodId", this.context.getPeriodId());
        return obj;
    }

    /**
     * Shared by both comparison reports, which get the same org, cost account and period plus
     * three flags set to true.
     */
    private void initCalcAnnelParam(SettleJumpPage report1Page) {
        report1Page.getParam().put("org", this.context.getOrgId());
        report1Page.getParam().put("costaccount", this.context.getCostaccountId());
        report1Page.getParam().put("period", this.context.getPeriodId());
        report1Page.getParam().put("showsubelement", Boolean.TRUE);
        report1Page.getParam().put("onlyshowdiff", Boolean.TRUE);
        report1Page.getParam().put("showmatdetail", Boolean.TRUE);
    }

    /**
     * The report row's type is returned when calcReportId is present and that row loads. Otherwise
     * the task record's status is returned, and null means neither row was found.
     */
    private String getCalStatus(JSONObject resultObj, Long taskRecordId) {
        if (resultObj.containsKey("calcReportId")) {
            DynamicObject reportRecord = BusinessDataServiceHelper.loadSingle(resultObj.getLongValue("calcReportId"), "aca_calcreport", "type");
            if (reportRecord != null) {
                return reportRecord.getString("type");
            }
        }
        DynamicObject reportRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord", "status");
        if (reportRecord != null) {
            return reportRecord.getString("status");
        }
        return null;
    }
}
