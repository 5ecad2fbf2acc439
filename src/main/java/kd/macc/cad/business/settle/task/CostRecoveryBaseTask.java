/*
 * Base class for the actual cost restore check and calculate settle tasks. It supplies the restore
 * wizard as a jump page, attaches that page to every result built by getCalcSettleResult, and
 * reports progress from the task record in taskRecordId. Subclasses also get shared pieces: the
 * restore settings from the cost parameters, the service parameter JSON built from the settle
 * context, status lookup from a report or task record, worst-status merging across manufacturing
 * orgs, and one jump page per report.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

/**
 * 实际成本还原计算(检查/计算)的基础任务类
 */
public abstract class CostRecoveryBaseTask extends AbstractSettleTask {

    /** 成本还原计算的任务配置ID */
    public static final Long CALCTASKID = 1029563491658219520L;

    /** 成本还原计算合法性检查的任务配置ID */
    protected static final Long CHECKTASKID = 1029563491658219521L;

    /** 成本还原计算向导 */
    protected static final String ENTITY = "sca_factcostreduction";

    /**
     * The entity of the calculation reports that getCalStatus reads and setReportPage opens.
     */
    protected static final String CALC_REPORT = "sca_calcreport";

    /** 任务记录ID */
    protected volatile long taskRecordId = 0L;

    /**
     * Subclasses can override this to point at a different check task configuration.
     */
    protected Long getCheckTaskId() {
        return CHECKTASKID;
    }

    /**
     * Returns a Collections.singletonList, which cannot be added to; getCalcSettleResult copies
     * its page into the result's own list instead.
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本还原计算", "CostRecoveryBaseTask_0", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        page.setSourcepage(ENTITY);
        page.getParam().put("orgId", context.getOrgId());
        return Collections.singletonList(page);
    }

    @Override
    protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
        CalcSettleResult result = super.getCalcSettleResult(status, remark, remarkTag);
        // Appended after super builds the result, so every result from this class carries the
        // wizard page in addition to whatever pages super placed there.
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public boolean enableProgress() {
        return true;
    }

    /**
     * Reloads only the progress field on each call, so the value reflects what the running service
     * has written. It is 0 until taskRecordId is set, or when the record cannot be found.
     * taskRecordId is volatile, so a value written by the executing thread is visible to the
     * thread polling here.
     */
    @Override
    public int getProgress() {
        if (!CadEmptyUtils.isEmpty(taskRecordId)) {
            DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord", "progress");
            if (taskRecord != null) {
                return taskRecord.getInt("progress");
            }
        }
        return 0;
    }

    /**
     * 成本参数(成本核算参数页)中的实际成本还原设置；未维护还原维度时返回null
     */
    protected DynamicObject getCostParam(Long orgId, Long costAccountId, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("tab", "=", "costaccounttabpage");
        filter.and("appnum", "=", appnum);
        DynamicObject costParam = BusinessDataServiceHelper.loadSingle("cad_sysparam",
                "restoredimension,restorecalcrange,restoregetdatarange", filter.toArray());
        // A missing record and a record without a restore dimension both give null, so callers
        // cannot tell the two apart and must treat null as not configured.
        if (costParam == null || CadEmptyUtils.isEmpty(costParam.getString("restoredimension"))) {
            return null;
        }
        return costParam;
    }

    /**
     * 构建成本还原计算/检查服务的入参
     */
    protected JSONObject getParam(String restoreDimension, String restoreCalcRange,
                                  DynamicObjectCollection restoreGetDataRanges) {
        JSONObject param = new JSONObject();
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("period", context.getPeriodId());
        // Both dates are sent as strings with second precision in the pattern shown.
        param.put("startDate", DateUtils.formatDate(context.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        param.put("endDate", DateUtils.formatDate(context.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        param.put("currencyId", context.getCurrencyId());
        param.put("restoreDimension", restoreDimension);
        param.put("restoreCalcRange", restoreCalcRange);
        // 采购入库单取数的关联账簿
        List<Long> relateCostAccountIds = new ArrayList<>(10);
        if (restoreGetDataRanges != null) {
            for (DynamicObject range : restoreGetDataRanges) {
                // Each range row is one multi-select base data entry, and rows whose id is 0 are
                // dropped. A null or empty collection still puts the key, with an empty list.
                long costAccountId = range.getLong("fbasedataid.id");
                if (costAccountId != 0L) {
                    relateCostAccountIds.add(costAccountId);
                }
            }
        }
        param.put("relateCostAccountIds", relateCostAccountIds);
        return param;
    }

    /**
     * 本次计算状态：优先取计算报告的类型，其次取任务记录的状态
     */
    protected String getCalStatus(Long reportId, Long taskRecordId) {
        // An existing report wins over the task record. When reportId is empty or the report
        // cannot be loaded, the task record status is used, and null is returned when neither
        // record exists.
        if (!CadEmptyUtils.isEmpty(reportId)) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, CALC_REPORT, "type");
            if (report != null) {
                return report.getString("type");
            }
        }
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord", "status");
        if (taskRecord != null) {
            return taskRecord.getString("status");
        }
        return null;
    }

    /**
     * 按生产组织逐个计算时，结果取最差的状态。3：失败，5：警告
     */
    protected void setResultStatus(CalcSettleResult result, String calcStatus) {
        // Once failed, the result stays failed. Otherwise 3 sets fail, 5 sets warn, and any other
        // status leaves the current one; for example, statuses 5, 1 and 3 across three orgs give
        // warn, warn, then fail.
        if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(result.getStatus())) {
            return;
        }
        if ("3".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("5".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_WARN.getValue());
        }
    }

    /**
     * 每个计算/检查报告一个跳转页面
     */
    protected void setReportPage(CalcSettleResult result, List<Long> reportIds, String pageName) {
        for (Long reportId : reportIds) {
            // Empty ids are skipped and add no page.
            if (CadEmptyUtils.isEmpty(reportId)) {
                continue;
            }
            SettleJumpPage page = new SettleJumpPage();
            page.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            page.setName(pageName);
            page.setSourcepage(CALC_REPORT);
            page.getParam().put("id", reportId);
            result.getJumpPages().add(page);
        }
    }

    /**
     * Returns the check item ids configured for the given entity in the context's app, as
     * CalcSettleHelper gives them.
     */
    protected List<Long> getCheckitemIds(String entity) {
        return CalcSettleHelper.getCheckitemIds(entity, context.getAppnum());
    }
}
