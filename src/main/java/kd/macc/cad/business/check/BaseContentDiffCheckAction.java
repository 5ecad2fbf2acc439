/*
 * Compares quantities, amounts and audit dates between source and target bills for the current
 * period, and fails the check when any row differs. doCheck fills a LogarithmParam from the
 * context, adding the period, org and business orgs, cost centers and optionally production-bill
 * IDs taken from the selected cost objects. Subclasses choose the bill types through getCheckBills
 * and may adjust the parameter in setParam before CollNumCheckHelper runs the query. Cost-center
 * and bill-ID lists are cached in the context's params map, so later actions sharing that context
 * reuse them. Differences are gathered into one log message, and the context gets only a generic
 * result text.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONArray;

public abstract class BaseContentDiffCheckAction extends AbstractSingleCalcCheckAction {
    protected static final Log logger = LogFactory.getLog(PlannedOutPutContentDiffCheckAction.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        Long org = context.getOrgId();
        // Business-org IDs and showBizOrg are set only for an org with multiple factories under
        // the "sca" app; otherwise the list stays empty and showBizOrg stays false.
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);
        boolean showBizOrg = false;
        List<Long> permProOrgsByAccOrg = new ArrayList(10);
        if (orgEnableMultiFactory) {
            if ("sca".equals(context.getAppNum())) {
                permProOrgsByAccOrg.addAll(context.getManuOrgIds());
                showBizOrg = true;
            }
        }

        LogarithmParam logarithmParam = new LogarithmParam();
        logarithmParam.setOrgId(org);
        logarithmParam.setAppnum(context.getAppNum());
        logarithmParam.setStartDate(context.getPeriodStartDate());
        logarithmParam.setEndDate(getPeriodEndDate(context.getPeriodEndDate()));
        logarithmParam.setBizorgIds(permProOrgsByAccOrg);
        logarithmParam.setShowBizOrg(showBizOrg);
        List<Long> costCenterIds = null;
        // The first action to run stores the cost-center list under "checkCostcenterIds", and
        // later actions read it back instead of querying again.
        if (getContext().getParams().containsKey("checkCostcenterIds")) {
            costCenterIds = (List) getContext().getParams().get("checkCostcenterIds");
        } else {
            costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[]{4L});
            getContext().getParams().put("checkCostcenterIds", costCenterIds);
        }
        if (costCenterIds != null) {
            logarithmParam.setCostCenterIds(costCenterIds);
        }

        if (context.getCheckParamJs().get("costobjects") != null) {
            Set<Long> entryIds = null;
            String cachekey = "proMainbillIds";
            boolean isGetJoinSide = false;
            // Only the first configured bill type matters here. "C" or "B" uses the "probillIds"
            // key and also collects bills of linked cost objects, while other types use
            // "proMainbillIds", so the two ID sets are cached separately.
            String checkType = getCheckBills()[0];
            if ("C".equals(checkType)
                    || "B".equals(checkType)) {
                cachekey = "probillIds";
                isGetJoinSide = true;
            }
            // 工单ID缓存在上下文参数中，已有则直接复用
            if (getContext().getParams().containsKey(cachekey)) {
                entryIds = (Set<Long>) getContext().getParams().get(cachekey);
            } else {
                entryIds = getProbillIdsFromCostObject(context.getCheckParamJs().getJSONArray("costobjects"), org, isGetJoinSide);
                getContext().getParams().put(cachekey, entryIds);
            }

            logger.info("工单成本对象数量:{}",entryIds == null?0:entryIds.size());
            if ( entryIds != null) {
                logarithmParam.getEntryIds().addAll(entryIds);
                // Search type "1" is set for every "aca" run, and for "sca" only when the task
                // type is the WIP calculation wizard.
                if ("aca".equals(context.getAppNum())
                        || "sca".equals(context.getAppNum()) && "sca_wipcalwizards".equals(context.getTaskType())) {
                    logarithmParam.setEntryIdSearchType("1");
                }
                // Above 300000 IDs the list is cleared, so the query receives no entry IDs at all
                // rather than a very large list.
                if(logarithmParam.getEntryIds().size() > 300000){
                    logarithmParam.getEntryIds().clear();
                }
            }
        }

        // Subclass hook, run after every common field is set and before the query, so a subclass
        // can override any of them.
        setParam(logarithmParam);
        DataSet resultDs = CollNumCheckHelper.queryTotalNumDataSet(logarithmParam, getCheckBills());
        if (resultDs.isEmpty()) {
            return;
        }
        // A failing result carries only the generic "view details" text; the specific differences
        // go to the log, and no detail entries are added.
        StringBuilder sb = checkResultDs(resultDs);
        if (sb.length() > 0) {
            logger.info("对数存在异常：{}", sb.toString());
            String detailDesc = ResManager.loadKDString("查看详情", "BaseContentDiffCheckAction_0", "macc-cad-business", new Object[0]);

            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(detailDesc);

        }
    }

    /**
     * Formats the period end as a date alone and appends hour 24. With lenient parsing, day D
     * becomes 00:00:00 of day D+1, so the range covers all of the last day. On a parse error the
     * original date is returned unchanged.
     */
    private Date getPeriodEndDate(Date periodEnddate) {

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String endDateStr = sdf1.format(periodEnddate) + " 24:00:00";

        try {
            return sdf2.parse(endDateStr);
        } catch (Exception ex) {
            logger.error("转换日期报错", ex);
            return periodEnddate;
        }
    }

    /**
     * Bill types checked by the subclass; the whole array goes to the query, and its first element
     * picks the cost-object cache key.
     */
    protected abstract String[] getCheckBills();

    protected void setParam(LogarithmParam logarithmParam) {
    }


    /**
     * Builds a comma-separated list of problems. A row can add up to three entries: source audited
     * after target, non-zero quantity difference and non-zero amount difference. An empty result
     * means every row matched.
     */
    private StringBuilder checkResultDs(DataSet resultDs) {
        StringBuilder sb = new StringBuilder();
        for (Row row : resultDs) {
            Double diffqty = row.getDouble("diffqty");
            Double diffsize = row.getDouble("diffsize");
            Long manuorg = row.getLong("manuorg");

            Date tardate = row.getDate("tarauditdate");
            Date srcdate = row.getDate("srcauditdate");
            String billTypeName = row.getString("billtypename");


            Double tarqty = row.getDouble("tarqty");
            Double tarsize = row.getDouble("tarsize");
            Double srcqty = row.getDouble("srcqty");
            Double srcsize = row.getDouble("srcsize");

            // 确认审核日期
            if (tardate != null && srcdate != null) {
                if (dateCompare(srcdate, tardate)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(String.format("billtypeName:%s,manuorg:%s,srcdate:%s,tardate:%s", billTypeName, manuorg, srcdate, tardate));
                }
            }
            // 数量
            if (diffqty != null && diffqty != 0.0) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(String.format("billtypeName:%s,manuorg:%s,tarqty:%s,srcqty:%s,diffqty:%s", billTypeName, manuorg, tarqty, srcqty, diffqty));
            }

            // 金额
            if (diffsize != null && diffsize != 0.0) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(String.format("billtypeName:%s,manuorg:%s,tarsize:%s,srcsize:%s,diffsize:%s", billTypeName, manuorg, tarsize, srcsize, diffsize));
            }
        }

        return sb;
    }

    // 目标组织单据生成日期要晚于源单组织单据确认日期
    private boolean dateCompare(Date srcDate, Date tarDate) {

        String srcDateStr = DateUtils.formatDate(srcDate, "yyyy-MM-dd HH:mm:ss");
        String tarDateStr = DateUtils.formatDate(tarDate, "yyyy-MM-dd HH:mm:ss");

        srcDate = DateUtils.parseDate(srcDateStr);
        tarDate = DateUtils.parseDate(tarDateStr);
        if (srcDate.after(tarDate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the production-bill IDs of the given cost objects. If isGetJoinSide is set, it also
     * returns the bills of cost objects in the org whose main object is one of them, excluding
     * producttype "C". An empty input gives an empty set.
     */
    private Set<Long> getProbillIdsFromCostObject(JSONArray costobjectIds, Long orgId,boolean isGetJoinSide) {
        //成本对象关联的工单Id
        Set<Long> entryIds = new HashSet<>(128);
        List costobjects = new ArrayList(costobjectIds);
        if (costobjects.isEmpty()) {
            return entryIds;
        }

        // 根据成本对象，查询工单
        DataSet costObjects = null;
        // IDs are queried in chunks of at most 200000 per IN filter, and the chunk results are
        // unioned into one set.
        List<List<Object>> groupList = Lists.partition(costobjects, 200000);
        for (List<Object> list : groupList) {
            QFilter idFilter = new QFilter("id", QCP.in, list);
            DataSet ds = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj", "cad_costobject",
                    "probill,productgroup,id", idFilter.toArray(), null);
            if(costObjects == null)
            costObjects = ds;
            else
            costObjects = costObjects.union(ds);
        }

        // Guards against having no query result at all before the set is iterated.
        if(costObjects == null){
            return entryIds;
        }

        Set<Long> mainObjects = Sets.newHashSet();
        for (Row costObject : costObjects) {
            Long proBill = costObject.getLong("probill");
            if (!CadEmptyUtils.isEmpty(proBill)) {
                entryIds.add(proBill);
            }
            // 获取主成本对象
            Long productgroup = costObject.getLong("productgroup");
            // A non-empty productgroup marks the cost object as a main object, and its own ID is
            // kept for the follow-up lookup by mainproobj.
            if (!CadEmptyUtils.isEmpty(productgroup)) {
                mainObjects.add(costObject.getLong("id"));
            }
        }
        // 若有主成本对象，则主成本对象关联的子成本对象也需要
        if (mainObjects.isEmpty() || !isGetJoinSide) {
            return entryIds;
        }
        // 根据主成本对象查询关联成本对象的工单
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("producttype", "!=", "C");

        DataSet costobjectDs = InFilterHelper.queryDataSetIn("cad_costobject",
                "probill", filter, "mainproobj", new ArrayList(mainObjects));


        for (Row costObject : costobjectDs) {
            Long proBill = costObject.getLong("probill");
            if (!CadEmptyUtils.isEmpty(proBill)) {
                entryIds.add(proBill);
            }
        }
        return entryIds;
    }

}
