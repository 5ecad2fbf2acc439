/*
 * Works out how a cost update changes the value of work in process at period end, and writes that
 * change in two places. genProCostInfo rebuilds the established bill's "productentry" rows from
 * the difference DataSet built by getDiffData. genCalcResult then adds up those rows for each org,
 * book, cost center and cost object, and saveWipCalcData appends matching difference rows to the
 * loaded sca_calcresult records and saves them. getDiffData joins the period-end WIP amounts and
 * quantities from calc results with unit prices taken from simulation or tracking results, uses
 * purchase prices where no price is found, and adds rows that have a price but no WIP. Both public
 * methods swap updateBill's "targetcosttype" to each attached cost type and then put it back,
 * because the filters read it from the bill. genCalcResult reads the entries that genProCostInfo
 * has written, so the two must run in that order.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 生产成本更新处理类
 */
public class ProdCostProcessor {
    /**
     * Records failures while the difference data is built, together with the calc-result filter
     * text and the tracking SQL, at info level.
     */
    private Log logger = LogFactory.getLog(ProdCostProcessor.class);

    /**
     * 取出差异信息，生成生产成本分录信息
     * @param updateBill <br/>
     * <pre>成本更新单</pre>
     * @param establishedBill <br/>
     * <pre>成本核算方案</pre>
     */
    public void genProCostInfo(DynamicObject updateBill,DynamicObject establishedBill){
        // 获取成本核算单生产成本分录
        DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("productentry");
        // The entries are cleared before any early return, so every call rebuilds the tab from
        // scratch, and a skipped update leaves the tab empty rather than holding stale rows.
        entrys.clear();
        // 判断生产成本页签是否需要参与更新
        boolean isAutoEndPeriodCal = CostUpdateHelper.isAutoEndPeriodCalPage();
        // If the helper says period-end WIP is not calculated automatically, the production cost
        // tab stays empty.
        if(Boolean.FALSE.equals(isAutoEndPeriodCal)){
            // 不自动计算期末在产品，生产成本页签不参与更新
            return;
        }
        // isNeedProdData returns true when the update is by period and some org/book's current
        // period differs from the bill's effect period; in that case no entries are produced.
        if(Boolean.TRUE.equals(isNeedProdData(establishedBill))){
            // 当期还没有生成生产成本所必要的数据
            return;
        }
        DataSet diffDataSet = null;
        // The original target cost type is kept here because the loop below overwrites it on
        // updateBill, and getDiffData and getwipcalcRsFilter read the type from the bill. It is
        // restored on both the normal path and the exception path.
        DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
        try {
            // 获取目标成本类型差异信息
            diffDataSet = getDiffData(updateBill,establishedBill);
            DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
            // Each attached target cost type is set on the bill in turn, and its differences are
            // added to the main set, so the entries cover the main type and every attached type.
            for(DynamicObject attachTargetCostType:attachTargetCostTypes) {
                updateBill.set("targetcosttype",attachTargetCostType.getDynamicObject("fbasedataid"));
                //获取目标成本类型的差异信息
                DataSet attachdiffDataSet = getDiffData(updateBill,establishedBill);
                // Null or empty results for an attached type are skipped, so only real differences
                // are merged.
                if(attachdiffDataSet !=null && !attachdiffDataSet.isEmpty()) {
                    diffDataSet = DataSetUtils.union(diffDataSet,attachdiffDataSet);
                }
            }
            updateBill.set("targetcosttype",originalTargetCostType);
        } catch (Exception ex) {
            // Any failure while building or merging is logged. The bill's cost type is put back,
            // and the method returns with productentry left empty.
            logger.error(ex);
            updateBill.set("targetcosttype",originalTargetCostType);
            DataSetUtils.colse(diffDataSet);
            return;
        }
        // There is nothing to write when no type produced differences.
        if(diffDataSet==null || diffDataSet.isEmpty()) {
            return ;
        }
        // 构造分录值
        int amtprecision = establishedBill.getInt("srccosttype.currency.amtprecision");
        // A row whose calc basis is unchanged gives one entry. A row whose basis differs gives up
        // to two entries: the old value taken out and the new value put in.
        for ( Row row : diffDataSet) {
            // A null calc basis is treated as an empty string, so a null basis and an empty basis
            // compare as equal and the comparison never throws.
            String oldClacBasis = row.getString("oldcalcbasis")==null?"":row.getString("oldcalcbasis");
            String newClacBasis = row.getString("newcalcbasis")==null?"":row.getString("newcalcbasis");
            // Unchanged basis: one entry holds the old cost, the new cost and their difference,
            // with the old cost level. For example, oldcost 80, newcost 100 and diffcost 20 are
            // written as 80.00, 100.00 and 20.00 at precision 2.
            if (oldClacBasis.equals(newClacBasis)) {
                DynamicObject entry = entrys.addNew();
                entry.set("org_id",row.get("orgid"));
                entry.set("period_id",row.get("periodid"));
                entry.set("costaccountbook_id",row.get("costaccountid"));
                entry.set("costcenter_id",row.get("costcenterid"));
                entry.set("costobject_id",row.get("costobjectid"));
                entry.set("manuorg_id",row.get("manuorgid"));
                entry.set("procelement_id",row.get("elementid"));
                entry.set("procsubelement_id",row.get("subelementid"));
                entry.set("prosubmaterial_id",row.get("submaterialid"));
                entry.set("promatversion_id",row.get("submatverid"));
                entry.set("proauxpty_id",row.get("subauxptyid"));
                entry.set("prokeycolid_id",row.get("subkeycolid"));
                entry.set("resource_id",row.get("resourceid"));
                entry.set("costlevel",row.get("oldcostlevel"));
                entry.set("calcbasis",newClacBasis);
                entry.set("productcost",convertBigDecimal(row.getBigDecimal("oldcost"),amtprecision));
                entry.set("updatedcost",convertBigDecimal(row.getBigDecimal("newcost"),amtprecision));
                entry.set("updatediff",convertBigDecimal(row.getBigDecimal("diffcost"),amtprecision));
                continue;
            }
            BigDecimal oldCost;
            BigDecimal newCost;
            DynamicObject entry;
            // A null old cost becomes zero after rounding.
            oldCost = convertBigDecimal(row.getBigDecimal("oldcost"),amtprecision);
            // 老值存在前插入变更前的老值
            if(BigDecimal.ZERO.compareTo(oldCost) !=0){
                entry = entrys.addNew();
                entry.set("org_id",row.get("orgid"));
                entry.set("period_id",row.get("periodid"));
                entry.set("costaccountbook_id",row.get("costaccountid"));
                entry.set("costcenter_id",row.get("costcenterid"));
                entry.set("costobject_id",row.get("costobjectid"));
                entry.set("manuorg_id",row.get("manuorgid"));
                entry.set("procelement_id",row.get("elementid"));
                entry.set("procsubelement_id",row.get("subelementid"));
                entry.set("prosubmaterial_id",row.get("submaterialid"));
                entry.set("promatversion_id",row.get("submatverid"));
                entry.set("proauxpty_id",row.get("subauxptyid"));
                entry.set("prokeycolid_id",row.get("subkeycolid"));
                entry.set("resource_id",row.get("resourceid"));
                entry.set("costlevel",row.get("oldcostlevel"));
                entry.set("calcbasis",oldClacBasis);
                entry.set("productcost",oldCost);
                entry.set("updatedcost",BigDecimal.ZERO);
                entry.set("updatediff",BigDecimal.ZERO.subtract(oldCost));
            }
            // 插入变更后的新值
            newCost = convertBigDecimal(row.getBigDecimal("newcost"),amtprecision);
            // 新值存在插入新值
            if(BigDecimal.ZERO.compareTo(newCost) ==0 ){
                continue;
            }
            entry = entrys.addNew();
            entry.set("org_id",row.get("orgid"));
            entry.set("period_id",row.get("periodid"));
            entry.set("costaccountbook_id",row.get("costaccountid"));
            entry.set("costcenter_id",row.get("costcenterid"));
            entry.set("costobject_id",row.get("costobjectid"));
            entry.set("manuorg_id",row.get("manuorgid"));
            entry.set("procelement_id",row.get("elementid"));
            entry.set("procsubelement_id",row.get("subelementid"));
            entry.set("prosubmaterial_id",row.get("submaterialid"));
            entry.set("promatversion_id",row.get("submatverid"));
            entry.set("proauxpty_id",row.get("subauxptyid"));
            entry.set("prokeycolid_id",row.get("subkeycolid"));
            entry.set("resource_id",row.get("resourceid"));
            // The new-value entry takes the new cost level and the new calc basis, and the
            // old-value entry keeps the old ones, so each half is labelled with its own level.
            entry.set("costlevel",row.get("newcostlevel"));
            entry.set("calcbasis",newClacBasis);
            entry.set("productcost",BigDecimal.ZERO);
            entry.set("updatedcost",newCost);
            entry.set("updatediff",newCost);
        }
        // 关闭dataset
        DataSetUtils.colse(diffDataSet);

        // Called once, after all entries are added, so the references set through the *_id fields
        // are loaded in a single batch. genCalcResult later reads properties such as
        // procelement.masterid and costlevel from these entries.
        BusinessDataServiceHelper.loadRefence(entrys.toArray(new DynamicObject[0]),entrys.getDynamicObjectType());
    }

    /**
     * 生成生产成本部分的计算结果单信息
     * @param updateBill <br/>
     * <pre>成本更新单</pre>
     * @param establishedBill <br/>
     * <pre>成本核算方案</pre>
     */
    public void genCalcResult(DynamicObject updateBill,DynamicObject establishedBill){
        // Reads the entries written by genProCostInfo, so that method must have run on the same
        // establishedBill first.
        DynamicObjectCollection prodCostEntrys = establishedBill.getDynamicObjectCollection("productentry");
        // 汇总差异信息 Map<核算组织@账簿@成本中心@成本对象, Map<数据类型@各维度标识, 金额>>
        Map<String,Map<String,BigDecimal>> prodCostDiffInfoMap =new HashMap<>();
        for(DynamicObject prodCostEntry: prodCostEntrys){
            String key,calcBasis,diffInfoKey,diffInfoKey1;
            StringBuilder sb = new StringBuilder();
            // The four ids are each followed by '@'; for example, org 100, book 200, center 300
            // and object 400 give "100@200@300@400@". saveWipCalcData builds the same key from the
            // calc-result header in the same order, and a difference is applied only when the two
            // keys are equal.
            List<String> keyFields = Arrays.asList("org.id","costaccountbook.id","costcenter.id","costobject.id");
            int index = 0;
            while(index < keyFields.size()){
                sb.append(prodCostEntry.getString(keyFields.get(index))).append("@");
                index++;
            }
            key = sb.toString();

            // An empty calc basis is stored as "0" so that the last key segment is never empty.
            // String.split drops trailing empty strings, so an empty last segment would leave the
            // split array too short in saveWipCalcData, which turns "0" back into "".
            calcBasis = ("".equals(prodCostEntry.getString("calcbasis")))?"0":prodCostEntry.getString("calcbasis");
            // 维度顺序：数据类型@元素@子元素@子材料@子材料版本@子辅助属性@资源@成本级别@计算依据
            diffInfoKey = "2@"+ prodCostEntry.getString("procelement.masterid")+ "@"
                    + prodCostEntry.getString("procsubelement.masterid")+ "@"
                    + prodCostEntry.getString("prosubmaterial.masterid")+ "@"
                    + prodCostEntry.getString("promatversion.id")+ "@"
                    + prodCostEntry.getString("proauxpty.id")+ "@"
                    + prodCostEntry.get("resource.masterid")+"@"
                    + prodCostEntry.getString("costlevel")+"@"
                    + calcBasis;
            diffInfoKey1 = "1@"+ prodCostEntry.getString("procelement.masterid")+ "@"
                    + prodCostEntry.getString("procsubelement.masterid")+ "@"
                    + prodCostEntry.getString("prosubmaterial.masterid")+ "@"
                    + prodCostEntry.getString("promatversion.id")+ "@"
                    + prodCostEntry.getString("proauxpty.id")+ "@"
                    + prodCostEntry.get("resource.masterid")+"@"
                    + prodCostEntry.getString("costlevel")+"@"
                    + calcBasis;
            BigDecimal diffcost = prodCostEntry.getBigDecimal("updatediff");
            // 差异为0，不处理
            if( BigDecimal.ZERO.compareTo(diffcost)==0){
                continue;
            }
            // The first entry for a cost object creates its inner map. Later entries with the same
            // dimensions are added together; for example, differences of 5.00 and 7.50 become
            // 12.50 under both data-type keys.
            if(!prodCostDiffInfoMap.containsKey(key)){
                Map<String,BigDecimal> diffInfos = new HashMap<>();
                diffInfos.put(diffInfoKey,diffcost);
                diffInfos.put(diffInfoKey1,diffcost);
                prodCostDiffInfoMap.put(key,diffInfos);
            }else{
                prodCostDiffInfoMap.get(key).merge(diffInfoKey,diffcost,BigDecimal::add);
                prodCostDiffInfoMap.get(key).merge(diffInfoKey1,diffcost,BigDecimal::add);
            }
        }
        // 保存计算结果单信息
        saveWipCalcData(updateBill , prodCostDiffInfoMap);
        // 多成本类型
        DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
        // The same difference map is applied to each attached cost type. Only the bill's
        // targetcosttype changes, and that changes which calc results getwipcalcRsFilter selects,
        // so the same amounts are posted to each type's results before the original type is
        // restored.
        DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
        for(DynamicObject attachTargetCostType:attachTargetCostTypes) {
            updateBill.set("targetcosttype",attachTargetCostType.getDynamicObject("fbasedataid"));
            saveWipCalcData(updateBill , prodCostDiffInfoMap);
        }
        updateBill.set("targetcosttype",originalTargetCostType);
    }

    /**
     * 根据查询条件获取实际成本计算结果单信息，然后根据生产成本部分金额差异修改单据头、各分录行信息
     * @param updateBill
     * @param prodCostDiffInfoMap <br/>
     * <pre>Map<成本核算单组织@账户@成本中心@成本对象,<元素级别维度标识@金额>></pre>
     */
    private void saveWipCalcData(DynamicObject updateBill,Map<String,Map<String,BigDecimal>> prodCostDiffInfoMap){
        // 获取实际成本计算结果单查询条件
        QFilter filter = getwipcalcRsFilter(updateBill,new ArrayList<>(1));
        if(filter==null){
            return;
        }
        // Full objects are loaded rather than queried, because new entry rows are appended to them
        // and the whole records are saved back below.
        DynamicObject[] wipCalcResults = BusinessDataServiceHelper.load("sca_calcresult","org,costaccount.id,period.id,costcenter.id,costobject.id," +
                "entryentity.element,entryentity.subelement,entryentity.pdstartamount,entryentity.pdendamount,entryentity.datatype,entryentity.caltype,entryentity.difftype,entryentity.obj," +
                "entryentity.producttype,entryentity.material,entryentity.auxpty,entryentity.matversion,entryentity.resource,entryentity.costlevel,entryentity.calcbasis," +
                "entryentity.pdcurramount,entryentity.pdendamount,entryentity.costupdatediffamt",new QFilter[]{filter});
        if(CadEmptyUtils.isEmpty(wipCalcResults)){
            return;
        }
        // 1.遍历实际成本计算结果集合、在新增状态下处理后保存数据
        for(DynamicObject wipCalcResult:wipCalcResults){
            String key;
            // The header's cost object id is copied into the "obj" field of every difference row
            // added under this result.
            Long costObjectId = wipCalcResult.getLong("costobject.id");
            DynamicObjectCollection wipCalcResultEntrys = wipCalcResult.getDynamicObjectCollection("entryentity");
            StringBuilder sb = new StringBuilder();
            List<String> keyFields = Arrays.asList("org.id","costaccount.id","costcenter.id","costobject.id");
            int index = 0;
            while(index < keyFields.size()){
                sb.append(wipCalcResult.getString(keyFields.get(index))).append("@");
                index++;
            }
            key = sb.toString();
            // 修改对象
            if(prodCostDiffInfoMap.containsKey(key)){
                Map<String,BigDecimal> diffInfos = prodCostDiffInfoMap.get(key);
                if(diffInfos==null || diffInfos.size() ==0){
                    continue;
                }
                for (Map.Entry<String,BigDecimal> entrySet : diffInfos.entrySet()){
                    BigDecimal diffcost = entrySet.getValue();
                    if(diffcost==null || BigDecimal.ZERO.compareTo(diffcost) ==0){
                        continue;
                    }
                    // The split gives nine parts in the order the key was built: [0] data type,
                    // [1] element, [2] subelement, [3] material, [4] material version, [5] aux
                    // property, [6] resource, [7] cost level, [8] calc basis.
                    String [] diffInfosStrs = entrySet.getKey().split("@");
                    // 成本对象下新增差异行
                    DynamicObject entry = wipCalcResultEntrys.addNew();
                    entry.set("caltype",1);  // 数据来源
                    entry.set("datatype",diffInfosStrs[0]); // 数据类型
                    entry.set("difftype", "3"); // 差异类型
                    entry.set("obj",costObjectId); // 成本对象
                    entry.set("producttype","C");// 产品类型
                    entry.set("element",diffInfosStrs[1]);
                    entry.set("subelement",diffInfosStrs[2]);
                    // The text "null", produced when a reference was missing, becomes 0L for
                    // material, aux property, material version and resource.
                    entry.set("material","null".equals(diffInfosStrs[3])?0L:diffInfosStrs[3]);
                    entry.set("auxpty","null".equals(diffInfosStrs[5])?0L:diffInfosStrs[5]);
                    entry.set("matversion","null".equals(diffInfosStrs[4])?0L:diffInfosStrs[4]);
                    entry.set("resource","null".equals(diffInfosStrs[6])?0L:diffInfosStrs[6]);
                    entry.set("costlevel",diffInfosStrs[7]);
                    // Turns the "0" written for an empty calc basis in genCalcResult back into an
                    // empty string.
                    entry.set("calcbasis","0".equals(diffInfosStrs[8])?"":diffInfosStrs[8]);
                    // The same difference is written as the current amount, the ending amount and
                    // the cost-update difference.
                    entry.set("pdcurramount",diffcost);
                    entry.set("pdendamount",diffcost);
                    entry.set("costupdatediffamt",diffcost);
                }
                // 对头上、差异行上的dataType=2的合计项进行处理
                BigDecimal totalDiff = BigDecimal.ZERO;
                BigDecimal pdendTotalDiff = BigDecimal.ZERO;
                BigDecimal pdCurrTotalDiff = BigDecimal.ZERO;
                DynamicObject totalEntry =null;
                for(DynamicObject wipCalcResultEntry : wipCalcResultEntrys){
                    if("3".equals(wipCalcResultEntry.getString("difftype")) && "2".equals(wipCalcResultEntry.getString("datatype"))){
                        // 成本更新差异金额合计
                        totalDiff = totalDiff.add(wipCalcResultEntry.getBigDecimal("pdendamount"));
                    }
                    if("2".equals(wipCalcResultEntry.getString("datatype"))){
                        pdendTotalDiff = pdendTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdendamount"));
                        pdCurrTotalDiff = pdCurrTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdcurramount"));
                    }
                    // The caltype "5" row receives the totals. If several rows have caltype "5",
                    // the last one seen is used.
                    if("5".equals(wipCalcResultEntry.getString("caltype"))){
                        totalEntry = wipCalcResultEntry;
                    }
                }
                // When no caltype "5" row exists, the new rows are still saved but no total row is
                // updated.
                if(totalEntry!=null){
                    totalEntry.set("costupdatediffamt",totalDiff);
                    totalEntry.set("pdendamount",pdendTotalDiff);
                    totalEntry.set("pdcurramount",pdCurrTotalDiff);
                }
            }
        }
        // 保存数据
        SaveServiceHelper.save(wipCalcResults);
    }

    /**
     * 获取计算结果单过滤条件，同时收集成本对象过滤条件
     * @param updateBill <br/>
     * <pre>成本更新单</pre>
     * @return 计算结果单过滤条件
     */
    private QFilter getwipcalcRsFilter(DynamicObject updateBill, List<QFilter> costObjectFilters){
        // 获取目标成本类型对应的成本账簿
        DynamicObject targetCostType = updateBill.getDynamicObject("targetcosttype");
        // A one-element set is built because the cost-type helpers here take sets of ids.
        Set<Long> targetCostTypeIds = new HashSet<>(5);
        targetCostTypeIds.add(targetCostType.getLong("id"));
        // The books linked to the target cost type bound every later query; without any books
        // there is no filter.
        Set<Long> costaccountIds = CostTypeHelper.getCostAcctIdSetFromCostType(targetCostTypeIds);
        if(CadEmptyUtils.isEmpty(costaccountIds)){
            return null;
        }

        // 只取已完成初始化的组织+账簿
        QFilter costaccountFilter = new QFilter("entryentity.costaccount","in",costaccountIds);
        QFilter isInitFilter = new QFilter("entryentity.isinit","=",'1');
        DynamicObjectCollection startstdcosts = QueryServiceHelper.query("sca_startstdcost","org.masterid orgid,entryentity.costaccount.id costaccountid",new QFilter[]{costaccountFilter,isInitFilter});

        if(CadEmptyUtils.isEmpty(startstdcosts)){
            return null;
        }
        QFilter filter = null;
        // 生成条件过滤语句
        for(DynamicObject startstdcost:startstdcosts){
            // Builds an OR of (org AND book) pairs. For example, pairs (A,B1) and (A,B2) give
            // (org=A and book=B1) or (org=A and book=B2). QFilter.or adds to the first pair's
            // filter object, which is the one kept.
            QFilter itemFilter = new QFilter("org", "=", startstdcost.getLong("orgid"));
            itemFilter.and("entry.costaccount","=",startstdcost.getLong("costaccountid"));
            if(filter==null){
                filter = itemFilter;
            }else {
                filter.or(itemFilter);
            }
        }

        // 获取组织+成本账户+当期
        DynamicObjectCollection sysCtrlInfos = QueryServiceHelper.query("cal_sysctrlentity","id,org.id orgid,entry.costaccount.id costaccountid, entry.currentperiod currentperiod",new QFilter[]{filter});
        if(CadEmptyUtils.isEmpty(sysCtrlInfos)){
            return null;
        }
        // 获取多工厂工单的成本类型+组织下生产组织
        Map<String, List<Long>> multFactoryManu = getMultFactoryManuInfo(targetCostTypeIds);
        // The builder only collects a readable form of the filter for the info log.
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("成本更新-生产成本页签计算结果单过滤条件：" ,
                "ProdCostProcessor_0", "macc-cad-business", new Object[0]));
        // The filter is reset and built again, this time on the calc-result fields org,
        // costaccount and period.
        filter = null;
        QFilter itemFilter,costObjectFilter;
        for(DynamicObject sysCtrlInfo : sysCtrlInfos){
            itemFilter = new QFilter("org", "=", sysCtrlInfo.getLong("orgid"));
            // A parallel filter on the cost-object entity (org, plus manuorg when restricted) is
            // built for each control row and passed back through costObjectFilters for
            // getDiffData.
            costObjectFilter = new QFilter("org", "=", sysCtrlInfo.getLong("orgid"));
            sb.append("\r\n").append("org = ").append(sysCtrlInfo.getLong("orgid"));
            itemFilter.and("costaccount","=",sysCtrlInfo.getLong("costaccountid"));
            sb.append("\r\n").append("costaccount = ").append(sysCtrlInfo.getLong("costaccountid"));
            itemFilter.and("period","=",sysCtrlInfo.getLong("currentperiod"));
            sb.append("\r\n").append("period = ").append(sysCtrlInfo.getLong("currentperiod"));
            // The order is book then org, matching the key written in getMultFactoryManuInfo; for
            // example, book 10 and org 20 look up "10#20#".
            String[] values = {sysCtrlInfo.getString("costaccountid"),sysCtrlInfo.getString("orgid")};
            // 多工厂
            List<Long> manuOrgIds = multFactoryManu.get(getKeyInfo(values));
            // With multiple factories, both the calc results and the cost objects are limited to
            // the manufacturing orgs found for that book and org.
            if(!CadEmptyUtils.isEmpty(manuOrgIds)){
                itemFilter.and("costobject.manuorg","in",manuOrgIds.toArray());
                sb.append("\r\n").append("costobject.manuorg in ").append(StringUtils.join(manuOrgIds.toArray(),","));
                costObjectFilter.and("manuorg","in",manuOrgIds.toArray());
            }
            if(filter==null){
                filter = itemFilter;
            }else {
                filter.or(itemFilter);
            }
            // One cost-object filter is added for each control row, with or without a
            // manufacturing-org restriction, so the caller can OR them together.
            costObjectFilters.add(costObjectFilter);
        }
        logger.info(sb.toString());
        return filter;
    }

    /**
     * 获取生产成本差异数据：计算结果单期末在产数据与更新后的单价关联，求出差异信息
     * @param updateBill
     * @param establishedBill
     * @return
     */
    private DataSet getDiffData(DynamicObject updateBill,DynamicObject establishedBill){
        // 获取成本核算参与更新成本的成本要素+辅助属性列表
        DynamicObjectCollection costEntityColl = establishedBill.getDynamicObjectCollection("costupdateentry");
        // Read from updateBill, so inside genProCostInfo's loop this is the attached cost type
        // currently set on the bill.
        Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
        Set<Long> keyColIds = new HashSet<>(16);
        // Only costupdateentry rows of the target cost type give key columns, and only cost
        // objects whose computed key is in this set are priced.
        for(DynamicObject costentity : costEntityColl){
            // 只考虑目标成本核算类型成本要素结果
            if(targetCostTypeId.equals( costentity.getLong("costtype.id") )){
                keyColIds.add(costentity.getLong("keycolid.id"));
            }
        }
        if(CadEmptyUtils.isEmpty(keyColIds)){
            return null;
        }
        // 获取更新方式
        Tuple<Boolean, Boolean> updateWay = CostUpdateEstablishedHelper.getUpdateWay(updateBill.getLong("id"));
        // 源成本核算类型
        Long srcCostTypeId = establishedBill.getLong("srccosttype.id");
        // Used as the query key for both the calc-result and simulation DataSet queries.
        String algokey = "kd.macc.cad.formplugin.costestablished.ProdCostProcessor.getDiffData";

        // 计算结果单数据集获取
        // 1.获取实际成本计算结果单过滤条件
        List<QFilter> costObjectFilters = new ArrayList<>(1);
        // Also fills costObjectFilters with one org (+manuorg) filter per current-period control
        // row.
        QFilter wipcalcRsFilter = getwipcalcRsFilter(updateBill,  costObjectFilters);
        if(wipcalcRsFilter==null ){
            return null;
        }
        // 2.获取成本对象范围
        QFilter objectFilter = null;
        // ORs the cost-object filters together. As with the calc-result filter, the first filter
        // in the list is extended in place.
        for(QFilter costObjectFilter:costObjectFilters){
            if(objectFilter==null){
                objectFilter = costObjectFilter;
            }else {
                objectFilter.or(costObjectFilter);
            }
        }

        // Only cost objects with bizstatus "A" are read.
        QFilter[] filters = new QFilter[]{objectFilter,new QFilter("bizstatus","=","A")};
        String selectFields = "id,org,manuorg,material,bomversion,auxpty,configuredcode,tracknumber,projectnumber,lot";
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", selectFields, filters);
        List<Long> costObjectIds = new ArrayList<>(costObjects.size());
        // 3. 成本对象关联成本更新单的单据成本要素关联
        RowMeta rowMeta = getCostObjectRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] rowFields = rowMeta.getFields();
        Object [] rowData =null;
        // For each cost object, a key is computed from material, BOM version, aux property,
        // project, track number, configured code and lot. Matching objects are kept both as ids
        // for the calc-result filter and as rows for the keycolid join.
        for(DynamicObject costObject:costObjects){
            // 计算key值
            Map<String, Object> values = new HashMap<>(7);
            values.put("material", costObject.getLong("material"));
            values.put("matvers", costObject.getLong("bomversion"));
            values.put("auxproperty", costObject.getLong("auxpty"));
            values.put("project", costObject.getLong("projectnumber"));
            values.put("tracknumber", costObject.getLong("tracknumber"));
            values.put("configuredcode", costObject.getLong("configuredcode"));
            values.put("lot", costObject.getString("lot"));
            Long keyColId = CalcKeyHelper.getCalcKey(values,new ArrayList<>(1), false).getId();
            if(keyColIds.contains(keyColId)){
                costObjectIds.add(costObject.getLong("id"));
                // Row positions come from getCostObjectRowMeta by field name, so the order of
                // fields there does not matter here.
                rowData = new Object[rowFields.length];
                rowData[rowMeta.getFieldIndex("costobject")] = costObject.getLong("id");
                rowData[rowMeta.getFieldIndex("org")] = costObject.getLong("org");
                rowData[rowMeta.getFieldIndex("manuorg")] = costObject.getLong("manuorg");
                rowData[rowMeta.getFieldIndex("keycolid")] = keyColId;
                dataList.add(rowData);
            }
        }
        // No cost object of the allowed key columns means no differences.
        if(CadEmptyUtils.isEmpty(costObjectIds) || CadEmptyUtils.isEmpty(dataList)){
            return null;
        }

        DataSet costObjectDataSet=null;
        try {
            // Builds an in-memory DataSet from the matching rows. A failure is logged, and the
            // method goes on to query the calc results.
            costObjectDataSet =  Algo.create("macc.cad.ProdCostProcessor.getCostObjectDataSet").createDataSet(dataList.iterator(),rowMeta);
        } catch (Exception ex) {
            logger.error(ex);
            if(costObjectDataSet !=null){
                costObjectDataSet.close();
            }
        }
        //计算结果单数据集获取
        filters = new QFilter[]{wipcalcRsFilter ,new QFilter("costobject","in",costObjectIds)
                ,new QFilter("entryentity.caltype","in", Arrays.asList("1","3"))
                ,new QFilter("entryentity.datatype","=","2")};
        // Returns one row per calc-result entry. newcost and stdcost are constant zero columns,
        // and the old cost level and calc basis come from the entry.
        DataSet calcResultDataSet = QueryServiceHelper.queryDataSet(algokey,"sca_calcresult",
                "org.id orgid,costaccount.id costaccountid,period.id periodid,costcenter.id costcenterid,costobject.id costobjectid,costobject.manuorg manuorgid,costobject.material.id materialid,costobject.bomversion.id matverid,costobject.auxpty.id auxptyid,"
                +"entryentity.material.masterid submaterialid,entryentity.matversion.id submatverid,"
                +"entryentity.auxpty.id subauxptyid,entryentity.keycolid.id subkeycolid,entryentity.element.id elementid,entryentity.subelement.id subelementid,"
                +"entryentity.pdendamount pdendamount, 0 newcost,0 stdcost,entryentity.pdendqty pdendqty,entryentity.difftype difftype,"
                +"entryentity.resource.id resourceid,entryentity.costlevel oldcostlevel,entryentity.calcbasis oldcalcbasis",filters, null);
        // Returns early when there are no calc-result rows, releasing the cost-object set.
        if(calcResultDataSet.isEmpty()){
            DataSetUtils.colse(costObjectDataSet);
            return null;
        }
        // 关联成本对象，取成本对象的keycolid
        calcResultDataSet = calcResultDataSet.leftJoin(costObjectDataSet)
                .on("orgid","org").on("costobjectid","costobject").on("manuorgid","manuorg")
                .select(calcResultDataSet.getRowMeta().getFieldNames(),new String[]{"keycolid"}).finish();
        // 关闭对象
        DataSetUtils.colse(costObjectDataSet);

        // Works on a copy so calcResultDataSet can still be joined below. It takes the largest
        // ending quantity of each group, where a group is the same cost object, submaterial, sub
        // key and level.
        DataSet qtyDataSet = calcResultDataSet.copy().executeSql("select orgid,costaccountid,periodid,costcenterid,costobjectid,keycolid,manuorgid,submaterialid,subkeycolid,oldcostlevel,max(pdendqty) pdendqtybak group by orgid,costaccountid,periodid,costcenterid,costobjectid,keycolid,manuorgid,submaterialid,subkeycolid,oldcostlevel") ;
        // 存在 同一子材料处在分录的不同行的情况
        qtyDataSet = qtyDataSet.where("submaterialid is not null and pdendqtybak != 0");
        // Adds pdendqtybak to each calc row. Rows without a matching group keep a null
        // pdendqtybak.
        calcResultDataSet = calcResultDataSet.leftJoin(qtyDataSet)
                    .on("orgid","orgid").on("costaccountid","costaccountid").on("periodid","periodid")
                    .on("costcenterid","costcenterid").on("costobjectid","costobjectid").on("keycolid","keycolid").on("manuorgid","manuorgid").on("subkeycolid","subkeycolid")
                    .on("oldcostlevel","oldcostlevel")
                    .select(calcResultDataSet.getRowMeta().getFieldNames(),new String[]{"pdendqtybak"}).finish();

        DataSet stdCostDataSet=null;
        // Simulation prices come from main-data rows of the source cost type for the allowed key
        // columns, with entry data type "2" or "3".
        if(Boolean.FALSE.equals(updateWay.item1)){
            //模拟计算结果数据集
            filters = new QFilter[]{new QFilter("costtype","=",srcCostTypeId),new QFilter("keycolid","in",keyColIds),new QFilter("ismaindata","=",1),new QFilter("entryentity.datatype","in",Arrays.asList("2","3"))};
            // The entry data type is read into the column newcostlevel, and the entry calc basis
            // into newcalcbasis.
            stdCostDataSet = QueryServiceHelper.queryDataSet(algokey,"cad_calcsimulationresult",
                    "costtype.id costtypeid,material.id materialid,matvers.id matverid,auxproperty.id auxptyid,keycolid.id keycolid,entryentity.element.id elementid,entryentity.subelement.id subelementid,"
                    + "entryentity.submaterial.id submaterialid,entryentity.submatvers.id submatverid,entryentity.subauxproperty.id subauxptyid,entryentity.subkeycolid.id subkeycolid,"
                    + "entryentity.price price,entryentity.stdprice stdprice,entryentity.resource.id resourceid,entryentity.datatype newcostlevel,entryentity.calcbasis newcalcbasis"
                    ,filters,null);
        }else{
            //跟踪计算结果数据集
            //拼接keycolid
            List<String> lstKeyColIds = new ArrayList<>(keyColIds.size());
            // The key column ids are written into the SQL IN list as numbers, while the cost type
            // id is passed as a bound parameter.
            keyColIds.forEach(p ->lstKeyColIds.add(p.toString()));
            // Reads tracking results of the source cost type: main data, fisleaf '0', no effect
            // date, the allowed key columns, entry level 0, and sub-entry data type "2" or "3".
            // The column aliases match the simulation query.
            String sql = "select t.fcosttypeid costtypeid,y.fentrymaterialid materialid,y.fentrymatvers matverid,y.fentryauxproperty auxptyid," +
                    "y.fentrykeycolid keycolid,sy.felementid elementid,sy.fsubelementid subelementid,sy.fsubmaterialid submaterialid," +
                    "sy.fsubmatvers submatverid,sy.fsubauxproperty subauxptyid," +
                    "sy.fsubkeycolid subkeycolid,sy.fprice price,sy.fstdprice stdprice,sy.fresourceid resourceid,sy.fdatatype newcostlevel," +
                    "sy.fcalcbasis newcalcbasis " +
            " from t_cad_trackcalcresut t left join t_cad_trackcalcentry y on t.fid = y.fid " +
            " left join t_cad_trackcalcsubentry sy on y.fentryid = sy.fentryid " +
            " where t.fcosttypeid = ? and t.fismaindata = 1 and t.fisleaf = '0' " +
                    " and t.feffectdate is null and t.fkeycolid in ("+String.join(",", lstKeyColIds)+") " +
                    "and y.fentrylevel = 0 and sy.fdatatype in ('2','3') ";
            Object[] params = {
                    new SqlParameter(":fcosttypeid", java.sql.Types.BIGINT, srcCostTypeId)
            };
            logger.info("track sql:{}",sql);
            //分表开始
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                    "t_cad_trackcalcresut",
                    new HintCondition[] {
                            new HintCondition("fcosttypeid", "=", srcCostTypeId)
                    })) {
                stdCostDataSet = DB.queryDataSet(algokey, DBRoute.of("cal"), sql, params);
            }
        }

        // 按维度汇总单价
        GroupbyDataSet groupDataSet = stdCostDataSet.groupBy(new String[] { "costtypeid", "materialid",
            "matverid", "auxptyid", "keycolid","elementid","subelementid","submaterialid","submatverid","subauxptyid","subkeycolid","resourceid","newcostlevel","newcalcbasis"});
        groupDataSet.max("price");
        groupDataSet.sum("stdprice");
        stdCostDataSet = groupDataSet.finish();

        // 期初和单价关联
        JoinDataSet leftJoinDataSet = calcResultDataSet.join(stdCostDataSet, JoinType.LEFT);
        leftJoinDataSet.on("keycolid","keycolid");
        leftJoinDataSet.on("elementid","elementid").on("subelementid","subelementid");
        // 关联子成本要素
        leftJoinDataSet.on("subkeycolid","subkeycolid");
        // 关联资源
        leftJoinDataSet.on("resourceid","resourceid");
        // 单价和期初关联--取不存在期初的数据
        JoinDataSet simuJoin = stdCostDataSet.join(calcResultDataSet, JoinType.LEFT);
        // 关联成本要素
        simuJoin.on("keycolid","keycolid");
        // simuJoin is built on the grouped price set before stdCostDataSet is reassigned below, so
        // it still refers to the grouped prices.
        simuJoin.on("elementid","elementid").on("subelementid","subelementid");
        // 关联子成本要素
        simuJoin.on("subkeycolid","subkeycolid");
        // 关联资源
        simuJoin.on("resourceid","resourceid");

        // Keeps the WIP-side columns and adds price, new cost level and new calc basis from the
        // price side.
        stdCostDataSet = leftJoinDataSet.select(new String[]{"orgid", "costaccountid","periodid","costcenterid","costobjectid","keycolid","manuorgid","materialid",
            "matverid","auxptyid","submaterialid","submatverid","subauxptyid","subkeycolid","elementid","subelementid","pdendamount","pdendqty","pdendqtybak", "newcost",
            "resourceid","oldcostlevel","oldcalcbasis"}, new String[] {"price","newcostlevel","newcalcbasis"}
        ).finish();
        // 按期末数量和单价计算新成本
        stdCostDataSet = stdCostDataSet.select(
                "orgid,costaccountid,periodid,costcenterid,costobjectid,keycolid,manuorgid,materialid,matverid,auxptyid,submaterialid,submatverid," +
                "subauxptyid,subkeycolid,elementid,subelementid," +
                "pdendamount oldcost,case when pdendqty = 0 then pdendqtybak*price else pdendqty*price end newcost,pdendqty,pdendqtybak,price,resourceid,oldcostlevel," +
                        "oldcalcbasis,newcostlevel,newcalcbasis"
        );
        // 给期初数据分组汇总
        groupDataSet = stdCostDataSet.groupBy(new String[] { "orgid", "costaccountid","periodid","costcenterid",
                "costobjectid","keycolid","manuorgid","materialid","matverid","auxptyid","submaterialid","submatverid","subauxptyid","subkeycolid",
                "elementid","subelementid","resourceid","oldcostlevel","oldcalcbasis","newcostlevel","newcalcbasis"});

        // Price-side columns plus the WIP org, renamed org, which stays null for prices without
        // WIP.
        DataSet simuResult =simuJoin.select(
                new String[]{"materialid","matverid","auxptyid","keycolid","elementid","subelementid","submaterialid"
                        ,"submatverid","subauxptyid","subkeycolid","resourceid","newcostlevel","price","newcalcbasis"}, new String[]{"orgid org"}).finish();
        // 拿到没有期初，没关联上的数据
        simuResult = simuResult.executeSql("select org,materialid,matverid,auxptyid,keycolid,elementid,subelementid,submaterialid,submatverid," +
                "subauxptyid,subkeycolid,resourceid," +
                "case when resourceid = 0 or resourceid is null then ' ' else newcostlevel end newcostlevel,max(price) price,newcalcbasis where org is null group by org," +
                "materialid,matverid,auxptyid,keycolid,elementid,subelementid,submaterialid,submatverid,subauxptyid,subkeycolid," +
                "resourceid,newcostlevel,newcalcbasis");
        // 汇总金额
        groupDataSet.sum("newcost");
        groupDataSet.sum("oldcost");
        // 由于存在子材料出现子成本要素维度生成两行或者多行。明细同一数量
        groupDataSet.max("pdendqty");
        groupDataSet.max("pdendqtybak");
        groupDataSet.max("price");
        DataSet diffDataSet = groupDataSet.finish().select(new String[]{"orgid","costaccountid","periodid","costcenterid","costobjectid","manuorgid","materialid","matverid"
                ,"auxptyid","submaterialid","submatverid","subauxptyid","subkeycolid","elementid","subelementid","oldcost","newcost"
                ,"pdendqty","price","resourceid","oldcostlevel","oldcalcbasis","newcostlevel","newcalcbasis"});
        // 计算差异 newcost-oldcost
        diffDataSet = diffDataSet.select(new String[]{"orgid","costaccountid","periodid","costcenterid","costobjectid","manuorgid","materialid",
                    "matverid","auxptyid","submaterialid","submatverid","subauxptyid","subkeycolid","elementid","subelementid","oldcost",
                    "newcost","newcost-oldcost diffcost","pdendqty","price","resourceid","oldcostlevel","oldcalcbasis","newcostlevel","newcalcbasis"
                }).orderBy(new String[]{"orgid","costaccountid","costcenterid","costobjectid","manuorgid","elementid","subelementid"});
        // 单价有变化的成本子要素
        DataSet delSubElementDataSet = getDiffMatInfo(updateBill, establishedBill);
        DataSet purUpdateDataSet = delSubElementDataSet==null?null:delSubElementDataSet.copy();
        // Rows that match a changed triple on sub key, element and subelement but have no new cost
        // are set to newcost 0 and diffcost −oldcost. For example, oldcost 60 becomes newcost 0
        // and diffcost −60.
        if(delSubElementDataSet!=null && !delSubElementDataSet.isEmpty()){
            logger.info("存在成本子要素被删除");
            diffDataSet = diffDataSet.leftJoin(delSubElementDataSet).on("subkeycolid","keycolid").on("elementid","element")
                    .on("subelementid","subelement").select(new String[]{"orgid","costaccountid","periodid","costcenterid","costobjectid","manuorgid",
                            "submaterialid","submatverid","subauxptyid","subkeycolid"
                            ,"elementid","subelementid","oldcost","newcost","diffcost","pdendqty","price","resourceid","oldcostlevel","oldcalcbasis","newcostlevel","newcalcbasis"
                        }, new String[]{"subelement"}).finish();
            diffDataSet = diffDataSet.executeSql("select orgid,costaccountid,periodid,costcenterid,costobjectid,manuorgid,submaterialid,submatverid," +
                    "subauxptyid,subkeycolid,elementid,subelementid,oldcost,case when newcost is null and subelement is not null then 0 else newcost end newcost," +
                    "case when newcost is null and subelement is not null then 0-oldcost else diffcost end diffcost,pdendqty,price,resourceid,oldcostlevel," +
                    "oldcalcbasis,newcostlevel,newcalcbasis");
        }else{
            // Both branches return the same column list, without material, material version and
            // aux property, so the unions below line up.
            diffDataSet = diffDataSet.executeSql("select orgid,costaccountid,periodid,costcenterid,costobjectid,manuorgid,submaterialid,submatverid," +
                    "subauxptyid,subkeycolid,elementid,subelementid,oldcost,newcost,diffcost,pdendqty,price,resourceid,oldcostlevel,oldcalcbasis,newcostlevel,newcalcbasis");
        }

        // 取没有单价的子材料数据
        DataSet purCalcDataSet = diffDataSet.copy().executeSql("select orgid,costaccountid,periodid,costcenterid,costobjectid,manuorgid,submaterialid,submatverid,subauxptyid," +
                "subkeycolid,elementid,subelementid,oldcost,newcost,diffcost,pdendqty,price,resourceid,oldcostlevel,oldcalcbasis,newcostlevel,newcalcbasis where price is null and submaterialid > 0");
        //获取唯一的子key
        DataSet subKeyColDataSet = purCalcDataSet.copy().executeSql("select subkeycolid");
        // 取采购价格单的单价
        DataSet purDataSet = getPurDataSet(srcCostTypeId,subKeyColDataSet, purUpdateDataSet);
        // purDataSet is null when no triple had a price change, so purchase prices are used only
        // for changed triples.
        if(purDataSet!=null && !purDataSet.isEmpty()){
            // Adds newprice from the purchase price rows by sub key column, element and
            // subelement.
            purDataSet = purCalcDataSet.leftJoin(purDataSet).on("subkeycolid","keycolid").on("elementid","element")
                    .on("subelementid","subelement").select(new String[]{"orgid","costaccountid","periodid","costcenterid","costobjectid","manuorgid",
                "submaterialid","submatverid","subauxptyid","subkeycolid","elementid","subelementid","oldcost","newcost","diffcost"
                ,"pdendqty","resourceid","oldcostlevel","oldcalcbasis","newcostlevel","newcalcbasis"},new String[]{"newprice"}).finish();
            // 按采购单价重算新成本
            purDataSet = purDataSet.executeSql("select orgid,costaccountid,periodid,costcenterid,costobjectid,manuorgid,submaterialid,submatverid," +
                    "subauxptyid,subkeycolid,elementid,subelementid,oldcost,pdendqty*newprice newcost,(pdendqty*newprice-oldcost) diffcost," +
                    "pdendqty,newprice price,resourceid,oldcostlevel,oldcalcbasis,newcostlevel,newcalcbasis where newprice is not null");
            // The repriced rows are added alongside the originals. Originals whose diffcost is
            // still null are removed by the validity filter below.
            diffDataSet = diffDataSet.union(purDataSet);
        }
        // 存在模拟结果，但本期又不存在期初的数据
        if(simuResult!=null && !simuResult.isEmpty()){
            logger.info("存在某一子要素存在模拟数据，但不存在期末在产品");
            DataSet calcResult = calcResultDataSet.executeSql("select orgid,costaccountid,periodid,costcenterid,costobjectid," +
                                    "manuorgid,materialid,matverid,auxptyid,submaterialid,submatverid,subauxptyid,subkeycolid,resourceid," +
                                    "case when oldcostlevel is null or oldcostlevel = '' then ' ' else oldcostlevel end oldcostlevel," +
                                    "max(pdendqty) pdendqty,oldcalcbasis where pdendqty is not null and pdendqty != 0 " +
                    "group by orgid,costaccountid,periodid,costcenterid,costobjectid," +
                    "manuorgid,materialid,matverid,auxptyid,submaterialid,submatverid," +
                                    "subauxptyid,subkeycolid,resourceid,oldcostlevel,oldcalcbasis") ;
            // Joins on material, material version, aux property, sub key column, resource, level
            // and basis. newcost and diffcost are price × pdendqty; for example, 5 × 2 = 10 with
            // oldcost 0. Rows with no calc match, which have a null org, are dropped.
            DataSet newResult = simuResult.leftJoin(calcResult)
                    .on("materialid","materialid").on("matverid","matverid").on("auxptyid","auxptyid")
                    .on("subkeycolid","subkeycolid").on("resourceid","resourceid")
                    .on("newcostlevel","oldcostlevel").on("newcalcbasis","oldcalcbasis")
                    .select(new String[]{"orgid","costaccountid","periodid","costcenterid","costobjectid","manuorgid"}, new String[]{
                            "submaterialid","submatverid","subauxptyid","subkeycolid","elementid","subelementid",
                            "0 oldcost","price*pdendqty newcost","price*pdendqty diffcost",
                            "pdendqty","price","resourceid",
                            "case when resourceid = 0 or resourceid is null then ' ' else oldcostlevel end oldcostlevel",
                            "newcalcbasis oldcalcbasis",
                            "case when resourceid = 0 or resourceid is null then ' ' else newcostlevel end newcostlevel",
                            "newcalcbasis"
                    }).finish().filter("orgid is not null");
            diffDataSet = diffDataSet.union(newResult);
            DataSetUtils.colse(calcResult,newResult);
        }
        // Releases the intermediate sets once diffDataSet no longer needs them.
        DataSetUtils.colse(calcResultDataSet,stdCostDataSet,qtyDataSet,delSubElementDataSet,purUpdateDataSet,
                            purCalcDataSet,subKeyColDataSet,purDataSet,simuResult);
        // 有效的差异数据
        DataSet result = diffDataSet.filter("orgid is not null and orgid != 0 and diffcost is not null");
        // 判断是否存在级别变换，变化的成本要素按照 老值-0，0-新值进行数据二次加工
        DataSet costLevelDataSet = result.copy().filter(" oldcalcbasis != newcalcbasis ");
        // When no basis changed, the filtered rows are returned as they are.
        if(costLevelDataSet.isEmpty()){
            DataSetUtils.colse(costLevelDataSet);
            return result;
        }
        // 加工构造 老值-0，0-新值数据
        DataSet levelDataSet = getCostLevelDataSet(costLevelDataSet);
        // Rows with an unchanged basis are kept as they are and merged with the split rows.
        DataSet costDataSet = result.filter("oldcalcbasis = newcalcbasis");
        // 和其它数据集汇总
        DataSet allDataSet = DataSetUtils.union(costDataSet,levelDataSet);
        DataSetUtils.colse(levelDataSet,result,costDataSet,diffDataSet);
        // 由于同一子材料存在子成本要素行，所以需要再次分组汇总
        String fields = "orgid,costaccountid,periodid,costcenterid,costobjectid,manuorgid,submaterialid,submatverid,subauxptyid,subkeycolid" +
                ",elementid,subelementid,resourceid,oldcostlevel,oldcalcbasis,newcostlevel,newcalcbasis";
        // Regrouping combines split halves with rows of the same dimensions; for example, −120 and
        // +20 with the same level and basis sum to −100. Amounts, quantity and price are all
        // summed.
        allDataSet = allDataSet.groupBy(fields.split(",")).sum("oldcost")
                .sum("newcost").sum("diffcost").sum("pdendqty")
                .sum("price") .finish();

        return allDataSet;
    }

    /**
     * Looks up purchase prices for the sub key columns that lacked a price, limited to triples
     * whose price changed. It returns null when there are no changed triples or no keys.
     */
    private DataSet getPurDataSet(Long costTypeId,DataSet subKeyColDataSet,DataSet purUpdateDataSet){
        if(purUpdateDataSet==null){
            return null;
        }
        Set<Long> keyColIds = new HashSet<>(16);
        // Reading the rows into a set removes duplicate sub key columns.
        Iterator<Row> it = subKeyColDataSet.iterator();
        while(it.hasNext()){
            keyColIds.add(it.next().getLong("subkeycolid"));
        }
        if(CadEmptyUtils.isEmpty(keyColIds)){
            return null;
        }
        logger.info("subkeycolid："+ StringUtils.join( keyColIds.toArray(),","));
        // Purchase prices are filtered by source cost type, the collected keys, billstatus "C" and
        // an expiry date equal to DateUtils.getDeFaultExpDate().
        QFilter[] filters = new QFilter[]{new QFilter("costtype","=",costTypeId),
                new QFilter("keycolid","in",keyColIds), new QFilter("billstatus","=","C")
                , new QFilter("expdate","=", DateUtils.getDeFaultExpDate())};
        String algoxKey = getClass().getName()+".getPurDataSet";
        String selectFields = "keycolid,entryentity.element element,entryentity.subelement subelement,entryentity.price newprice";
        DataSet purDataSet =  QueryServiceHelper.queryDataSet(algoxKey,"cad_purprices",selectFields, filters, null);
        // Joins the changed triples with the purchase prices on keycolid, element and subelement,
        // keeping the triple columns and newprice.
        purDataSet = purUpdateDataSet.join(purDataSet).on("keycolid","keycolid").on("element","element")
                .on("subelement","subelement").select(new String[]{"keycolid","element","subelement"},
                        new String[]{"newprice"}).finish();
        return purDataSet;
    }

    //获取单价有变化的成本要素数据
    private DataSet getDiffMatInfo(DynamicObject updateBill,DynamicObject establishedBill){
        // 获取成本核算参与更新成本的成本要素+辅助属性列表
        DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
        // Each value is read as the entry property named after the field plus ".id", so the field
        // names in getRowMeta must match property names on costupdateentry.
        RowMeta rowMeta = getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        Object [] rowData =null;
        Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
        for(DynamicObject entry:entrys){
            if(!targetCostTypeId.equals(entry.getLong("costtype.id"))){
                continue;
            }

            // Entries whose price did not change are left out, so only changed triples can zero
            // out a missing new cost or unlock purchase prices.
            if(BigDecimal.ZERO.compareTo(entry.getBigDecimal("diffprice"))==0){
                continue;
            }
            rowData = new Object[fields.length];
            for(int i=0;i<fields.length;i++){
                rowData[i] = entry.getLong(fields[i].getName()+".id");
            }
            dataList.add(rowData);
        }
        if(CadEmptyUtils.isEmpty(dataList)){
            return null;
        }
        // An in-memory DataSet with the three id columns, joined by getDiffData and getPurDataSet.
        return  Algo.create("macc.cad.ProdCostProcessor").createDataSet(dataList.iterator(),rowMeta);
    }

    /**
     * Field names double as entry property paths in getDiffMatInfo and as join columns keycolid,
     * element and subelement.
     */
    private RowMeta getRowMeta(){
        Field[] fields = new Field[]{
                new Field("keycolid", DataType.LongType),
                new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType)
        };
        return new RowMeta(fields);
    }


    /**
     * 获取成本类型下各账簿+核算组织对应的多工厂生产组织
     * @param costTypeIds
     * @return
     */
    private Map<String, List<Long>> getMultFactoryManuInfo(Set<Long> costTypeIds){
        // Maps "bookId#orgId#" to the manufacturing org ids linked to that row's storage org, for
        // cost-type org rows that are effective now.
        Map<String,List<Long>> result = new HashMap<>(16);
        // A row counts when bizstatus is "1" and the current time lies between effectdate and
        // invaliddate, both inclusive.
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "in",costTypeIds),
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate","<=",date),
                new QFilter("invaliddate",">=",date)};
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "costaccount.id costaccount,calorg,storageorgunit invorg",
                filters);
        // If none of the costing orgs has multiple factories enabled, an empty map is returned and
        // no manufacturing-org limit is applied.
        boolean multiFactory = false;
        // 如果全部组织都没有开启多工厂，就不需要循环查库存组织+1层生产组织，多此一步
        Set<Long> orgIds = new HashSet<>(16);
        costTypeOrgs.forEach( p-> orgIds.add( p.getLong("calorg")));
        for(Long orgId :orgIds){
            if(OrgHelper.isOrgEnableMultiFactory(orgId)){
                multiFactory = true;
                break;
            }
        }
        if(!multiFactory){
            return result;
        }

        // Each cost-type org row looks up manufacturing orgs from its storage org. When two rows
        // share a book and org, the later one replaces the earlier entry.
        for(DynamicObject costTypeOrg: costTypeOrgs){
            Long invOrgId = costTypeOrg.getLong("invorg");
            // 校验库存组织是否具有生产职能
            boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(invOrgId,"04");
            // The function code "04" is checked first, and the result is passed to getAllToOrg
            // along with "04" and "05".
            List<Long> manuOrgIds = OrgUnitServiceHelper.getAllToOrg("04", "05", invOrgId, isProduce);
            String[] values = {costTypeOrg.getString("costaccount"),costTypeOrg.getString("calorg")};
            result.put(getKeyInfo(values),manuOrgIds);
        }
        return result;
    }

    /**
     * Appends '#' after each value; for example, {"10","20"} gives "10#20#". A null value is
     * appended as the text "null".
     */
    private String getKeyInfo(String[] values){
        StringBuilder sg = new StringBuilder();
        for(String value:values){
            sg.append(value);
            sg.append("#");
        }
        return sg.toString();
    }

    // 按期间更新时，存在组织账簿的当前期间与生效期间不一致则返回true
    private Boolean isNeedProdData(DynamicObject establishedBill){
        // Reads the target cost type from establishedBill, not from updateBill as the filter
        // builders do.
        DynamicObject targetCostType = establishedBill.getDynamicObject("targetcosttype");
        Set<Long> targetCostTypeIds = new HashSet<>(5);
        targetCostTypeIds.add(targetCostType.getLong("id"));
        DynamicObject effectPeriod = establishedBill.getDynamicObject("effectperiod");
        // 无期间传递
        if ( effectPeriod == null ||  !CostUpdateHelper.isUpdateByPeriod( targetCostTypeIds.iterator().next())){
            return false;
        }
        Set<Long> costaccountIds = CostTypeHelper.getCostAcctIdSetFromCostType(targetCostTypeIds);
        if(CadEmptyUtils.isEmpty(costaccountIds)){
            return false;
        }

        // Unlike getwipcalcRsFilter, every org/book pair of the books is checked, whether or not
        // it is initialised.
        QFilter costaccountFilter = new QFilter("entryentity.costaccount", "in",costaccountIds);
        DynamicObjectCollection startstdcosts = QueryServiceHelper.query("sca_startstdcost","org.masterid orgid,entryentity.costaccount.id costaccountid",new QFilter[]{costaccountFilter});

        if(CadEmptyUtils.isEmpty(startstdcosts)){
            return false;
        }
        QFilter filter = null;
        // 生成条件过滤语句
        for(DynamicObject startstdcost:startstdcosts){
            QFilter itemFilter = new QFilter("org", "=", startstdcost.getLong("orgid"));
            itemFilter.and(new QFilter("entry.costaccount","=",startstdcost.getLong("costaccountid")));
            if(filter==null){
                filter = itemFilter;
            }else {
                filter.or(itemFilter);
            }
        }

        // 获取组织账簿的当前期间
        DynamicObjectCollection sysCtrlInfos = QueryServiceHelper.query("cal_sysctrlentity","entry.currentperiod currentperiod",new QFilter[]{filter});
        for(DynamicObject sysCtrlInfo:sysCtrlInfos){
            if(sysCtrlInfo.getLong("currentperiod")!=effectPeriod.getLong("id")){
                return true;
            }
        }
        return false;
    }


    /**
     * Null becomes zero, then the value is scaled with rounding mode 4 (ROUND_HALF_UP). For
     * example, 12.345 at precision 2 becomes 12.35, and −12.345 becomes −12.35.
     */
    private BigDecimal convertBigDecimal( BigDecimal val , int amtprecision){
        BigDecimal data = val!=null?val:BigDecimal.ZERO;
        data = data.setScale(amtprecision,4);
        return data;
    }

    // 老值-0，0-新值
    private DataSet getCostLevelDataSet(DataSet costLevelDataSet){
        // For each row with a changed basis, emits an old-to-zero row when oldcost is non-zero and
        // a zero-to-new row when newcost is non-zero, as genProCostInfo does for entries. Returns
        // null if every cost is zero.
        RowMeta rowMeta = getCostLevelRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        Object [] rowData =null;

        Iterator<Row> it =  costLevelDataSet.iterator();
        BigDecimal oldCost,newCost;
        while(it.hasNext()){
            Row row = it.next();
            // A null old cost counts as zero, so no old-value row is emitted for it.
            oldCost = row.getBigDecimal("oldcost")!=null?row.getBigDecimal("oldcost"):BigDecimal.ZERO;
            // 老值存在前插入变更前的老值
            if(BigDecimal.ZERO.compareTo(oldCost) !=0){
                rowData = new Object[fields.length];
                rowData[rowMeta.getFieldIndex("orgid")] = row.getLong("orgid");
                rowData[rowMeta.getFieldIndex("costaccountid")] = row.getLong("costaccountid");
                rowData[rowMeta.getFieldIndex("periodid")] = row.getLong("periodid");
                rowData[rowMeta.getFieldIndex("costcenterid")] = row.getLong("costcenterid");
                rowData[rowMeta.getFieldIndex("costobjectid")] = row.getLong("costobjectid");
                rowData[rowMeta.getFieldIndex("manuorgid")] = row.getLong("manuorgid");
                rowData[rowMeta.getFieldIndex("submaterialid")] = row.getLong("submaterialid");
                rowData[rowMeta.getFieldIndex("submatverid")] = row.getLong("submatverid");
                rowData[rowMeta.getFieldIndex("subauxptyid")] = row.getLong("subauxptyid");
                rowData[rowMeta.getFieldIndex("subkeycolid")] = row.getLong("subkeycolid");
                rowData[rowMeta.getFieldIndex("elementid")] = row.getLong("elementid");
                rowData[rowMeta.getFieldIndex("subelementid")] = row.getLong("subelementid");
                // diffcost is −oldcost; for example, oldcost 120 gives newcost 0 and diffcost
                // −120.
                rowData[rowMeta.getFieldIndex("oldcost")] = row.getBigDecimal("oldcost");
                rowData[rowMeta.getFieldIndex("newcost")] = BigDecimal.ZERO;
                rowData[rowMeta.getFieldIndex("diffcost")] = BigDecimal.ZERO.subtract(oldCost);
                rowData[rowMeta.getFieldIndex("pdendqty")] = row.getBigDecimal("pdendqty");
                rowData[rowMeta.getFieldIndex("price")] = row.getBigDecimal("price");
                rowData[rowMeta.getFieldIndex("resourceid")] = row.getLong("resourceid");
                // 级别相同
                rowData[rowMeta.getFieldIndex("oldcostlevel")] = row.getString("oldcostlevel");
                rowData[rowMeta.getFieldIndex("oldcalcbasis")] = row.getString("oldcalcbasis");
                rowData[rowMeta.getFieldIndex("newcostlevel")] = row.getString("oldcostlevel");
                rowData[rowMeta.getFieldIndex("newcalcbasis")] = row.getString("oldcalcbasis");
                dataList.add(rowData);
            }
           // A null new cost counts as zero, so no new-value row is emitted for it.
           newCost = row.getBigDecimal("newcost")!=null?row.getBigDecimal("newcost"):BigDecimal.ZERO;
           // 新值存在插入新值
            if(BigDecimal.ZERO.compareTo(newCost) !=0){
                rowData = new Object[fields.length];
                rowData[rowMeta.getFieldIndex("orgid")] = row.getLong("orgid");
                rowData[rowMeta.getFieldIndex("costaccountid")] = row.getLong("costaccountid");
                rowData[rowMeta.getFieldIndex("periodid")] = row.getLong("periodid");
                rowData[rowMeta.getFieldIndex("costcenterid")] = row.getLong("costcenterid");
                rowData[rowMeta.getFieldIndex("costobjectid")] = row.getLong("costobjectid");
                rowData[rowMeta.getFieldIndex("manuorgid")] = row.getLong("manuorgid");
                rowData[rowMeta.getFieldIndex("submaterialid")] = row.getLong("submaterialid");
                rowData[rowMeta.getFieldIndex("submatverid")] = row.getLong("submatverid");
                rowData[rowMeta.getFieldIndex("subauxptyid")] = row.getLong("subauxptyid");
                rowData[rowMeta.getFieldIndex("subkeycolid")] = row.getLong("subkeycolid");
                rowData[rowMeta.getFieldIndex("elementid")] = row.getLong("elementid");
                rowData[rowMeta.getFieldIndex("subelementid")] = row.getLong("subelementid");
                rowData[rowMeta.getFieldIndex("oldcost")] = BigDecimal.ZERO;
                // The zero-to-new row carries newcost as its difference; for example, newcost 150
                // gives diffcost 150.
                rowData[rowMeta.getFieldIndex("newcost")] = newCost;
                rowData[rowMeta.getFieldIndex("diffcost")] = newCost;
                rowData[rowMeta.getFieldIndex("pdendqty")] = row.getBigDecimal("pdendqty");
                rowData[rowMeta.getFieldIndex("price")] = row.getBigDecimal("price");
                rowData[rowMeta.getFieldIndex("resourceid")] = row.getLong("resourceid");
                // 级别相同
                rowData[rowMeta.getFieldIndex("oldcostlevel")] = row.getString("newcostlevel");
                rowData[rowMeta.getFieldIndex("oldcalcbasis")] = row.getString("newcalcbasis");
                rowData[rowMeta.getFieldIndex("newcostlevel")] = row.getString("newcostlevel");
                rowData[rowMeta.getFieldIndex("newcalcbasis")] = row.getString("newcalcbasis");
                dataList.add(rowData);
            }
        }

        // When both costs are zero on every changed row, there are no rows to return.
        if(CadEmptyUtils.isEmpty(dataList)){
            return null;
        }
        return  Algo.create("macc.cad.ProdCostProcessor.getCostLevelDataSet").createDataSet(dataList.iterator(),rowMeta);
    }

    /**
     * Column names follow the difference columns built in getDiffData, so the split rows can be
     * unioned and regrouped with the unchanged-basis rows.
     */
    private RowMeta getCostLevelRowMeta(){
        Field[] fields = new Field[]{
                new Field("orgid", DataType.LongType),
                new Field("costaccountid", DataType.LongType),
                new Field("periodid", DataType.LongType),
                new Field("costcenterid", DataType.LongType),
                new Field("costobjectid", DataType.LongType),
                new Field("manuorgid", DataType.LongType),
                new Field("submaterialid", DataType.LongType),
                new Field("submatverid", DataType.LongType),
                new Field("subauxptyid", DataType.LongType),
                new Field("subkeycolid", DataType.LongType),
                new Field("elementid", DataType.LongType),
                new Field("subelementid", DataType.LongType),
                new Field("oldcost", DataType.BigDecimalType),
                new Field("newcost", DataType.BigDecimalType),
                new Field("diffcost", DataType.BigDecimalType),
                new Field("pdendqty", DataType.BigDecimalType),
                new Field("price", DataType.BigDecimalType),
                new Field("resourceid",DataType.LongType),
                new Field("oldcostlevel", DataType.StringType),
                new Field("oldcalcbasis", DataType.StringType),
                new Field("newcostlevel", DataType.StringType),
                new Field("newcalcbasis", DataType.StringType)
        };
        return new RowMeta(fields);
    }



    /**
     * Columns of the in-memory cost-object set. getDiffData joins it on org, costobject and
     * manuorg and takes keycolid from it.
     */
    private RowMeta getCostObjectRowMeta(){
        Field[] fields = new Field[]{
                new Field("costobject", DataType.LongType),
                new Field("org", DataType.LongType),
                new Field("manuorg", DataType.LongType),
                new Field("keycolid",DataType.LongType)
        };
        return new RowMeta(fields);
    }

}
