/*
 * Compares collected cost data against its source documents for one or more target bill types,
 * selected by code. Each code is mapped by getResultDataSet to a check service, which is given the
 * shared LogarithmParam and returns either a summary or a detail result DataSet. Each result is
 * tagged with its code in a targetbilltype column, and detail results for several codes are
 * unioned into one DataSet. getCostCenterDiff builds its own parameters, runs the detail check for
 * one code and turns cost-center mapping failures into CollectDiff entries.
 */
package kd.macc.cad.business.numcheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.numcheck.service.BaseNumCheckService;
import kd.macc.cad.business.numcheck.service.FactBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.MatAllocNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.MatBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.PlanBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.PlanResourceNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.ResourceBillNumCheckServiceImpl;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 归集数据核对，入口
 */
public class CollNumCheckHelper {

    /**
     * Business type that marks a cost object rule as built from cost centers; every rule must have
     * it for getCostCenterDiff to run.
     */
    private static final String BIZ_TYPE_RO = "RO";

    /**
     * Returns the summary for the first code only, so {"B","C"} yields the plan-bill summary
     * alone. Returns null when the array is empty or the code has no service.
     */
    public static DataSet queryTotalNumDataSet(LogarithmParam param, String[] targetBills){
        if(targetBills==null || targetBills.length==0){
            return null;
        }
        String billtype = targetBills[0];
        DataSet dataSet = getResultDataSet(param, billtype, false);
        if(dataSet==null){
            return null;
        }
        return dataSet.addField("'"+billtype+"'", "targetbilltype");
    }

    /**
     * Codes that are blank or have no service are skipped. For {"B","X","C"}, B becomes the base
     * set, X is dropped and C is unioned onto B. Returns null if no code yields a result.
     */
    public static DataSet queryDetailConDataSet(LogarithmParam param, String[] targetBills){
        if(targetBills==null || targetBills.length==0){
            return null;
        }else {
            List<DataSet> dataSetList = new ArrayList<>(5);
            DataSet resultDataSet = null;
            for (int i = 0; i < targetBills.length; i++) {
                String billtype = targetBills[i];
                if(CadEmptyUtils.isEmpty(billtype)){
                    continue;
                }
                DataSet dataSet = getResultDataSet(param, billtype, true);
                if(dataSet==null){
                    continue;
                }
                dataSet = dataSet.addField("'"+billtype+"'", "targetbilltype");
                // The first usable result is the base of the union, so the list holds only the
                // sets that come after it.
                if(resultDataSet==null){
                    resultDataSet = dataSet;
                }else {
                    dataSetList.add(dataSet);
                }
            }
            if(resultDataSet!=null && !CadEmptyUtils.isEmpty(dataSetList)){
                resultDataSet = resultDataSet.union(dataSetList.toArray(new DataSet[0]));
            }
            return resultDataSet;
        }
    }

    /**
     * Returns null for a code with no service. The service must receive the parameters before
     * either result method is called.
     */
    public static DataSet getResultDataSet(LogarithmParam param, String billType, boolean isDetail) {
        BaseNumCheckService numService= null;
        switch(billType) {
            case "B" :
                numService = new PlanBillNumCheckServiceImpl();
                break;
            case "C" :
                numService = new FactBillNumCheckServiceImpl();
                break;
            case "D" :
                numService = new ResourceBillNumCheckServiceImpl();
                break;
            case "E" :
                numService = new MatBillNumCheckServiceImpl();
                break;
            case "F" :
                numService = new MatAllocNumCheckServiceImpl();
                break;
            case "PLAN_RESOURCE" :
                numService = new PlanResourceNumCheckServiceImpl();
            default:
                break;
        }
        if(numService==null){
            return null;
        }
        numService.setParam(param);
        if(isDetail){
            return numService.getDetailConResultDs();
        }else {
            return numService.getTotalNumResultDs();
        }
    }

    /**
     * Adds one CollectDiff to diffs for each detail row whose difference reason is a cost-center
     * mapping failure, so diffs must be a mutable list. Nothing is added unless every active cost
     * object rule of the organisation is of type RO.
     */
    public static void getCostCenterDiff(String billType, String daterange, Long accountOrgId, String appNum, List<Long> costCenterIds, List<CollectDiff> diffs, Long planSchemed){
        boolean costObjectRuleAllRoType = isCostObjectRuleAllRoType(accountOrgId);
        if(costObjectRuleAllRoType){
            LogarithmParam logarithmParam = new LogarithmParam();
            logarithmParam.setOrgId(accountOrgId);
            logarithmParam.setPlanSchemeId(planSchemed);
            logarithmParam.setAppnum(appNum);
            // Depends on the org id and app number set just above, because the query filters on
            // both.
            logarithmParam.setIsWareHousePoint(getWareHousePoint(logarithmParam));
            //只校验计算范围内的成本中心
            logarithmParam.setCostCenterIds(costCenterIds);
            // A non-empty range must hold two dates separated by a full-width tilde, for example
            // "2024-01-01～2024-01-31".
            if(!CadEmptyUtils.isEmpty(daterange)){
                //日期范围以全角波浪号分隔
                String[] dateranges = daterange.split("～");
                Date startDate = DateUtils.parseDate(dateranges[0] + " 00:00:00");
                Date endDate = DateUtils.parseShortDate(dateranges[1] + " 00:00:00");
                logarithmParam.setStartDate(startDate);
                logarithmParam.setEndDate(endDate);
            }
            logarithmParam.setShowBizOrg(false);
            // Only the detail rows are used, because they carry the bill number, entry sequence
            // and reason for each row.
            DataSet dataSet = getResultDataSet(logarithmParam, billType, Boolean.TRUE);
            String csNotExistsName =  ResManager.loadKDString("源单未找到匹配的成本中心", "CollNumCheckHelper_0", "macc-cad-business");
            String suCostcenterName = ResManager.loadKDString("请检查成本中心映射来源数据是否正确。", "CollNumCheckHelper_1", "macc-cad-business");
            String reason = ResManager.loadKDString("未匹配到成本中心，请检查单据的成本中心字段是否有值或成本中心已配置映射规则。", "CollNumCheckHelper_2", "macc-cad-business");
            String suggest = ResManager.loadKDString("请检查单据的成本中心或成本中心映射配置规则。", "CollNumCheckHelper_3", "macc-cad-business");
            String srcNoCostCenterMappingDiffName = ResManager.loadKDString("成本中心映射配置错误或者未配置", "CollNumCheckHelper_4", "macc-cad-business");

            if(dataSet!=null){
                for (Row row: dataSet) {
                    // The reasons are compared as text, so a row matches only if its service wrote
                    // exactly one of these loaded strings. All three matching reasons map to the
                    // same reason and suggestion.
                    if(csNotExistsName.equals(row.getString("diffreason"))
                            || suCostcenterName.equals(row.getString("diffreason"))
                            || srcNoCostCenterMappingDiffName.equals(row.getString("diffreason"))){
                        CollectDiff collectDiff = new CollectDiff(row.getString("srcbillno"), row.getInteger("entryseq"), null, reason);
                        collectDiff.setSuggest(suggest);
                        diffs.add(collectDiff);
                    }
                }
            }
        }
    }

    /**
     * 判断成本对象规则是否都是成本中心生成方式（业务类型都是RO）
     */
    private static boolean isCostObjectRuleAllRoType(long orgId) {
        // The parameter is a primitive long, so a null accountOrgId from getCostCenterDiff fails
        // when it is unboxed.
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        // Only rules in status C are checked.
        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype", new QFilter[]{orgQf, billStatusQf});
        for (DynamicObject rule:costObjRule) {
            String bizType = rule.getString("biztype");
            if(!BIZ_TYPE_RO.equals(bizType)){
                return false;
            }
        }
        // Also returns true when the organisation has no active rules at all.
        return true;
    }

    /**
     * Returns true only when a system parameter record for this organisation and app number has
     * the warehouse point flag set. Otherwise it returns false, including when no record exists.
     */
    private static Boolean getWareHousePoint(LogarithmParam logarithmParam){

        // 查询库存管理参数决定仓库规则取值逻辑
        QFilter acctOrgFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
        QFilter whFilter = new QFilter("warehousepoint", "=", true);
        QFilter appNumFilter = new QFilter("appnum", "=", logarithmParam.getAppnum());
         if(QueryServiceHelper.exists("cad_sysparam", new QFilter[]{acctOrgFilter,whFilter,appNumFilter})){
             return true;
        }
        return false;
    }
}
