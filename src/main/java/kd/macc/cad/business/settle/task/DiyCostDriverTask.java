/*
 * Imports custom cost driver values (sca_diycostdriver) for the context org and cost account, and
 * maps the helper's reply into a settlement result. It checks the user's permission, takes a
 * per-org distributed lock, registers a progress id, and collects the org's cost centers through
 * the base class. It then hands all of these to DiyCostDriverServiceHelper.importDiyCostDriver.
 * The reply's type, msg and colReportId fields set the status, remark and jump pages in the same
 * way as the other import tasks.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;

/**
 * 自定义成本动因数值
 *
 */
public class DiyCostDriverTask extends DataSysImportBaseTask {

    protected static final Log logger = LogFactory.getLog(DiyCostDriverTask.class);

    @Override
    public CalcSettleResult doExecute() {
        Long orgId = this.context.getOrgId();
        String appnum = this.context.getAppnum();
        //新增校验
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, "sca_diycostdriver", "47156aff000000ac")) {
            // Returns before the lock is created and acquired, with the sca_diycostdriver list
            // link attached by the base getCalcSettleResult.
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“自定义成本动因数值”的“新增”权限，请联系管理员。", "DiyCostDriverTask_1", "macc-cad-business", new Object[0]), null);
        }
        Map<String, String> resultInfo = null;
        // This lock key is separate from the cost-object import's key, so the two imports for one
        // org do not block each other.
        String lockId = "DiyCostDriverTask" + orgId;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-自定义成本动因数值引入", "DiyCostDriverTask_5", "macc-cad-business", new Object[0]));
        try {
            //为了避免同一组织下发起多次操作，这里需要进行一次锁定
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                // The finally block below still closes the lock on this early return.
                return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                        ResManager.loadKDString("当前组织正在进行自定义成本动因数值引入，请稍候执行。", "DiyCostDriverTask_3", "macc-cad-business", new Object[0]), null);
            }
            //记录进度ID
            String progressId = generateProgressId();
            // Cost centers come straight from the accounting org and may be an empty list; no -1
            // entry is added.
            List<Long> costCenters = getCostCenterByOrg(orgId);
            // The cost account id from the context is passed along with the org, and the progress
            // id ties the helper's work to what getProgress reads.
            resultInfo = DiyCostDriverServiceHelper.importDiyCostDriver(this.context.getOrgId(), this.context.getCostaccountId(), costCenters, null, appnum, progressId, "sca_diycostdriver");
            logger.info("作业数量自动归集返回值：" + resultInfo.toString());
        } catch (Exception e) {
            logger.error("作业数量自动归集-引入", e);
            // On any exception, a fresh map is filled through MsgUtils with the error marker and
            // the exception text, so the mapping below still runs.
            resultInfo = new HashMap<>(10);
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "DiyCostDriverTask_4", "macc-cad-business", new Object[0]), e.toString()), resultInfo);
        } finally {
            lock.close();
        }
        // "error" becomes a failure and "confirm" becomes a confirm status; any other type leaves
        // the status unset.
        String type = resultInfo.get("type");
        CalcSettleResult result = new CalcSettleResult();
        result.setRemarkTag(resultInfo.get("msg"));
        if ("error".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("confirm".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        }
        String colReportId = resultInfo.get("colReportId");
        // CadEmptyUtils skips both a null and an empty report id before Long.valueOf parses it.
        if (!CadEmptyUtils.isEmpty(colReportId)) {
            result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
        }
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }


    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // Links to the sca_diycostdriver list filtered by both the org and the cost account.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("自定义成本动因数值", "DiyCostDriverTask_0", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("sca_diycostdriver");
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
