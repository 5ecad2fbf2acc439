/*
 * Imports completed-output data (cad_factnedoutputbill) for the context org through the
 * factnedOutPutService importCompletion service. The user's permission is checked first, then a
 * progress id is registered and the org's cost centers are collected. All of these are passed to
 * the service, and the reply's type, msg and colReportId fields are mapped into the settlement
 * result. Unlike the other import tasks here, no distributed lock is taken around the call.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * description: 完工产量归集
 *
 */
public class FactnedOutputSysImportTask extends DataSysImportBaseTask {

    protected static final Log logger = LogFactory.getLog(FactnedOutputSysImportTask.class);

    @Override
    public CalcSettleResult doExecute() {
        Long orgId = this.context.getOrgId();
        String appnum = this.context.getAppnum();
        //新增校验
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, "cad_factnedoutputbill", "47156aff000000ac")) {
            // A failure here still carries the cad_factnedoutputbill list link, added by the base
            // getCalcSettleResult.
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“完工产量归集”的“新增”权限，请联系管理员。", "FactnedOutputSysImportTask_0", "macc-cad-business", new Object[0]), null);
        }
        Map<String, String> resultInfo = null;
        // Without a lock, each call runs its own import, and each call also replaces the progress
        // id that getProgress reads.
        try {
            //记录进度ID
            String progressId = generateProgressId();
            // The list comes from the accounting org and may be empty; it is passed to the service
            // as is, with null for the production orgs.
            List<Long> costCenters = getCostCenterByOrg(orgId);
            resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "factnedOutPutService", "importCompletion",
                    new Object[]{null, null, orgId, costCenters, null, appnum, progressId});
            logger.info("完工产量归集返回值：" + resultInfo.toString());
        } catch (Exception e) {
            logger.error("完工产量归集-引入", e);
            // On any exception, including one thrown when logging a null reply, the reply is
            // replaced by a MsgUtils error map so the mapping below still runs.
            resultInfo = new HashMap<>(10);
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "FactnedOutputSysImportTask_3", "macc-cad-business", new Object[0]), e.toString()), resultInfo);
        }
        // "error" becomes a failure and "confirm" becomes a confirm status; any other type leaves
        // the status unset, and msg becomes the remark tag.
        String type = resultInfo.get("type");
        CalcSettleResult result = new CalcSettleResult();
        result.setRemarkTag(resultInfo.get("msg"));
        if ("error".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        }else if ("confirm".equals(type)){
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        }
        String colReportId = resultInfo.get("colReportId");
        // Only a null report id skips the report link; any other value is passed to Long.valueOf.
        if (colReportId != null) {
            result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
        }
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // Links to the cad_factnedoutputbill list filtered by the context org.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("完工产量归集", "FactnedOutputSysImportTask_4", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_factnedoutputbill");
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
