/*
 * Runs one check item and records its outcome. execute times the subclass's doCheck, which reports
 * through the per-instance SingleCheckContext. It then writes one cad_calccheckresult record with
 * a detail entry for each recorded detail. The protected helpers build the filters and queries
 * that several checks share, mostly from the org, account, period, manufacturing org and cost
 * center scope held in CalcCheckContext.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

import net.sf.json.JSONArray;

/**
 * 单个检查项：子类实现 doCheck，把结果写入 getSingleCheckContext()，execute 保存到检查结果(cad_calccheckresult)
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private static final String RESULT_ENTITY = "cad_calccheckresult";
    /** 检查结果：1 通过，2 不通过 */
    private static final String RESULT_PASS = "1";
    private static final String RESULT_FAIL = "2";

    private final SingleCheckContext singleCheckContext = new SingleCheckContext();

    protected abstract void doCheck();

    @Override
    public void execute() {
        long start = System.currentTimeMillis();
        // If doCheck throws, nothing is saved, because the save comes after it.
        doCheck();
        // Only the time spent in doCheck is measured, in milliseconds, and it is stored as
        // cnsmtime.
        saveCheckResult(System.currentTimeMillis() - start);
    }

    private void saveCheckResult(long cnsmTime) {
        CalcCheckContext context = getContext();
        Date now = new Date();
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
        result.set("id", ID.genLongId());
        result.set("costtype", context.getCostTypeId());
        result.set("calctaskrecord", context.getCheckResultId());
        result.set("checkitem", getCheckItemId());
        // The context starts as passed, so a doCheck that records nothing is saved as passed with
        // no entries.
        result.set("checkresult", singleCheckContext.isPass() ? RESULT_PASS : RESULT_FAIL);
        result.set("mainorg", context.getOrgId());
        result.set("createtime", now);
        // A calcDate placed in the run's shared params keeps every item of one run on the same
        // calculation time; without one, the save time is used.
        result.set("calctime", context.getParams().getOrDefault("calcDate", now));
        result.set("cnsmtime", cnsmTime);
        String summary = singleCheckContext.getCheckResult();
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo info : singleCheckContext.getCheckDetailResult()) {
            DynamicObject entry = entries.addNew();
            entry.set("costcenter", info.getCostCenter());
            entry.set("errordesc", info.getCheckDetailResult());
            // The summary text is repeated as the suggestion on every detail entry.
            entry.set("suggest", summary);
        }
        // 不通过但无明细(如对数检查)：概述作为唯一明细
        if (entries.isEmpty() && !singleCheckContext.isPass() && summary != null) {
            entries.addNew().set("errordesc", summary);
        }
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    public SingleCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    /**
     * Joins the fully qualified class name and the method; for example, class a.b.Check with
     * "doCheck" gives "a.b.Check.doCheck", which can serve as a query algo key.
     */
    protected String getAlgoKey(String method) {
        return getClass().getName() + "." + method;
    }

    /** 未确认(分配状态不为已确认)的分配单 */
    protected DynamicObject[] getUnConfirmAllocBills(String entity, CalcCheckContext context) {
        return getUnConfirmAllocBills(entity, context, null);
    }

    protected DynamicObject[] getUnConfirmAllocBills(String entity, CalcCheckContext context, QFilter extFilter) {
        // Manufacturing fee allocation bills (cad_mfgfeeallocco) keep the cost center in
        // benefcostcenter, while every other entity uses costcenter. The chosen field is both
        // filtered on and loaded.
        String costCenterField = "cad_mfgfeeallocco".equals(entity) ? "benefcostcenter" : "costcenter";
        QFilter filter = CalcCheckHelper.getCommonFilter(context, costCenterField);
        filter.and("appnum", QCP.equals, context.getAppNum());
        filter.and("allocstatus", QCP.not_equals, "2");
        if (extFilter != null) {
            filter.and(extFilter);
        }
        return BusinessDataServiceHelper.load(entity, "billno," + costCenterField, filter.toArray());
    }

    /** 期间内未审核的归集单 */
    protected DynamicObject[] getUnAuditCollectBills(String entity, CalcCheckContext context, QFilter extFilter) {
        QFilter filter = getOrgAndManuOrgFilter(context);
        filter.and("appnum", QCP.equals, context.getAppNum());
        // Unlike the allocation query, this one filters by book date rather than by period, and
        // both ends of the range are inclusive.
        filter.and("bookdate", QCP.large_equals, context.getPeriodStartDate());
        filter.and("bookdate", QCP.less_equals, context.getPeriodEndDate());
        filter.and("billstatus", QCP.not_equals, "C");
        // Cost centers narrow the query only when the check parameters list some; an empty list
        // keeps all of them.
        if (!context.getCostCenterIds().isEmpty()) {
            filter.and("costcenter", QCP.in, context.getCostCenterIds());
        }
        filter.and(extFilter);
        return BusinessDataServiceHelper.load(entity, "billno,costcenter", filter.toArray());
    }

    /** 按检查参数的成本对象过滤；未选成本对象时为恒真条件 */
    protected QFilter getCheckCostobjectQFilter(CalcCheckContext context, String field) {
        JSONArray costObjects = context.getCheckParamJs().optJSONArray("costobjects");
        if (costObjects == null || costObjects.isEmpty()) {
            // An always-true condition, so callers can combine it into a filter without a null
            // check.
            return new QFilter("id", "is not null", null);
        }
        // The JSON array's elements are copied into a list for the in condition.
        return new QFilter(field, QCP.in, new ArrayList<Object>(costObjects));
    }

    /**
     * Filters only on org and cost account, with no period or manufacturing org scope.
     */
    protected QFilter getOrgCostAccountFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        return filter;
    }

    /** 组织、账簿、期间，及生产组织、成本中心范围 */
    protected QFilter getCommonFilter(CalcCheckContext context) {
        return CalcCheckHelper.getCommonFilter(context, "costcenter");
    }

    protected QFilter getOrgAndManuOrgFilter(CalcCheckContext context) {
        return CalcCheckHelper.getOrgAndManuOrgFilter(context);
    }

    protected Date[] getPeriodStartAndEndTime(long periodId) {
        return PeriodHelper.getPeriodStartAndEndTime(periodId);
    }

    /** 单个检查项的检查结果 */
    public static class SingleCheckContext {

        private boolean pass = true;

        private String checkResult;

        /**
         * Detail rows that doCheck appends through getCheckDetailResult; each one becomes one
         * saved entry.
         */
        private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(16);

        public boolean isPass() {
            return pass;
        }

        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public String getCheckResult() {
            return checkResult;
        }

        public void setCheckResult(String checkResult) {
            this.checkResult = checkResult;
        }

        public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
            return checkDetailResult;
        }
    }
}
