/*
 * Runs the cost-object import step of the settlement workbench for the context org and turns the
 * import service's reply into a settlement result. It checks the user's permission, then holds a
 * per-org distributed lock while calling the costObjectService importCostObject service. With
 * multi-factory enabled, it scopes the import to the org's production orgs and the cost centers
 * mapped to them; otherwise it uses the org's cost centers. It registers a progress id before the
 * call so getProgress in the base class can report on this run. The reply map's type, msg and
 * colReportId fields decide the status, remark and extra jump pages.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * description:
 *   成本对象引入
 */
public class CostobjectSysImportTask extends DataSysImportBaseTask {

    protected static final Log logger = LogFactory.getLog(CostobjectSysImportTask.class);

    @Override
    public CalcSettleResult doExecute() {
        Long orgId = this.context.getOrgId();
        String appnum = this.context.getAppnum();
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum,"cad_costobject", "47156aff000000ac")){
            // The permission check runs before any lock is taken, so a user without rights never
            // blocks others; this failure result still gets the list link through the overridden
            // getCalcSettleResult.
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),ResManager.loadKDString("无“成本核算对象”的“新增”权限，请联系管理员。", "CostobjectSysImportTask_0", "macc-cad-business", new Object[0]),null);
        }
        Map<String,String> resultInfo = null;
        // The lock key includes the org id, so imports for the same org exclude each other while
        // different orgs run in parallel.
        String lockId = "CostObjectOperExecutor" + orgId;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-成本对象引入","CostobjectSysImportTask_6","macc-cad-business",new Object[0]));
        try{
            //为了避免同一组织下发起多次操作，这里需要进行一次锁定
            boolean isLocked = lock.tryLock();
            if (!isLocked){
                // This return sits inside the try block, so the finally block still closes the
                // lock even though tryLock did not acquire it.
                return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("当前组织正在进行成本对象引入，请稍候执行。", "CostobjectSysImportTask_2", "macc-cad-business", new Object[0]),null);
            }
            //记录进度ID
            String progressId =generateProgressId();
            // Multi-factory orgs pass both the cost centers and the production org ids to the
            // service; the single-org branch passes null for the production orgs.
            if (OrgHelper.isOrgEnableMultiFactory(this.context.getOrgId())){
                List<Long> manuOrgIds = OrgHelper.getProOrgsByOrgEntity(this.context.getOrgId(), "cad_costobject",this.context.getAppnum());
                // When no mapped cost center qualifies, this set holds only -1 rather than being
                // empty.
                Set<Long> ccIds = getCenterIdsByManuOrgIds(orgId, manuOrgIds, appnum);
                resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                        new Object[]{null, null, orgId,new ArrayList<>(ccIds),manuOrgIds,appnum,progressId});
                logger.info("成本核算对象自动归集返回值："+resultInfo.toString());
            }else {
                // A different source from the base class's getCostCenterByOrg: this list comes
                // from OrgHelper.getCostCentersByOrg, and no -1 entry is added when it is empty.
                List<Long> ccIds =OrgHelper.getCostCentersByOrg(orgId);
                resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                        new Object[]{null, null, orgId,new ArrayList<>(ccIds),null,appnum,progressId});
                logger.info("成本核算对象自动归集返回值："+resultInfo.toString());
            }
        }catch (Exception e){
            logger.error("成本核算对象-引入",e);
            // Any failure, including an exception thrown while logging a null reply, is turned
            // into a result map built by MsgUtils under the error marker, so the code after the
            // try block always has a map to read.
            resultInfo=new HashMap<>(10);
            MsgUtils.putMsg2Map("error",String.format(ResManager.loadKDString("导入失败：%s。", "CostobjectSysImportTask_3", "macc-cad-business", new Object[0]),e.toString()),resultInfo);
        }finally {
            lock.close();
        }
        // "error" maps to a failure and "confirm" maps to a confirm status. Any other type leaves
        // the status unset on the new result, while the msg value still becomes the remark tag.
        String type = resultInfo.get("type");
        CalcSettleResult result = new CalcSettleResult();
        result.setRemarkTag(resultInfo.get("msg"));
        if ("error".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        }else if ("confirm".equals(type)){
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        }
        String colReportId = resultInfo.get("colReportId");
        // A collection report id is turned into a bill jump page placed before the list page; a
        // missing id adds only the list page.
        if (colReportId != null) {
            result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
        }
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // Links to the cad_costobject list filtered by the context org, marked with the HyperLink
        // source.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本核算对象", "CostobjectSysImportTask_5", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_costobject");
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }

}
