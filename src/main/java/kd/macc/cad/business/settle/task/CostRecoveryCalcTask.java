/*
 * Runs the actual cost restoration calculation for the current cost account book and returns a
 * CalcSettleResult with links to the reports. doExecute loads the cost parameter, checks
 * permissions and configuration, and may collect permitted production organizations before handing
 * over to reductCalc. reductCalc builds one JSON parameter object. For each production
 * organization, or once for the whole book, it takes a mutex, creates check and calculation
 * reports plus a task record, and calls the remote CostCalcService.reductCalc. The calculation
 * report ids collected along the way drive the report page and the two jump pages, which list the
 * restored materials found in sca_costrecovry.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.TaskHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CostRecoveryCalcTask extends CostRecoveryBaseTask {
    /**
     * Each failed precondition returns a SETTLESUB_FAIL result straight away, so no report or task
     * record is created. The checks run in this order: the cost parameter exists, the calculation
     * permission, the production organizations, then the purchase-in configuration.
     */
    @Override
    public CalcSettleResult doExecute(){

		// 获取成本参数中维护的实际成本还原计算维度
		DynamicObject costParam = getCostParam(context.getOrgId(), context.getCostaccountId(), context.getAppnum());
		if (costParam == null) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
					.loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护。", "CostRecoveryCalcTask_0", "macc-cad-business"), null);

		}
		// 当前用户是否有期末成本还原计算权限
		if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(),
				String.valueOf(context.getOrgId()), false, context.getAppnum(), "sca_factcostreduction",
				"4730fc9f000025ae")) {
			return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“成本还原计算”的“计算”权限，请联系管理员。",
					"CostRecoveryCalcTask_1", "macc-cad-business"), null);

		}
		// 获取生产组织
		List<Long> productOrgs = null;
		String restoredimension =  costParam.getString("restoredimension");
        String restoreCalcRange =  costParam.getString("restorecalcrange");
		// Production organizations are collected only when the dimension is organization plus
		// production organization and the range includes neither transfer bills nor purchase-in
		// bills. Otherwise productOrgs stays null and reductCalc runs a single book-wide
		// calculation.
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)
				&& !restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())
				&& !restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())) {
			productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(),
					"sca_factcostreduction", "4730fc9f000025ae",context.getAppnum());

			// An empty permitted list fails the task here instead of falling back to the book-wide
			// run.
			if (CadEmptyUtils.isEmpty(productOrgs)) {
				return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
						ResManager.loadKDString("未找到有权限的生产组织，请联系管理员。", "CostRecoveryCalcTask_2", "macc-cad-business"), null);

			}
		}
        // 获取采购入库单维度基础资料
        DynamicObjectCollection restoreGetDataRanges = costParam.getDynamicObjectCollection("restoregetdatarange");
        // Only the first entry of restoregetdatarange is examined. An entry with id 0 counts as no
        // related book configured, while an empty collection passes this check.
        if (restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue()) && !restoreGetDataRanges.isEmpty()
                && restoreGetDataRanges.get(0).getLong("fbasedataid.id") == 0) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("实际成本还原计算维度包含采购入库单，需要配置关联账簿。", "CostRecoveryCalcTask_3", "macc-cad-business"), null);
        }
        return reductCalc(restoredimension, restoreCalcRange, restoreGetDataRanges,productOrgs);
    }

    /**
     * 合并期末计算方案参数
     */
    protected void mergeCalParam(JSONObject targetObj, String calParam){
        //方案信息示例：{"entryEntityList":[{"value":"1","key":"isrecalset"}],"appnum":"sca"}
        logger.info("期末成本计算方案信息：{}",calParam);
        // Returns without changing targetObj when the string is empty, lacks entryEntityList or
        // holds an empty array.
        if(StringUtils.isEmpty(calParam)){
            return;
        }
        JSONObject srcObj = JSONObject.fromObject(calParam);
        if(srcObj == null){
            return;
        }
        if(!srcObj.containsKey("entryEntityList")){
            return;
        }
        JSONArray arr = srcObj.getJSONArray("entryEntityList");
        if(arr == null || arr.isEmpty()){
            return;
        }
        for(int i=0;i<arr.size();i++){
            JSONObject jsonObj = arr.getJSONObject(i);
            if(jsonObj == null){
                continue;
            }
            // Only the first entry keyed isrecalset is used, because the loop breaks right after
            // handling it. For example, value "1" puts isUsePreConstr=true; value "0" leaves
            // targetObj unchanged and later entries are not read.
            if(!"isrecalset".equals(jsonObj.get("key"))){
                continue;
            }
            if("1".equals(jsonObj.getString("value"))){
                targetObj.put("isUsePreConstr",true);
            }
            break;
        }
    }

    /**
     * 成本还原计算
     */
    private CalcSettleResult reductCalc(String restoredimension,String restoreCalcRange,DynamicObjectCollection restoreGetDataRanges,List<Long> productOrgs) {
        // Holds the calculation report ids only, not the check report ids. They are used at the
        // end to find the restored materials and to build the report page.
        List<Long> reportIds = new ArrayList<>(10);
        CalcSettleResult result = new CalcSettleResult();

        // step1 获取计算参数
        JSONObject param = getParam(restoredimension, restoreCalcRange, restoreGetDataRanges);

        // step1.1:设置期末参数方案的合并参数
        mergeCalParam(param, this.context.getCalcparam());

        String checkName = ResManager.loadKDString("实际成本还原计算合法性检查", "CostRecoveryCalcTask_4", "macc-cad-business");
        String calcName = ResManager.loadKDString("实际成本还原计算", "CostRecoveryCalcTask_5", "macc-cad-business");
        param.put("appNum", context.getAppnum());
        // The same param object is reused for every organization. manuOrgId, taskRecordId,
        // calcReportId and checkReportId are overwritten on each pass, so every remote call sees
        // the values for its own organization.
        if (productOrgs != null && !productOrgs.isEmpty()) {
            param.accumulate("calcManuOrgIds", productOrgs);
            for (Long prdOrg : productOrgs) {
                // The mutex key joins the account id and the organization id as text, then hashes
                // it. For example, account 100 and organization 7 give the hash of "1007", so
                // different organizations in one book can run side by side.
                String costAccStr = String.valueOf(this.context.getCostaccountId()) + prdOrg;
                boolean mutexFlag =
                        MutexHelper.require("sca_factcostreduction", String.valueOf(costAccStr).hashCode(),
                                "reductcalc", true, new StringBuilder());
                // If any organization is locked, the method returns a failure at once.
                // Organizations after it are skipped, and the statuses already gathered in result
                // are not returned.
                if (!mutexFlag) {
                    return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                            .loadKDString("当前账簿正在进行实际成本还原计算，请稍后执行。", "CostRecoveryCalcTask_6", "macc-cad-business"), null);
                }
                try {
                    // step2 初始化计算报告
                    param.put("manuOrgId", prdOrg);
                    Long checkReportId = TaskHelper.initRedutCalcReport(getCheckTaskId(), param, new Date(), checkName);
                    Long calcReportId = TaskHelper.initRedutCalcReport(CALCTASKID, param, new Date(), calcName);
                    // taskRecordId is the inherited field and is replaced for each organization.
                    // getCalStatus reads the status through this record together with the
                    // calculation report.
                    taskRecordId = TaskHelper.initTaskRecord(CALCTASKID, false);
                    reportIds.add(calcReportId);
                    param.put("taskRecordId", taskRecordId);
                    param.put("calcReportId", calcReportId);
                    param.put("checkReportId", checkReportId);

                    // step3 执行计算
                    String resultInfo = costCalcReductCalc(param.toString());
                    logger.info("成本还原返回{}", resultInfo);
                    // step4 获取计算状态
                    String calcStatus = getCalStatus(calcReportId, taskRecordId);
                    // setResultStatus is called once per organization on the same result object.
                    setResultStatus(result, calcStatus);
                } finally {
                    // The release runs in finally, so the lock is freed even if report creation or
                    // the remote call throws.
                    MutexHelper.release("sca_factcostreduction", "reductcalc",
                            String.valueOf(costAccStr.hashCode()));
                }
            }
            // 无生产组织
        } else {
            // With no production organizations, the lock key is the account id alone, so only one
            // book-wide run per account can hold it.
            String costAccStr = String.valueOf(this.context.getCostaccountId());
            boolean mutexFlag =
                    MutexHelper.require("sca_factcostreduction", String.valueOf(costAccStr).hashCode(),
                            "reductcalc", true, new StringBuilder());
            if (!mutexFlag) {
                return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                        .loadKDString("当前账簿正在进行实际成本还原计算，请稍后执行。", "CostRecoveryCalcTask_6", "macc-cad-business"), null);
            }
            try {
                // step2 初始化计算报告
                Long checkReportId = TaskHelper.initRedutCalcReport(getCheckTaskId(), param, new Date(), checkName);
                Long calcReportId = TaskHelper.initRedutCalcReport(CALCTASKID, param, new Date(), calcName);
                taskRecordId = TaskHelper.initTaskRecord(CALCTASKID, false);
                reportIds.add(calcReportId);
                param.put("taskRecordId", taskRecordId);
                param.put("calcReportId", calcReportId);
                param.put("checkReportId", checkReportId);

                // step3 执行计算
                String resultInfo = (String) DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService",
                        "reductCalc", new Object[]{param.toString()});
                logger.info("成本还原返回{}", resultInfo);
                // step4 获取计算状态
                String calcStatus = getCalStatus(calcReportId, taskRecordId);
                setResultStatus(result, calcStatus);
            } finally {
                MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(costAccStr.hashCode()));
            }
        }

        // reportIds always holds at least one id when this point is reached, because each branch
        // adds one before it can get here.
        String pageName = ResManager.loadKDString("计算报告", "CostRecoveryCalcTask_7", "macc-cad-business");
        // step5 设置报告页面跳转
        setReportPage(result, reportIds, pageName);
        // 添加跳转按钮
        addJumpPages(result, reportIds);
        return result;
    }

    /**
     * Sends the JSON text of the parameters to the remote CostCalcService.reductCalc and returns
     * its string reply. The reply is only logged.
     */
    private String costCalcReductCalc(String costCalcArgs) {
        return (String) DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "reductCalc",
                new Object[]{costCalcArgs});

    }

    /**
     * Both jump pages receive the same hpParam JSON, so the level report and the item report open
     * with the same organization, book, currency, period and material filter.
     */
    private void addJumpPages(CalcSettleResult result, List<Long> reportIds) {

        // 根据计算报告id找到所有的还原物料
        Set<Long> prdIds = getPrdSetByCalcReportId(reportIds);

        SettleJumpPage levelReportPage = new SettleJumpPage();
        levelReportPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        levelReportPage.setName(
                ResManager.loadKDString("成本还原分级表", "CostRecoveryCalcTask_8", "macc-cad-business"));
        levelReportPage.setSourcepage("sca_costredlevelrptnew");
        JSONObject obj = getReportParam(prdIds);
        levelReportPage.getParam().put("hpParam", obj.toString());
        result.getJumpPages().add(levelReportPage);

        SettleJumpPage itemReportPage = new SettleJumpPage();
        itemReportPage.setOpenType(CalcSettleEnum.OPTYPE_REPORT.getValue());
        itemReportPage.setName(
                ResManager.loadKDString("成本还原分项表", "CostRecoveryCalcTask_9", "macc-cad-business"));
        itemReportPage.setSourcepage("sca_costreditemrptnew");
        itemReportPage.getParam().put("hpParam", obj.toString());
        result.getJumpPages().add(itemReportPage);
    }

    /**
     * Builds the report filter from the task context plus the restored material ids.
     */
    private JSONObject getReportParam(Set<Long> prdIds) {
        JSONObject obj = new JSONObject();
        obj.put("orgId", context.getOrgId());
        obj.put("costaccountId", context.getCostaccountId());
        obj.put("currency", context.getCurrencyId());
        obj.put("periodId", context.getPeriodId());
        obj.put("materials", prdIds);
        obj.put("appnum", context.getAppnum());
        return obj;
    }

    /**
     * Reads the material of every sca_costrecovry row whose calcreport is one of the given ids.
     * The HashSet removes duplicates when several rows share a material.
     */
    private Set<Long> getPrdSetByCalcReportId(List<Long> reportIds) {
        String algoKey = "kd.macc.sca.algox.utils.getSucByCalcReportId";
        QFilter qfCalcReport = new QFilter("calcreport", "in", reportIds);
        String selectFields = "material";
        DataSet calcResult = QueryServiceHelper.queryDataSet(algoKey, "sca_costrecovry", selectFields,
                new QFilter[] {qfCalcReport}, null);
        Set<Long> productIds = new HashSet<>();
        for (Iterator<Row> it = calcResult.iterator(); it.hasNext(); ) {
            Row row = it.next();
            productIds.add(row.getLong("material"));
        }
        return productIds;
    }

}
