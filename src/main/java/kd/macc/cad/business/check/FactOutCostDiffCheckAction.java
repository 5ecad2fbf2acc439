/*
 * Checks that the standard cost on fact output collection bills matches the cost records kept by
 * inventory accounting for the same source inbound bills, and lists source bills that are missing
 * from either side. doCheck works out which inventory organizations are in scope and passes them
 * to dealRoBills. dealRoBills reads the bill ranges set in system parameters and, for each range,
 * queries the matching inbound bills for the period. Each non-empty result goes to
 * dealCheckResult, which looks up fact output rows and cost records by source entry id, joins
 * them, and appends detail messages to the shared single-check context. When collection
 * configuration schemes are switched on and valid configs exist, their filters narrow the source
 * bill queries.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @ClassName FactOutCostDiffCheckAction
 * @Description 实产出明细表和存货核算成本记录相应物料的成本是否一致
 **/
public class FactOutCostDiffCheckAction extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);
    private final static String[] RANGES = {"WIPCOMPELETE","PRODUCTCOMPELETE","WWGRK"};

    /**
     * Returns at once when the context names cost centers, so no detail result is added in that
     * case. Otherwise it gathers inventory organizations from one of two places: under each
     * manufacturing org when the accounting org has multiple factories enabled, or under the
     * accounting org itself. These orgs become the org scope of every source bill query.
     */
    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        //如果指定了成本中心，则不在此处校验
        if (!CadEmptyUtils.isEmpty((List) context.getCostCenterIds())) {
            return;
        }
        // Kept as a set, so an inventory org reachable from several manufacturing orgs appears
        // only once.
        Set<Long> invOrgIds = new HashSet<>(10);
        // 当前组织启用了多工厂,则存货组织需要为其下的生产组织
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
        //生产组织直接下辖的存货组织范围，需要在此条件下取单据
        if (orgEnableMultiFactory) {
            // Each manufacturing org from the context adds its own subordinate inventory orgs. An
            // empty list of manufacturing orgs leaves invOrgIds empty.
            List<Long> manuOrgIds = context.getManuOrgIds();
            for (Long manuOrgId : manuOrgIds) {
                List<Long>allToOrg = OrgUnitServiceHelper.getAllToOrg("04","05",manuOrgId,true);
                invOrgIds.addAll(allToOrg);
            }
        }else{
            //成本核算组织直接下辖的存货组织范围，需要在此条件下取单据
            List<Long>allToOrg = OrgUnitServiceHelper.getAllToOrg("10","05",context.getOrgId(),true);
            invOrgIds.addAll(allToOrg);
        }
        dealRoBills(context, invOrgIds);
    }

    /**
     * 处理完工入库单、产品入库单、委外来料加工入库单
     *
     * @param context
     * @param invOrgIds
     */
    private void dealRoBills(CalcCheckContext context, Set<Long> invOrgIds) {
        // One variable is reused for every range in the loop below, and each assignment replaces
        // the previous range's result.
        DataSet sourceBillDataSet = null;
        /**
         * WIPCOMPELETE 完工入库单
         * PRODUCTCOMPELETE 产品入库单
         * WWGRK 委外来料加工入库单
         */
        Set<String> billRanges = getInnerSys(context.getOrgId(),context.getAppNum());
        //获取完工入库单关联的归集配置方案
        Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
        // These empty defaults make every source bill query skip its collection-config filters.
        // Each query applies those filters only when the scheme switch is on and both of these are
        // non-empty.
        List<DynamicObject> validCollConfigList = new ArrayList<>();
        Map<Long,List<QFilter>> collConfigFilterMap = new HashMap<>(8);
        CollConfigFilterService collConfigFilterService = new CollConfigFilterService();
        // Rules are looked up with the context's cost center ids, which doCheck has already
        // required to be empty before reaching here.
        Map<String, DynamicObject> costObjectRulesMap = CostObjectHelper.getCostObjectRulesMap(context.getOrgId(),
                context.getCostCenterIds());

        if (!CadEmptyUtils.isEmpty(costObjectRulesMap)) {
            //按成本计算维度获取生效范围内的归集配置方案
            validCollConfigList = getValidCollConfigList(context,costObjectRulesMap);
            // Filters are built only when at least one valid config was found. With no cost object
            // rules, the list and the map both stay empty.
            if (!CadEmptyUtils.isEmpty(validCollConfigList)){

                //按归集配置方案的过滤条件得到相关出入库单的过滤条件
                collConfigFilterMap = collConfigFilterService.getCollConfigFilterMap(validCollConfigList);
            }
        }

        // Range codes come from system parameters. A code other than the three cases matches no
        // branch and is ignored. Each range is queried and checked on its own, and every non-empty
        // result reports into the same check context.
        for(String range : billRanges){
            switch (range) {
                case "WIPCOMPELETE":
                    //完工入库单
                    sourceBillDataSet = getWgrkSourceBill(context,invOrgIds,startCollConfigScheme,validCollConfigList,collConfigFilterMap);
                    if (sourceBillDataSet != null && !sourceBillDataSet.isEmpty()){
                        dealCheckResult(context,sourceBillDataSet);
                    }
                    break;
                case "WWGRK":
                    //委外来料加工入库单
                    sourceBillDataSet = getWwWgrkSourceBill(context,invOrgIds,startCollConfigScheme,validCollConfigList,collConfigFilterMap);
                    if (sourceBillDataSet != null && !sourceBillDataSet.isEmpty()){
                        dealCheckResult(context,sourceBillDataSet);
                    }
                    break;
                // The product inbound query takes its org, app and period values unpacked from the
                // context rather than the context itself.
                case "PRODUCTCOMPELETE":
                    //产品入库单
                    sourceBillDataSet = getScrkSourceBill(context.getOrgId(), invOrgIds,context.getAppNum(),context.getPeriodStartDate(), context.getPeriodEndDate(),startCollConfigScheme,validCollConfigList,collConfigFilterMap);
                    if (sourceBillDataSet != null && !sourceBillDataSet.isEmpty()){
                        dealCheckResult(context,sourceBillDataSet);
                    }
                    break;
            }
        }
    }

    /**
     * 获取系统参数中的核算单据范围
     * @param orgId
     * @param appNum
     * @return
     */
    private Set<String> getInnerSys(Long orgId,String appNum) {
        // Reads the parameter rows for this accounting org and app whose complete type is
        // OBJECTRULE. Each row's billrange is a comma list that is split and merged into one set,
        // so duplicate codes collapse and blank pieces are dropped. Example: "WIPCOMPELETE,,WWGRK"
        // yields {WIPCOMPELETE, WWGRK}. No matching rows gives an empty set, and dealRoBills then
        // checks nothing.
        Set<String> billRanges = new HashSet<>();
        QFilter filter = new QFilter("accountorg","=",orgId);
        filter.and(new QFilter("completetype","=", "OBJECTRULE"));
        filter.and(new QFilter("appnum","=", appNum));
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
                "billrange", new QFilter[] {filter});
        sysParams.forEach(p -> {
            String billrange = p.getString("billrange");
            String[] split = billrange.split(",");
            for(String s : split){
                if (!CadEmptyUtils.isEmpty(s)){
                    billRanges.add(s);
                }
            }
        });
        return billRanges;
    }

    /**
     * Sorts each source entry by whether it has a cost record and a fact output row, and compares
     * costs where both exist. Messages are appended to the single-check context, which is shared
     * across calls. So when dealRoBills handles several ranges, the messages pile up and the final
     * pass flag covers all ranges checked so far.
     */
    private void dealCheckResult(CalcCheckContext context, DataSet sourceBillDataSet) {
        //复制来源出入库单数据
        DataSet resDataSet = sourceBillDataSet.copy();
        //来源出入库单分录id
        Set<Long> manuBillEntryIds = new HashSet<>(200);
        // Iterating uses up the copy made above, which leaves sourceBillDataSet unread for the
        // join below. The set keeps each entry id once.
        while (resDataSet.hasNext()) {
            Row row = resDataSet.next();
            manuBillEntryIds.add(row.getLong("entryid"));
        }
        //取出对应的实产出单数据
        DataSet factOutPutDataSet = getFactOutPut(manuBillEntryIds,context);
        //按条件取出成本记录
        DataSet costRecordDataSet = getCostRecord(manuBillEntryIds,context.getCostAccountId(),context.getPeriodId());
        // The left join keeps every source row and adds bizbillid, which is null where no cost
        // record matches that bill and entry. Cost records are grouped per element and subelement,
        // so one entry can match several rows, and distinct folds them back to one row per entry.
        // A copy of costRecordDataSet is joined here so the original is still available for the
        // cost comparison.
        resDataSet = sourceBillDataSet.join(costRecordDataSet.copy(), JoinType.LEFT).on("id", "bizbillid").on("entryid", "bizbillentryid").select(sourceBillDataSet.getRowMeta().getFieldNames(),new String[]{"bizbillid"}).finish().distinct();
        //关联实产出单，判断来源出入库单是否已导入
        resDataSet = resDataSet.join(factOutPutDataSet.copy(),JoinType.LEFT).on("id", "sourcebill").on("entryid", "sourcebillentry").select(resDataSet.getRowMeta().getFieldNames(),new String[]{"sourcebill"}).finish()
                .distinct();
        // The three filters split rows by match state: cost record missing but fact output
        // present, fact output present missing but cost record present, or both missing. Rows with
        // both present fall into none of them and are judged only by the cost comparison. The
        // first two filters work on copies so the third can still read resDataSet.
        DataSet noCostRecDataSet = resDataSet.copy().filter("bizbillid is null and sourcebill is not null");
        DataSet noFactBillDataSet = resDataSet.copy().filter("bizbillid is not null and sourcebill is null");
        DataSet noFactAndCostRecDataSet = resDataSet.filter("bizbillid is null and sourcebill is null");

        //按来源单据分录、成本要素、子要素关联实产出单与成本记录
        DataSet costDiffDataSet = factOutPutDataSet.join(costRecordDataSet,JoinType.INNER).on("sourcebill","bizbillid").on("sourcebillentry","bizbillentryid").on("element","costelement").on("subelement","costsubelement")
                .select(factOutPutDataSet.getRowMeta().getFieldNames(),
                        new String[] { "srcbillno", "unitstandardcost", "standardcost" }).finish();
        /**
         * 单位标准成本或标准成本金额不一致的记录
         */
        costDiffDataSet = costDiffDataSet.filter("unitstandardcost != stdprice or amount != standardcost");
        // 来源出入库单未同步到成本记录
        if(!noCostRecDataSet.isEmpty()){
            // Each row is one distinct source entry, so a bill with several entries lacking cost
            // records gets one message per entry.
            while(noCostRecDataSet.hasNext()) {
                Row row = noCostRecDataSet.next();
                String billno = row.getString("billno");
                String detailDesc = ResManager.loadKDString("源单“%s”未同步到存货核算的核算成本记录。",
                        "FactOutCostDiffCheckAction_0", "macc-cad-business");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, billno));
                super.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        if(!noFactBillDataSet.isEmpty()){
            // Same per-entry reporting for entries that have cost records but were not found in
            // any fact output bill.
            while(noFactBillDataSet.hasNext()) {
                Row row = noFactBillDataSet.next();
                String billno = row.getString("billno");
                String detailDesc = ResManager.loadKDString("源单“%s”未导入到完工产量归集单。",
                        "FactOutCostDiffCheckAction_1", "macc-cad-business");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, billno));
                super.getSingleCheckContext().getCheckDetailResult().add(info);
            }

        }

        if(!noFactAndCostRecDataSet.isEmpty()){
            // Same per-entry reporting for entries found neither in cost records nor in fact
            // output.
            while(noFactAndCostRecDataSet.hasNext()) {
                Row row = noFactAndCostRecDataSet.next();
                String billno = row.getString("billno");
                String detailDesc = ResManager.loadKDString("源单“%s”未同步到存货核算的核算成本记录和未导入到完工产量归集单。",
                        "FactOutCostDiffCheckAction_2", "macc-cad-business");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, billno));
                super.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        // costDiffDataSet holds fact output rows inner-joined to cost records on source bill,
        // source entry, element and subelement. It keeps only rows where the summed unit cost or
        // the summed amount differ. Example: a fact output row with stdprice 10 and amount 100,
        // against a cost record with unitstandardcost 10 and standardcost 90, differs on amount
        // and is reported.
        if(!costDiffDataSet.isEmpty()) {
            // Tracks bill numbers already reported, so a bill with several differing elements or
            // entries yields a single message. The number used is the cost record's own billno,
            // aliased srcbillno.
            Set<String> srcBillNos = new HashSet<>(200);
            while (costDiffDataSet.hasNext()) {
                Row row = costDiffDataSet.next();
                String billno = row.getString("srcbillno");
                if (srcBillNos.contains(billno)) {
                    continue;
                }
                String detailDesc = ResManager.loadKDString("源单“%s”中物料的成本与存货不一致。",
                        "FactOutCostDiffCheckAction_3", "macc-cad-business");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, billno));
                super.getSingleCheckContext().getCheckDetailResult().add(info);
                srcBillNos.add(billno);
            }
            srcBillNos.clear();
        }

        /**
         * 存在明细结果时判定校验不通过
         */
        if (CadEmptyUtils.isEmpty((List) super.getSingleCheckContext().getCheckDetailResult())) {
            // Returns with the pass state untouched when neither this call nor an earlier one
            // added a detail result.
            return;
        }
        String checkDesc = ResManager.loadKDString("完工产量归集单的标准成本与存货核算对数存在差异。",
                "FactOutCostDiffCheckAction_4", "macc-cad-business");
        // Any detail result, from this range or an earlier one, fails the whole check with one
        // summary message.
        super.getSingleCheckContext().setCheckResult(checkDesc);
        super.getSingleCheckContext().setPass(false);
    }

    /**
     * Reads cost record subentries with status C for the given source entries, cost account and
     * period. It groups them by bill, entry, element, subelement and the cost record's billno,
     * summing unit standard cost and standard cost. Example: two subentries of one element with
     * unit costs 4 and 6 give 10. Because billno is part of the grouping, one source entry
     * recorded on two cost record bills yields two rows.
     */
    private DataSet getCostRecord(Set<Long> factSrcEntryIds, Long costAccount, Long period){
        QFilter srcFilter = new QFilter("entry.bizbillentryid", "in", factSrcEntryIds);
        // 成本账簿
        QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount);
        QFilter periodFilter = new QFilter("period", "=", period);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // 根据来源出入库单获取成本记录
        DataSet dataSet = QueryServiceHelper.queryDataSet(super.getAlgoKey("dealRoBills"),"cal_costrecord_subentity",
                "billno srcbillno,bizbillid,entry.bizbillentryid bizbillentryid,entry.subentrycostelement.costelement costelement,entry.subentrycostelement.costsubelement costsubelement,entry.subentrycostelement.sub_unitstandardcost unitstandardcost,entry.subentrycostelement.sub_standardcost standardcost",
                new QFilter[] {srcFilter,costAccountFilter,periodFilter,statusFilter},
                null);
        //将单据查询分录结果汇总
       return dataSet.groupBy(new String[] {"bizbillid","bizbillentryid","costelement","costsubelement","srcbillno"}).sum("unitstandardcost").sum("standardcost").finish() ;
    }


    /**
     * 从实产出单中找出当前区间选中且准备归集核算的实产出单记录
     * @param factSrcEntryIds
     * @param context
     * @return
     */
    private DataSet getFactOutPut(Set<Long> factSrcEntryIds,CalcCheckContext context){
        // Matches fact output bills by source entry, by cost account and period on their cost
        // entry, and by bill status C. Rows are then grouped by source bill, entry, element and
        // subelement, with stdprice and amount summed. This is the same grain as getCostRecord, so
        // the inner join in dealCheckResult compares totals at the same level.
        QFilter srcFilter = new QFilter("sourcebillentry", "in", factSrcEntryIds);
        QFilter costAccountFilter = new QFilter("entrycost.costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("entrycost.period", "=", context.getPeriodId());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        //成本对象
        if(context.getCheckParamJs().get("costobjects") != null && "sca".equals(context.getAppNum())){
            // The query is narrowed to the cost objects passed in the check parameters only for
            // app sca. The condition is attached to costAccountFilter so it goes in the same
            // filter array.
            costAccountFilter.and("entryentity.costobject", "in", context.getCheckParamJs().get("costobjects"));
        }

        //根据来源出入库单获取实产出单
        DataSet factOutPutDataSet = QueryServiceHelper.queryDataSet(super.getAlgoKey("dealRoBills"),"cad_factnedoutputbill",
                "sourcebill,sourcebillentry,entrycost.element element,entrycost.subelement subelement,entrycost.stdprice stdprice,entrycost.amount amount",
                new QFilter[] {srcFilter,costAccountFilter,periodFilter,statusFilter},
                null);
        //一个实产出单分录下可能存在多个同维度同成本要素 的多个产品,先将同维度同成本要素紧缩（汇总）
        return factOutPutDataSet.groupBy(new String[] {"sourcebill","sourcebillentry","element","subelement"}).sum("stdprice").sum("amount").finish() ;
    }

    /**
     * 获取完工待归集的源单数据
     * @param context
     * @param invOrgIds
     * @param startCollConfigScheme
     * @param collConfigFilterMap
     * @return
     */
    private DataSet getWgrkSourceBill(CalcCheckContext context, Set<Long> invOrgIds,
                                      Boolean startCollConfigScheme,List<DynamicObject> validCollConfigList,
                                      Map<Long,List<QFilter>> collConfigFilterMap) {
        // 业务日期 组织
        String selectProperties = "id,billno,billentry.id entryid";
        // Queries manufacture inbound bills and return bills in one pass on im_mdc_mftmanuinbill.
        // The two are told apart by the bill type's form number, and each kind gets its own branch
        // filter.
        QFilter invOrgFilter = new QFilter("org", "in", invOrgIds);
        //完工入库单
        QFilter wgrkQf = new QFilter("billtype.billformid.number", "=", "im_mdc_mftmanuinbill");
        //完工退货单
        QFilter wgtkQf = new QFilter("billtype.billformid.number", "=", "im_mdc_mftreturnbill");

        //目标参数设置：排除掉不需要后续产出归集核算的业务类型和库存事务
        Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(context.getOrgId(),"cad_factnedoutputbill", "im_mdc_mftmanuinbill", "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", context.getAppNum());
        // Business types and inventory schemes that system parameters mark as not needing
        // collection are excluded from the inbound branch only.
        Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
        Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");

        // 完工入库单排除不需要归集的业务类型和库存事务
        if(!CadEmptyUtils.isEmpty(bizTypeIds)){
            wgrkQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if(!CadEmptyUtils.isEmpty(invSchemeIds)) {
            wgrkQf.and(new QFilter("invscheme", "not in", invSchemeIds));
        }

        // The map is reloaded for the return bill type. Its exclusions are applied to wgtkQf only
        // after the config filters below.
        notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(context.getOrgId(),"cad_factnedoutputbill", "im_mdc_mftreturnbill", "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", context.getAppNum());
        bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
        invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
        // 追加归集配置方案的过滤条件
        if(startCollConfigScheme && !CadEmptyUtils.isEmpty(validCollConfigList) && !CadEmptyUtils.isEmpty(collConfigFilterMap)){
            for(DynamicObject config : validCollConfigList){
                String sourceBill = config.getString("sourcebill.number");
                if("im_mdc_mftmanuinbill".equals(sourceBill)){
                    List<QFilter> qFilters = collConfigFilterMap.get(config.getLong("id"));
                    if(!CadEmptyUtils.isEmpty(qFilters)){
                        for(QFilter qFilter : qFilters){
                            wgrkQf.and(qFilter);
                        }
                    }
                }else if("im_mdc_mftreturnbill".equals(sourceBill)){
                    List<QFilter> qFilters = collConfigFilterMap.get(config.getLong("id"));
                    if(!CadEmptyUtils.isEmpty(qFilters)){
                        for(QFilter qFilter : qFilters){
                            wgtkQf.and(qFilter);
                        }
                    }
                }
            }
        }
        if(!CadEmptyUtils.isEmpty(bizTypeIds)) {
            wgtkQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if(!CadEmptyUtils.isEmpty(invSchemeIds)) {
            wgtkQf.and(new QFilter("invscheme", "not in", invSchemeIds));
        }

        QFilter billTypeQf = null;
        // 完工入库单和完工退货单两者取并集
        billTypeQf = wgrkQf.or(wgtkQf);

        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        // Book date bounds include both the first and the last day of the period.
        QFilter bookDateQf  =  new QFilter("bookdate",">=",context.getPeriodStartDate());
        bookDateQf.and(new QFilter("bookdate","<=", context.getPeriodEndDate()));

        //指定了成本对象时，按成本对象关联的生产订单过滤完工入库单分录
        if("sca".equals(context.getAppNum())){
            // For app sca with cost objects in the check parameters, each cost object's probill is
            // read. Entries are then limited to those whose manuentryid is among those values,
            // with the condition carried on billStatusQf.
            if(context.getCheckParamJs().get("costobjects") != null){
                Object costobjects = context.getCheckParamJs().get("costobjects");
                DynamicObjectCollection costObjectDOC = QueryServiceHelper.query("cad_costobject", "probill", new QFilter("id", "in", costobjects).toArray());
                List<Long> probill = costObjectDOC.stream().map(s -> s.getLong("probill")).collect(Collectors.toList());
                billStatusQf.and("billentry.manuentryid","in", probill);
            }
        }

        // Selects bill id, bill number and entry id, one row per entry. These are the source rows
        // that dealCheckResult joins and reports on.
        return QueryServiceHelper.queryDataSet(super.getAlgoKey("getWgrkSourceBill"),"im_mdc_mftmanuinbill",
                selectProperties, new QFilter[] { invOrgFilter, billStatusQf, bookDateQf,billTypeQf },
                null);
    }

    /**
     * 获取对应计算维度且业务范围包含实产出单的有效归集配置方案
     * @param context
     * @param rulesMap
     * @return
     */
    public List<DynamicObject> getValidCollConfigList(CalcCheckContext context,Map<String, DynamicObject> rulesMap){
        // Collects the distinct cost calculation dimension ids from all rules. It then fetches the
        // collection configs for this org, cost account and app whose business scope is fact
        // output bills, limited to those dimensions.
        List<DynamicObject> values = new ArrayList<>(rulesMap.values());
        Set<Long> calcDimensionIds = new HashSet<>(10);
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        List<DynamicObject> validCollConfigList = CommonCollConfigService.getCollConfigs(context.getOrgId(),context.getCostAccountId(),calcDimensionIds,"cad_factnedoutputbill",context.getAppNum());
        return validCollConfigList;
    }

    /**
     * 从委外来料加工入库单中找出当前区间选中的且准备归集核算的记录
     * @param context
     * @return
     */
    private DataSet getWwWgrkSourceBill(CalcCheckContext context,Set<Long> invOrgIds,
                                               Boolean startCollConfigScheme,List<DynamicObject> validCollConfigList,
                                               Map<Long,List<QFilter>> collConfigFilterMap) {
        //业务日期 组织
        String selectProperties = "id,billno,billentry.id entryid";
        // Queries outsourced completion inbound bills in the inventory orgs for the period. Here
        // only inventory schemes are excluded, not business types.
        QFilter invOrgFilter = new QFilter("org", "in", invOrgIds);
        Set<Long> notNeedCollectBillBizIds = SysParamHelper.getNotNeedCollectBillBizIds(context.getOrgId(), "cad_factnedoutputbill", "im_mdc_omcmplinbill", "bizsettingentry.invscheme.fbasedataid.id", context.getAppNum());
        QFilter bizQf = null;
        if(!CadEmptyUtils.isEmpty(notNeedCollectBillBizIds)){
            bizQf = new QFilter("invscheme", "not in", notNeedCollectBillBizIds);
        }
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        // Config filters come only from configs whose source bill is this bill type, and they are
        // and-ed onto billStatusQf.
        if(startCollConfigScheme && !CadEmptyUtils.isEmpty(validCollConfigList) && !CadEmptyUtils.isEmpty(collConfigFilterMap)){
            for(DynamicObject config : validCollConfigList){
                String sourceBill = config.getString("sourcebill.number");
                if("im_mdc_omcmplinbill".equals(sourceBill)){
                    List<QFilter> qFilters = collConfigFilterMap.get(config.getLong("id"));
                    if(!CadEmptyUtils.isEmpty(qFilters)){
                        for(QFilter qFilter : qFilters){
                            billStatusQf.and(qFilter);
                        }
                    }
                }
            }
        }

        // Book date bounds include both ends of the period, as in the other source bill queries.
        QFilter bookDateQf  =  new QFilter("bookdate", ">=", context.getPeriodStartDate());
        bookDateQf.and(new QFilter("bookdate", "<=", context.getPeriodEndDate()));

        //指定了成本对象时，按成本对象关联的生产订单过滤委外来料加工入库单分录
        if("sca".equals(context.getAppNum())){
            // For app sca with cost objects given, entries are limited to the probill values of
            // those cost objects, the same way as for manufacture inbound bills.
            if(context.getCheckParamJs().get("costobjects") != null){
                Object costobjects = context.getCheckParamJs().get("costobjects");
                DynamicObjectCollection costObjectDOC = QueryServiceHelper.query("cad_costobject", "probill", new QFilter("id", "in", costobjects).toArray());
                List<Long> probill = costObjectDOC.stream().map(s -> s.getLong("probill")).collect(Collectors.toList());
                billStatusQf.and("billentry.manuentryid","in", probill);
            }
        }

        return QueryServiceHelper.queryDataSet(super.getAlgoKey("getWwWgrkSourceBill"),"im_mdc_omcmplinbill",
                selectProperties, new QFilter[] { invOrgFilter, billStatusQf, bookDateQf,bizQf },
                null);

    }

    /**
     * 从产品入库单中找出当前区间选中且准备归集核算的记录
     * @param org
     * @param invOrgIds
     * @param appNum
     * @param periodStartDate
     * @param periodEndDate
     * @param startCollConfigScheme
     * @param collConfigFilterMap
     * @return
     */
    private DataSet getScrkSourceBill(Long org, Set<Long> invOrgIds, String appNum, Date periodStartDate, Date periodEndDate,Boolean startCollConfigScheme,List<DynamicObject> validCollConfigList,Map<Long,List<QFilter>> collConfigFilterMap) {
        // 业务日期 组织
        String selectProperties = "id,billno,billentry.id entryid";
        // Follows the same pattern on product inbound bills, with its inputs passed as separate
        // values. It has no cost object narrowing for app sca.
        QFilter invOrgFilter = new QFilter("org", "in", invOrgIds);
        //目标参数设置：排除掉不需要后续产出归集核算的业务类型和库存事务
        Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org, "cad_factnedoutputbill", "im_productinbill", "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
        Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
        Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");

        // Business-type and inventory-scheme exclusions are merged into one filter. Whichever list
        // is non-empty first creates it, and the other is and-ed on.
        QFilter bizQf  = null;
        if(!CadEmptyUtils.isEmpty(bizTypeIds)){
            bizQf = new QFilter("biztype", "not in", bizTypeIds);
        }
        if(!CadEmptyUtils.isEmpty(invSchemeIds)){
            if(bizQf == null){
                bizQf = new QFilter("invscheme", "not in", invSchemeIds);
            }else{
                bizQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            }
        }
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        // Only configs whose source bill is the product inbound bill contribute filters, which are
        // and-ed onto billStatusQf.
        if(startCollConfigScheme && !CadEmptyUtils.isEmpty(validCollConfigList) && !CadEmptyUtils.isEmpty(collConfigFilterMap)){
            for(DynamicObject config : validCollConfigList){
                String sourceBill = config.getString("sourcebill.number");
                if("im_productinbill".equals(sourceBill)){
                    List<QFilter> qFilters = collConfigFilterMap.get(config.getLong("id"));
                    if(!CadEmptyUtils.isEmpty(qFilters)){
                        for(QFilter qFilter : qFilters){
                            billStatusQf.and(qFilter);
                        }
                    }
                }
            }
        }
        // Book date bounds include both periodStartDate and periodEndDate.
        QFilter bookDateQf  =  new QFilter("bookdate", ">=", periodStartDate);
        bookDateQf.and(new QFilter("bookdate", "<=", periodEndDate));
        return QueryServiceHelper.queryDataSet(super.getAlgoKey("getScrkSourceBill"),"im_productinbill",
                selectProperties, new QFilter[] { invOrgFilter, billStatusQf, bookDateQf, bizQf }, null);
    }
}
