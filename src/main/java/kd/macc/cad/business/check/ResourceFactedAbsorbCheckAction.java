/*
 * Checks that the approved resource-usage and completed-output bills of the period and the
 * cost-absorption bills of the same org, cost account and period match each other. doCheck loads
 * both source bill sets and the absorption bills, then splits the absorption bills by sourcetype R
 * or F. It left-joins and right-joins each source set with its absorption subset on the source
 * bill id. Source bills with no absorption bill are reported only when a price rule or outsource
 * price matches them by key and date. Absorption bills whose source bill is not in the queried set
 * are always reported, and any reported row fails the check.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 资源耗用量归集/完工产量归集 期末调整单 存在性校验
 */
public class ResourceFactedAbsorbCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Used only to log each outsource price key while grouping.
     */
    private static final Log logger = LogFactory.getLog(ResourceFactedAbsorbCheckAction.class);

    /**
     * Joins the given filters with and(), using the first element as the base and skipping later
     * nulls; returns null when every element is null, so callers may pass optional filters such as
     * a missing cost-object filter.
     */
    private QFilter getQFilterToArr(QFilter... arr){
        QFilter filter = null;
        for(QFilter f:arr){
            if(filter == null){
                filter = f;
            }else{
                if(f!=null){
                    filter.and(f);
                }
            }
        }
        return filter;
    }

    /**
     * Every detail row is added to the single check context's detail list, and the overall verdict
     * is set at the end from whether that list is empty, so the method returns without touching
     * the context when all four comparisons find nothing.
     */
    @Override
    protected void doCheck() {
        JSONObject checkParamJs = this.getContext().getCheckParamJs();

        // 组织，成本中心参数
        QFilter orgAndCostCenterFilter = CalcCheckHelper.getOrgAndCostCenterFilter(checkParamJs);
        // Stays null when no cost objects are given, so the queries below do not restrict by cost
        // object at all.
        QFilter costObjectQf = null;
        List<Object> costObjectIds = null;
        if(checkParamJs.containsKey("costobjects")){
            if (checkParamJs.getJSONArray("costobjects") != null && checkParamJs.getJSONArray("costobjects").size() > 0) {
                costObjectIds = new ArrayList<>(checkParamJs.getJSONArray("costobjects"));
            }
        }

        // 单据状态C：已审核  单据类型sca：成本核算
        QFilter statusFilter = new QFilter("billstatus","=","C");

        QFilter appNumFilter = new QFilter("appnum","=","sca");

        // 校验期间
        Date[] periodDates = getPeriodStartAndEndTime(checkParamJs.getLong("period"));
        // Without both the period start and end no bookdate range can be built, so the check fails
        // at once with a message.
        if (null == periodDates || periodDates.length != 2) {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("未找到期间开始日期结束日期。",
                    "ResourceFactedAbsorbCheckAction_0",
                    "macc-cad-business", new Object[0]));
            return;
        }
        // Both bounds are inclusive, so bills booked on the first or last day of the period are
        // included.
        QFilter bookDateFilter = new QFilter("bookdate",">=",periodDates[0]);
        bookDateFilter.and("bookdate","<=",periodDates[1]);
        DataSet resourceDs = null;
        // From 200000 cost-object ids upward the id list goes through
        // InFilterHelper.queryDataSetIn instead of an in filter; the same threshold is used for
        // all three queries.
        if(costObjectIds != null && costObjectIds.size() >= 200000){
            resourceDs = InFilterHelper.queryDataSetIn("sca_resourceuse","id,billno as resbillno,manuorg,costcenter,pricedate,bookdate," +
                    //校验 是否匹配分组配置
                    "resource,workcenter,route,processseq,operationno,"+
                    "entryentity.material material,entryentity.auxpty auxpty",
                    getQFilterToArr(orgAndCostCenterFilter,statusFilter,appNumFilter,bookDateFilter),"entryentity.costobject",costObjectIds);
        }else{
            if (costObjectIds == null) {
                costObjectQf = null;
            } else {
                costObjectQf = new QFilter("entryentity.costobject", "in", costObjectIds);
            }
            // Each row carries the routing fields read by getResourceByPriceRule and the pricedate
            // or bookdate read by filterByTime.
            resourceDs = QueryServiceHelper.queryDataSet("ResourceAb-Resource",
                    "sca_resourceuse",
                    "id,billno as resbillno,manuorg,costcenter,pricedate,bookdate," +
                            //校验 是否匹配分组配置
                            "resource,workcenter,route,processseq,operationno,"+
                            "entryentity.material material,entryentity.auxpty auxpty",
                    new QFilter[]{orgAndCostCenterFilter, costObjectQf, statusFilter, appNumFilter, bookDateFilter}, null);
        }
        // Applied only to the completed-output query, limiting it to bills whose source bill type
        // is this one.
        QFilter srcBillTypeFilter = new QFilter("srcbilltype","=","im_mdc_omcmplinbill");
        // 完工产量归集
        DataSet completionDs = null;
        if(costObjectIds != null && costObjectIds.size() >= 200000){
            // srcauditdate is aliased to pricedate so filterByTime can read the same field name
            // for both bill kinds.
            completionDs = InFilterHelper.queryDataSetIn("cad_factnedoutputbill","id,billno as facbillno,manuorg,costcenter," +
                    "srcauditdate pricedate,bookdate," +
                    "material,auxpty,configuredcode,tracknumber,project,lot",
                    getQFilterToArr(orgAndCostCenterFilter,statusFilter,appNumFilter,bookDateFilter,srcBillTypeFilter),"entryentity.costobject",costObjectIds);
        }else{
            if (costObjectIds == null) {
                costObjectQf = null;
            } else {
                costObjectQf = new QFilter("entryentity.costobject", "in", costObjectIds);
            }
            completionDs = QueryServiceHelper.queryDataSet("ResourceAb-WwCom",
                    "cad_factnedoutputbill",
                    "id,billno as facbillno,manuorg,costcenter," +
                            "srcauditdate pricedate,bookdate," +
                            "material,auxpty,configuredcode,tracknumber,project,lot",
                    new QFilter[]{orgAndCostCenterFilter, costObjectQf, statusFilter, appNumFilter, bookDateFilter,srcBillTypeFilter}, null);
        }

        // 资源耗用量归集，完工产量归集的期末调整单 成本核算 成本核算引擎 应用编号：sca
        // sourcetype 资源耗用量归集 R  ,完工产量归集 F,
        long costAccountId = checkParamJs.getLong("costaccount");
        long orgId = checkParamJs.getLong("org");
        long periodId = checkParamJs.getLong("period");// 期间
        // Absorption bills are selected by org, cost account and period id, not by bookdate, so
        // their scope can differ from that of the source bills.
        QFilter orgFilter = new QFilter("org","=",orgId);
        QFilter costAccountFilter = new QFilter("costaccount","=",costAccountId);
        QFilter periodFilter = new QFilter("period","=",periodId);

        DataSet resourceAbDs = null;
        if(costObjectIds != null && costObjectIds.size() >= 200000){
            resourceAbDs = InFilterHelper.queryDataSetIn("sca_resourceabsorb", "billno,costcenter abscostcenter,sourcetype,sourcebill srcId",
                    getQFilterToArr(orgFilter,costAccountFilter,periodFilter),"costobject",costObjectIds);
        }else{
            if (costObjectIds == null) {
                costObjectQf = null;
            } else {
                costObjectQf = new QFilter("costobject", "in", costObjectIds);
            }
            resourceAbDs = QueryServiceHelper.queryDataSet("ResourceAb", "sca_resourceabsorb",
                    "billno,costcenter abscostcenter,sourcetype,sourcebill srcId",
                    new QFilter[]{orgFilter, costAccountFilter, periodFilter, costObjectQf}, null);

        }


        // Both filters read from resourceAbDs, splitting it into absorption bills created from
        // resource-usage bills (R) and from completed-output bills (F).
        DataSet resAbsDataSet = resourceAbDs.filter("sourcetype='R'");
        DataSet facAbsDataSet = resourceAbDs.filter("sourcetype='F'");

        // In the left join every resource row is kept, and billno and abscostcenter come from the
        // absorption bill; a null billno means no absorption bill names this row's id as its
        // source.
        DataSet resourceDs_Left = resourceDs.join(resAbsDataSet,JoinType.LEFT).on("id","srcId")
                .select(resourceDs.getRowMeta().getFieldNames(),new String[]{"billno","abscostcenter"}).finish();
        // In the right join every R absorption bill is kept, and a null id means its sourcebill is
        // not among the resource bills queried for this period and scope.
        DataSet resourceDs_Right = resourceDs.join(resAbsDataSet,JoinType.RIGHT).on("id","srcId")
                .select(resourceDs.getRowMeta().getFieldNames(),new String[]{"billno","abscostcenter"}).finish();

        DataSet resNoGeneraAbsDs = resourceDs_Left.filter("billno is null");
        DataSet absNoResBillDs = resourceDs_Right.filter("id is null");

        // Same pair of joins for completed-output bills against the F absorption bills.
        DataSet factedDs_Left = completionDs.join(facAbsDataSet,JoinType.LEFT).on("id","srcId")
                .select(completionDs.getRowMeta().getFieldNames(),new String[]{"billno","abscostcenter"}).finish();
        DataSet factedDs_Right = completionDs.join(facAbsDataSet,JoinType.RIGHT).on("id","srcId")
                .select(completionDs.getRowMeta().getFieldNames(),new String[]{"billno","abscostcenter"}).finish();


        DataSet factNoGeneraAbsDs = factedDs_Left.filter("billno is null");
        DataSet absNoFactBillDs = factedDs_Right.filter("id is null");

        String detailDesc;
        CalcCheckDetailResultInfo info;

        /**
         * 资源耗用量归集单未生成费用吸收成本单，且命中资源价格规则
         */
        if(!resNoGeneraAbsDs.isEmpty()){
            detailDesc = ResManager.loadKDString("资源耗用量归集单“%s”未生成费用吸收成本单。",
                    "ResourceFactedAbsorbCheckAction_1",
                    "macc-cad-business", new Object[0]);

            Set<Long> manuOrgIds = new HashSet<>(10);
            //资源集合
            Set<Long> resourceIds = getResourceManuOrgSet(resNoGeneraAbsDs.copy(),"resource",manuOrgIds);
            //获取成本组织到成本类型的映射
            Map<Long , Long> hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(this.getContext().getOrgId(), manuOrgIds);
            // Selects rules whose validity overlaps the period: in force on or before the last day
            // and not expired before the first day.
            QFilter timeFilter = new QFilter("effectdate","<=",periodDates[1]);
            timeFilter.and(new QFilter("expdate",">=",periodDates[0]));

            // 成本类型
            Set<Long> costTypes = new HashSet<>(hsCostTypeByOrg.values());
            //分组数据
            Map<String, List<DynamicObject>> resourcePriceMap =
                    ResourceAbsorbHelper.getResourceMap(costTypes, resourceIds, timeFilter);
            DynamicObject resourceByPriceRule = null;
            Long manuorg;
            while (resNoGeneraAbsDs.hasNext()){
                Row row = resNoGeneraAbsDs.next();
                manuorg = row.getLong("manuorg");
                Long costType = hsCostTypeByOrg.get(manuorg);
                // Rows whose manufacturing org has no cost type cannot be priced and are not
                // reported.
                if(CadEmptyUtils.isEmpty(costType)){
                    continue;
                }
                resourceByPriceRule = this.getResourceByPriceRule(costType,row,resourcePriceMap);
                if(resourceByPriceRule == null){
                    continue;
                }
                //分组且命中资源成本规则
                info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("costcenter"));
                // detailDesc holds one %s placeholder, filled with the resource-usage bill number.
                info.setCheckDetailResult(String.format(detailDesc, row.getString("resbillno")));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }

        }

        /**
         * 完工产量归集单未生成费用吸收成本单，且命中委外成本价格表配置
         */
        if(!factNoGeneraAbsDs.isEmpty()){
            detailDesc = ResManager.loadKDString("完工产量归集单“%s”未生成费用吸收成本单。",
                    "ResourceFactedAbsorbCheckAction_2",
                    "macc-cad-business", new Object[0]);
            Set<Long> manuOrgIds = new HashSet<>(10);

            //完工产量归集物料集合
            Set<Long> materialIds = getResourceManuOrgSet(factNoGeneraAbsDs.copy(),"material",manuOrgIds);
            Map<Long ,Long > hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(this.getContext().getOrgId(), manuOrgIds);

            // 根据成本类型和物料 查询委外成本价格表
            Map<String, List<DynamicObject>> outSourcePriceMap = getOutSourcePriceMap(hsCostTypeByOrg, materialIds,periodDates);
            DynamicObject resourceByPriceRule = null;
            Long manuorg;
            while (factNoGeneraAbsDs.hasNext()){
                Row row = factNoGeneraAbsDs.next();
                manuorg = row.getLong("manuorg");
                Long costType = hsCostTypeByOrg.get(manuorg);
                if(CadEmptyUtils.isEmpty(costType)){
                    continue;
                }
                resourceByPriceRule = this.getOutSourceByPriceRule(costType,row,outSourcePriceMap);
                if(resourceByPriceRule == null){
                    continue;
                }
                //命中委外成本价格
                info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("costcenter"));
                info.setCheckDetailResult(String.format(detailDesc, row.getString("facbillno")));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }

        }


        // Absorption bills without a matching source bill are reported without any price check,
        // with their own cost center.
        if(!absNoResBillDs.isEmpty()){
            detailDesc = ResManager.loadKDString("费用吸收成本单“%s”未匹配到资源耗用量归集单。",
                    "ResourceFactedAbsorbCheckAction_3",
                    "macc-cad-business", new Object[0]);
            while (absNoResBillDs.hasNext()){
                Row row = absNoResBillDs.next();
                info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("abscostcenter"));
                info.setCheckDetailResult(String.format(detailDesc, row.getString("billno")));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        if(!absNoFactBillDs.isEmpty()){
            detailDesc = ResManager.loadKDString("费用吸收成本单“%s”未匹配到完工产量归集单。",
                    "ResourceFactedAbsorbCheckAction_4",
                    "macc-cad-business", new Object[0]);
            while (absNoFactBillDs.hasNext()){
                Row row = absNoFactBillDs.next();
                info = new CalcCheckDetailResultInfo();
                info.setCostCenter(row.getLong("abscostcenter"));
                info.setCheckDetailResult(String.format(detailDesc, row.getString("billno")));
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }

        }

        // No detail rows means both directions matched, so the check passes with the context left
        // as it is.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            // 通过
            return;
        }

        String checkDesc = ResManager.loadKDString("当期费用吸收成本单数据存在差异。",
                "ResourceFactedAbsorbCheckAction_5",
                "macc-cad-business", new Object[0]);
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);


    }

    /**
     * Iterates the whole DataSet, consuming it, and returns the distinct non-empty values of
     * column pro; as a side effect adds each non-empty manuorg to the caller's manuOrgIds set.
     */
    private Set<Long> getResourceManuOrgSet(DataSet ds,String pro,Set<Long> manuOrgIds){
        Set<Long> propLongSet = new HashSet<>(32);
        for(Row row:ds){
            Long propLong = row.getLong(pro);
            if(!CadEmptyUtils.isEmpty(propLong)){
                propLongSet.add(propLong);
            }
            Long manuorg = row.getLong("manuorg");
            if(!CadEmptyUtils.isEmpty(manuorg)){
                manuOrgIds.add(manuorg);
            }
        }
        return propLongSet;
    }

    /**
     * Loads outsource price rows for the given cost types and materials and groups them by the
     * same seven-part key built in getOutSourceByPriceRule; only the costtype and material filters
     * are passed to the load, so date selection is left to filterByTime.
     */
    private Map<String, List<DynamicObject>> getOutSourcePriceMap(Map<Long ,Long > hsCostTypeByOrg,Set<Long> materialIds,Date[] periodDates) {

        QFilter filter = new QFilter("costtype", "in", hsCostTypeByOrg.values());
        filter.and(new QFilter("material", "in", materialIds));

        QFilter timeFilter = new QFilter("effectdate", "<=", periodDates[0]);
        timeFilter.and(new QFilter("expdate", "<=", periodDates[1]));
        Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_outsourceprice",
                "billno,costtype,material,auxpty,configuredcode,tracknumber,project,lot,effectdate,expdate",
                new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Key order is costtype@material@auxpty@configuredcode@tracknumber@project@lot; for
            // example cost type 5, material 100, the four ids 0 and lot L1 give 5@100@0@0@0@0@L1,
            // and a lookup succeeds only if the bill row yields exactly the same text.
            String key = dynamicObject.getLong("costtype.id")
                    + "@" +  dynamicObject.getLong("material.id")
                    + "@" +  dynamicObject.getLong("auxpty.id")
                    + "@" +  dynamicObject.getLong("configuredcode.id")
                    + "@" +  dynamicObject.getLong("tracknumber.id")
                    + "@" +  dynamicObject.getLong("project.id")
                    + "@" +  dynamicObject.getString("lot");

            logger.info("资源耗用量归集_获取自制资源对应key为==>{}",key);
            // Several price rows can share one key, for example with different validity periods,
            // so they are collected into a list that filterByTime searches.
            resourceMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dynamicObject);
        }

        return resourceMap;
    }

    /**
     * Builds the key from the completed-output row in the same field order as
     * getOutSourcePriceMap, takes the rows grouped under it, and returns the first one valid on
     * the bill's price date, or null when none is.
     */
    private DynamicObject getOutSourceByPriceRule(Long costType,Row dynamicObject,Map<String, List<DynamicObject>> resultMap){
        long material = dynamicObject.getLong("material");
        long auxpty = dynamicObject.getLong("auxpty");
        long configuredcode = dynamicObject.getLong("configuredcode");
        long tracknumber = dynamicObject.getLong("tracknumber");
        long project = dynamicObject.getLong("project");
        String lot = dynamicObject.getString("lot");
        DynamicObject resourceObj;
        String key;
        key = costType + "@" + material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber + "@" + project + "@" + lot;

        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject,resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }

        return null;

    }


    /**
     * Tries three keys against the map from ResourceAbsorbHelper.getResourceMap and returns the
     * first rule valid on the bill's date; for cost type 7, resource 300 and work center 40 the
     * keys tried are zz@7@300@40, zz@7@300@0, and then the wx key with route, process sequence and
     * operation number.
     */
    private DynamicObject getResourceByPriceRule(Long costType,Row dynamicObject,Map<String, List<DynamicObject>> resultMap){
        // A row value may be either a DynamicObject or a plain id, so the id is read through .id
        // in the first case and directly otherwise.
        long workCenter = (dynamicObject.get("workcenter") instanceof DynamicObject) ? dynamicObject.getLong("workcenter.id") : dynamicObject.getLong("workcenter");
        long resource = (dynamicObject.get("resource") instanceof DynamicObject) ? dynamicObject.getLong("resource.id") : dynamicObject.getLong("resource");
        long route = (dynamicObject.get("route") instanceof DynamicObject) ? dynamicObject.getLong("route.id") : dynamicObject.getLong("route");
        String processseq = dynamicObject.getString("processseq");
        String operationno = dynamicObject.getString("operationno");
        DynamicObject resourceObj;

        // Lookups succeed only when getResourceMap groups its rules under keys of exactly this
        // format.
        String key = "zz" + "@" + costType + "@" + resource + "@" + workCenter;
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject,resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }

        // 没有工作中心取资源下
        key = "zz" + "@" + costType + "@" + resource + "@" + 0;
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject,resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }


        // Tried last, so a zz rule found for the same resource takes precedence over a wx rule
        // even when both are valid.
        key = "wx" + "@" + costType + "@" + resource + "@" + route + "@" + processseq + "@" + operationno;
        if (resultMap.get(key) != null) {
            resourceObj = filterByTime(dynamicObject,resultMap.get(key));
            if (resourceObj != null) {
                return resourceObj;
            }
        }

        return null;

    }

    /**
     * Returns the first candidate, in list order, whose validity covers the row's date, or null
     * when none does.
     */
    private DynamicObject filterByTime(Row targetObj,List<DynamicObject> matchObj){
        // The price date is preferred and the bookdate is the fallback when the price date is
        // null.
        Date matchDate = targetObj.getDate("pricedate") == null ?targetObj.getDate("bookdate"): targetObj.getDate("pricedate");
        Date effectDate,expDate;

        for(DynamicObject dynamicObject:matchObj){
            effectDate = dynamicObject.getDate("effectdate");
            expDate = dynamicObject.getDate("expdate");

            // The start is inclusive and the end exclusive: a rule whose expdate equals the match
            // date is not selected.
            if((effectDate.compareTo(matchDate) <= 0 ) && (expDate.compareTo(matchDate) > 0)){
                return dynamicObject;
            }

        }
        return null;

    }
}
