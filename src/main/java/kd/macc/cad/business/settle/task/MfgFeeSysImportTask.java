/*
 * Collects manufacturing fee bills automatically for the org, cost account and period in the task
 * context, then turns the outcome into a settlement result with links. doExecute checks the user's
 * "cad_mfgfeebill" permission. It then gathers the org's cost center ids, builds a parameter map
 * that holds a fresh report record, and passes everything to
 * MfgfeeBillImportHelper.importMfgFeeBillBySys. The returned ExecuteResult, or a failed one built
 * from a caught exception, is mapped to a status and remark. A report jump page is added when a
 * report id comes back, followed by the list page from getSourcePageParam.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

public class MfgFeeSysImportTask extends DataSysImportBaseTask {
    protected static final Log logger = LogFactory.getLog(MfgFeeSysImportTask.class);


    @Override
    public CalcSettleResult doExecute() {
        Long orgId = this.context.getOrgId();
        String appnum = this.context.getAppnum();
        // Without permission the method returns a failure with a localized message and a null
        // third argument, and nothing is queried.
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, "cad_mfgfeebill", "47156aff000000ac")) {
            return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“制造费用归集”的“新增”权限，请联系管理员。", "MfgFeeSysImportTask_5", "macc-cad-business", new Object[0]), (String)null);
        } else {
            ExecuteResult executeResult = null;

            try {
                // The progress id from the inherited generateProgressId goes to the import helper
                // as its last argument.
                String progressId = generateProgressId();
                // Cost centers are limited to the context's accounting org with status "C" and
                // enable true. A null order and a limit of -1 are passed to queryPrimaryKeys.
                QFilter qFilter = new QFilter("accountorg", "=", orgId);
                qFilter.and("status", "=", "C");
                qFilter.and("enable", "=", true);
                List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), (String)null, -1);
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                // If the org does not enable multiple factories, id 0 is appended. For example,
                // centers c1 and c2 give the helper [c1, c2, 0].
                if (!orgEnableMultiFactory) {
                    costCenterIdList.add(0L);
                }

                Map<String, Object> paramMap = new HashMap(16);
                paramMap.put("appnum", appnum);
                // Only the context's cost account is in the set. Its period id is stored under
                // that account id as a string key, so account 1001 maps "1001" to the period id.
                Set<Long> costAccountSet = new HashSet();
                costAccountSet.add(this.context.getCostaccountId());
                paramMap.put(String.valueOf(this.context.getCostaccountId()), this.context.getPeriodId());
                // A new report object is built on every run and passed to the helper through the
                // map under "report".
                paramMap.put("report", this.initializeReport(this.context.getOrgId(), this.context.getAppnum()));
                executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap, progressId);
                logger.info("制造费用自动归集返回值：" + executeResult);
            } catch (Exception e) {
                // On any exception the error is logged and a failed ExecuteResult is built, with a
                // localized notification embedding e.toString(), so the status mapping below still
                // runs.
                logger.error("制造费用自动归集-引入", e);
                executeResult = new ExecuteResult();
                executeResult.setSuccess(false);
                executeResult.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeSysImportTask_3", "macc-cad-business", new Object[0]), e.toString()));
            }

            CalcSettleResult result = new CalcSettleResult();
            // On success, the first entry of the success info map supplies both remark texts. That
            // map must hold at least one entry, or next() throws.
            if (executeResult.isSuccess()) {
                result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
                Map.Entry<String, String> info = (Map.Entry)executeResult.getSuccessInfo().entrySet().iterator().next();
                result.setRemark(info.getValue());
                result.setRemarkTag(info.getValue());
            } else {
                // A failure defaults to confirm. Only a first false-info entry keyed exactly
                // "Error" raises it to fail, and an empty false-info map leaves the remark unset.
                result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
                if (!executeResult.getFalseInfo().isEmpty()) {
                    Map.Entry<String, String> falseInfo = (Map.Entry)executeResult.getFalseInfo().entrySet().iterator().next();
                    if ("Error".equals(falseInfo.getKey())) {
                        result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
                    }

                    result.setRemark(falseInfo.getValue());
                    result.setRemarkTag(falseInfo.getValue());
                }
            }

            // Whether the report id counts as empty is decided by CadEmptyUtils. Because it is
            // added first, the report link comes before the source list page among the jump pages.
            long colReportId = executeResult.getReportId();
            if (!CadEmptyUtils.isEmpty(Long.valueOf(colReportId))) {
                result.getJumpPages().add(this.getColReportJumpPage(Long.valueOf(colReportId)));
            }

            result.getJumpPages().addAll(this.getSourcePageParam());
            return result;
        }
    }

    /**
     * Fills a new report with the current user, current time, generated numeric id and string bill
     * number, org id and app number. It is used only as a value in paramMap.
     */
    private MfgFeeImportReport initializeReport(Long orgId, String appNum) {
        MfgFeeImportReport report = new MfgFeeImportReport();
        report.setCreator(RequestContext.get().getCurrUserId());
        report.setCreateTime(TimeServiceHelper.now());
        report.setId(ID.genLongId());
        report.setBillNo(ID.genStringId());
        report.setOrgId(orgId);
        report.setAppNum(appNum);
        return report;
    }

    @Override
    protected SettleJumpPage getColReportJumpPage(Long reportId) {
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("归集报告", "MfgFeeSysImportTask_8", "macc-cad-business", new Object[0]));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
        jumpPage.setSourcepage("cad_mfgfee_report");
        jumpPage.getParam().put("id", reportId);
        return jumpPage;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("制造费用归集", "MfgFeeSysImportTask_9", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_mfgfeebill");
        Map<String, Object> param = new HashMap(10);
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
