/*
 * Checks that each cost object named on the current period's planned output bills has the same
 * configured code and track number as the work order entry it points to. getCostobjectList reads
 * the cost object IDs from those bills and loads the cost objects in batches of 5000. For each
 * batch, getOrderDynList loads the matching production and outsourcing order entries. It zeroes
 * the track number or configured code for materials found by the inventory-info filters, then
 * returns a map keyed by entry ID. compareDiff adds one detail result per mismatch to the shared
 * single-check context, and doCheck fails the check only when that detail list is non-empty.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象配置号/跟踪号比较生产工单
 */
public class CostObjectConfTrackDiffCheckAction extends AbstractSingleCalcCheckAction {
    private static Log LOGGER = LogFactory.getLog(CostObjectConfTrackDiffCheckAction.class) ;
    /**
     * The collection step must run first because it is what fills the context's detail result
     * list; if the list is still empty afterwards, the pass state is left untouched.
     */
    @Override
    protected void doCheck() {
        /* 检查的范围根据这些成本核算对象来校验：本期计划产量单中的所有成本核算对象，以下的检查只针对这个范围内的成本核算对象；
        检查成本核算对象基本信息中，配置号和跟踪号是否与生产工单母件一致。*/

        //根据本期计划产量单分录，得到成本对象ID
        getCostobjectList();

        //已没有异常数据
        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return;
        }


        //存在异常数据
        String checkDesc = String.format(ResManager.loadKDString("存在成本核算对象配置号，跟踪号与生产工单存在差异。", "CostObjectConfTrackDiffCheckAction_0", "macc-cad-business", new Object[0]));
        // Only the summary text is set here, because the per-object detail lines were already
        // added during the comparison.
        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }


    /**
     * 组织下的计划单
     */
    private void getCostobjectList(){
        // costDynList sits outside the batch lambda, so each batch's probill map is built from
        // every cost object collected so far, not only from the current batch.
        List<DynamicObject> costDynList = new ArrayList<>(10);
        CalcCheckContext context=getContext();
        List<Long> costObjectIdList = new ArrayList<>(10);
        // Planned output bills count when they belong to the accounting org and their bizdate
        // falls inside the period; both bounds are inclusive.
        QFilter filter = new QFilter("accountorg", "=", context.getOrgId());
        filter.and(new QFilter("bizdate", ">=", context.getPeriodStartDate()));
        filter.and(new QFilter("bizdate", "<=", context.getPeriodEndDate()));
        // This key is shared as the query trace key for the planned output bill query and the cost
        // object query.
        String algoxKey=getClass().getName() + ".doCheck";
        String selectFields="costobject";
        DynamicObjectCollection planDsColl = QueryServiceHelper.query(algoxKey, "cad_plannedoutputbill",
                selectFields, new QFilter[]{filter}, null);
        if(planDsColl != null){
            for(DynamicObject dynamicObject : planDsColl){
                costObjectIdList.add(dynamicObject.getLong("costobject"));
            }
            // Splitting into groups of 5000 keeps each IN list bounded; for example, 12000 IDs
            // become three cost object queries of 5000, 5000 and 2000. Duplicate IDs from several
            // plan bills are not removed.
            List<List<Long>> costObjectIdSpilList = Lists.partition(costObjectIdList, 5000);
            costObjectIdSpilList.forEach(costObjectIds ->{
                List<Long> proBillIdList = new ArrayList<>(10);
                Map<Long, DynamicObject> costDynMap = new HashMap<>(16);
                DynamicObjectCollection costObjectDsColl = QueryServiceHelper.query(algoxKey, "cad_costobject",
                        "costcenter,billno,probill,configuredcode,tracknumber",
                        new QFilter[]{new QFilter("id", "in", costObjectIds)}, null);
                for (Iterator iterator = costObjectDsColl.iterator(); iterator.hasNext(); ) {
                    DynamicObject costObjectDyn = (DynamicObject) iterator.next();
                    // probill holds the work order entry ID, and it is both the lookup key for the
                    // order query and the join key used in compareDiff.
                    proBillIdList.add(costObjectDyn.getLong("probill"));
                    costDynList.add(costObjectDyn);
                }
                // Keying by probill with a merge function that keeps the later value means that
                // when two cost objects point to the same order entry, only the last one is
                // compared.
                costDynMap.putAll(costDynList.stream().collect(Collectors.toMap(costObjectDyn -> costObjectDyn.getLong("probill"), costObjectDyn -> costObjectDyn, (k1, k2) -> k2)));
                Map<Long, DynamicObject> orderDynMap = getOrderDynList(proBillIdList);
                compareDiff(costDynMap, orderDynMap);

            });
        }

    }

    /**
     * 获取生产工单和委外工单上的信息
     */
    private Map<Long, DynamicObject> getOrderDynList(List<Long> proBillIdList){

        // Order rows from both order entities end up in this one list, because the two queries
        // alias their fields identically, so later steps treat them alike.
        List<DynamicObject> orderDynList = new ArrayList<>(10);
        // Holds one "material@entryId@inventoryOrgId" key per usable order row, for example
        // "101@202@303". Both isolation passes parse these keys back.
        Set<String> sbentryToTrackStSets = Sets.newHashSetWithExpectedSize(10);
        DynamicObjectCollection orderDsColl = QueryServiceHelper.query(getClass().getName()+ ".doCheck", "pom_mftorder",
                "treeentryentity.id as probill,treeentryentity.configuredcode configuredcode,treeentryentity.tracknumber tracknumber,treeentryentity.material material,org manuorg",
                new QFilter[]{new QFilter("treeentryentity.id", "in", proBillIdList)}, null);
        DynamicObjectCollection orderOmDsColl =QueryServiceHelper.query(getClass().getName() + ".doCheck", "om_mftorder",
                "treeentryentity.id as probill,treeentryentity.configuredcode configuredcode,treeentryentity.tracknumber tracknumber,treeentryentity.material material,org manuorg",
                new QFilter[]{new QFilter("treeentryentity.id", "in", proBillIdList)}, null);
        // Both order entities are queried with the same entry IDs, so one entry ID can appear in
        // each result.
        LOGGER.info("getOrderDynList--生产工单长度:{}，委外工单长度：{}", orderDsColl.size(),orderOmDsColl.size());
        //无需过滤的不允许核算到跟踪号的物料(生产工单)
        getOrderDynList(orderDynList, sbentryToTrackStSets, orderDsColl);
        //无需过滤的不允许核算到跟踪号的物料(委外工单)
        getOrderDynList(orderDynList, sbentryToTrackStSets, orderOmDsColl);
        LOGGER.info("getOrderDynList--getOrderDynList0--size:{}", orderDynList.size());
        // The two isolation passes each rewrite one field on the same in-memory rows, so their
        // order does not matter. Each pass only changes rows whose material and inventory org
        // match its own filter.
        if(CollectionUtils.isNotEmpty(orderDynList)){
            //处理不允许核算到跟踪号的物料的配置与跟踪号的取值
            this.setBillEnableTracknumber(orderDynList, sbentryToTrackStSets);
            this.setBillEnableConfigcode(orderDynList, sbentryToTrackStSets);
        }
        LOGGER.info("getOrderDynList--getOrderDynList1--size:{}", orderDynList.size());

        // Entries are keyed by entry ID with the later row winning, so an outsourcing row
        // overrides a production row that has the same ID, since the outsourcing rows were
        // appended second.
        return orderDynList.stream().collect(Collectors.toMap(orderDyn -> orderDyn.getLong("probill"), orderDyn -> orderDyn, (k1, k2) -> k2));
    }


    private void getOrderDynList(List<DynamicObject> orderDynList, Set<String> sbentryToTrackStSets, DynamicObjectCollection orderDsColl){

        // The production-org to inventory-org cache is local to each call, so the production pass
        // and the outsourcing pass each resolve their orgs separately.
        Map<Long, Long> manuorgToStMap = Maps.newHashMapWithExpectedSize(10);
        if(orderDsColl != null){
            for(DynamicObject dynamicObject : orderDsColl){
                Long probill = dynamicObject.getLong("probill");
                Long material = dynamicObject.getLong("material");
                Long manuorgId = dynamicObject.getLong("manuorg");
                // A row is dropped when it has no material, entry ID or production org. A dropped
                // row gets no key and is absent from the returned map, so its cost object is
                // skipped in compareDiff.
                if(CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(probill)
                        || CadEmptyUtils.isEmpty(manuorgId)){
                    continue;
                }
                Long stOrgId = manuorgToStMap.get(manuorgId);
                if(stOrgId == null){
                    stOrgId = OrgHelper.getInvOrgIdByProduce(manuorgId);
                    manuorgToStMap.put(manuorgId, stOrgId);
                }
                // A production org that resolves to no inventory org also drops the row, because
                // the isolation lookup needs an inventory org.
                if(CadEmptyUtils.isEmpty(stOrgId)){
                    continue;
                }
                // The key joins material, entry ID and inventory org with "@" so the isolation
                // passes can split it into exactly three parts.
                sbentryToTrackStSets.add(String.format("%s@%s@%s", material,probill,stOrgId));
                orderDynList.add(dynamicObject);
            }
            LOGGER.info("CostObjectConfTrackDiffCheckAction->doCheck->sbentryToTrackStSets:{}", sbentryToTrackStSets);
        }
    }


    private void compareDiff(Map<Long, DynamicObject> costDynMap, Map<Long, DynamicObject> orderDynMap){
        LOGGER.info("本期计划对应的成本对象配置号和跟踪号是否发生变更比对开始");
        //为空直接跳
        if(costDynMap.isEmpty() || orderDynMap.isEmpty()){
            LOGGER.info("本期计划对应的成本对象配置号和跟踪号是否发生变更比对结束");
            return;
        }

        costDynMap.forEach((x, y) ->{
            Long configuredcode = y.getLong("configuredcode");
            Long tracknumber = y.getLong("tracknumber");
            Long costcenter = y.getLong("costcenter");
            String billno = y.getString("billno");
            // A cost object whose work order entry was filtered out or not found is skipped, not
            // reported.
            if(!orderDynMap.containsKey(x)){
                return;
            }
            // A difference in either the configured code or the track number is enough to flag the
            // cost object. The order side holds the values after the isolation passes may have set
            // them to 0.
            if(configuredcode != orderDynMap.get(x).getLong("configuredcode") ||
                    tracknumber != orderDynMap.get(x).getLong("tracknumber")){
                String detailDesc =ResManager.loadKDString("成本核算对象“%1$s”下，配置号“%2$s”，跟踪号“%3$s”与生产工单存在差异。", "CostObjectConfTrackDiffCheckAction_1", "macc-cad-business", new Object[0]);
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(costcenter);
                // The message shows the cost object's own bill number and codes, not the work
                // order's values.
                info.setCheckDetailResult(String.format(detailDesc, billno, configuredcode, tracknumber));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        });

        LOGGER.info("本期计划对应的成本对象配置号和跟踪号是否发生变更比对结束");
    }


    /**
     * 是否核算到跟踪号标记，处理数据隔离
     */
    private static void setBillEnableTracknumber(List<DynamicObject> bills, Set<String> sbentryToTrackStSets) {

        // Traced example: the keys "101@202@303" and "101@204@303" give matTobizEntryIdMap
        // {"101@303": [202, 204]} and stToMaterials {303: {101}}. If material 101 comes back for
        // org 303, entries 202 and 204 have their track number set to 0.
        if(sbentryToTrackStSets.isEmpty()){
            return;
        }
        //物料@库存组织 与 分录id 映射
        Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
        //物料所在工厂库存组织作为key
        Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);

        for(String sbentryToTrackSt : sbentryToTrackStSets){
            String [] arr = sbentryToTrackSt.split("@");
            // Keys that split into fewer than three parts are ignored, so a malformed key cannot
            // cause an index error.
            if(arr.length < 3){
                continue;
            }
            matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2]), k -> new ArrayList<>()).add(Long.valueOf(arr[1]));
            stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), k -> new HashSet<>(10)).add(Long.valueOf(arr[0]));
        }

        //物料在所在工厂库存组织+物料是否启用跟踪号
        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
        //调用查询方法获取启用跟踪号的物料创建组织+物料
        for(Map.Entry<Long,Set<Long>> stentry :  stToMaterials.entrySet()){
            /* 跟踪号数据隔离维度 */
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1297144009797647360l);
            filter.and("masterid","in",stentry.getValue());//物料的主键id
            // One base data query runs per inventory org, and it is limited to that org's
            // materials and to the noupdateinvdim value in the filter.
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stentry.getKey(),
                    filter, "createorg,masterid material");
            for (DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                //物料id@物料所在工厂库存组织id
                String key = String.format("%s@%s", material, stentry.getKey());
                // The result key uses the same "material@inventoryOrg" form as matTobizEntryIdMap,
                // so a plain set lookup pairs them.
                srcBillEntryKeys.add(key);
            }
        }

        //需要清理跟踪号的业务单据分录id
        Set<Long> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
        //比对数据
        for(Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()){
            // Every entry ID grouped under a matched material and org is cleared, not just one.
            if(srcBillEntryKeys.contains(entry.getKey())){
                needClearEntryIds.addAll(entry.getValue());
            }
        }

        LOGGER.info("跟踪号隔离维度处理，需要清理的业务单据分录id：{}", needClearEntryIds);
        for(DynamicObject bill : bills){
            long srcBillEntryId = bill.getLong("probill");
            if(needClearEntryIds.contains(srcBillEntryId)){
                // Only the queried row in memory is changed, so the 0 is what compareDiff later
                // compares against the cost object's track number.
                bill.set("tracknumber", 0l);
            }
        }
    }



    /**
     * 是否核算到配置号标记，处理数据隔离
     */
    private static void setBillEnableConfigcode(List<DynamicObject> bills, Set<String> sbentryToTrackStSets) {

        // Mirrors the track number pass, but uses a different noupdateinvdim value in the filter
        // and clears configuredcode instead of tracknumber.
        if(sbentryToTrackStSets.isEmpty()){
            return;
        }
        //物料@库存组织 与 分录id 映射
        Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
        //物料所在工厂库存组织作为key
        Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);

        for(String sbentryToTrackSt : sbentryToTrackStSets){
            String [] arr = sbentryToTrackSt.split("@");
            if(arr.length < 3){
                continue;
            }
            matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2]), k -> new ArrayList<>()).add(Long.valueOf(arr[1]));
            stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), k -> new HashSet<>(10)).add(Long.valueOf(arr[0]));
        }

        //物料在所在工厂库存组织+物料是否启用配置号
        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
        //调用查询方法获取启用配置号的物料创建组织+物料
        for(Map.Entry<Long,Set<Long>> stentry :  stToMaterials.entrySet()){
            /* 配置号数据隔离维度 */
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1721649779361985536l);
            filter.and("masterid","in",stentry.getValue());//物料的主键id
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stentry.getKey(),
                    filter, "createorg,masterid material");
            for (DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                //物料id@物料所在工厂库存组织id
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key);
            }
        }

        //需要清理配置号的业务单据分录id
        Set<Long> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
        //比对数据
        for(Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()){
            if(srcBillEntryKeys.contains(entry.getKey())){
                needClearEntryIds.addAll(entry.getValue());
            }
        }

        LOGGER.info("配置号隔离维度处理，需要清理的业务单据分录id：{}", needClearEntryIds);
        for(DynamicObject bill : bills){
            long srcBillEntryId = bill.getLong("probill");
            if(needClearEntryIds.contains(srcBillEntryId)){
                // Setting 0 here makes the order's configured code count as empty when it is
                // compared with the cost object.
                bill.set("configuredcode", 0l);
            }
        }
    }


}
