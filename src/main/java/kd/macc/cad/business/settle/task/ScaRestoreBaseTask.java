/*
 * Shared base for the variance allocation settlement subtasks. It reports progress from the task
 * record in sca_taskrecord and, while the calculation subclass runs, writes a link to the newest
 * matching calculation report onto the settlement report row once. The subclasses shown first call
 * judgeRestoreStrategy, then buildCalcParam to get the service input, and afterwards getCalStatus
 * to read the outcome. A subclass sets taskRecordId during doExecute and getProgress reads it.
 * Both mutable fields are volatile, so a thread polling progress sees the values another thread
 * wrote.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

/**
 * @Description 差异还原抽象实现
 */
public abstract class ScaRestoreBaseTask extends AbstractSettleTask {

    /**
     * 任务记录ID
     */
    protected volatile long taskRecordId = 0L;

    /**差异还原向导的实体ID*/
    protected static final String ENTITY = "sca_differencecalcwizards";

    /**差异还原向导计算权限*/
    protected static final String CALC_PERM = "4730fc9f000025ae";

    /**差异还原向导检查权限*/
    protected static final String CHECK_PERM = "0K6+MBJCKDS2";

    /**差异还原计算任务*/
    protected static final String SCA_RESTORE_CALC = "kd.macc.cad.business.settle.task.ScaRestoreCalcTask";
    /**
     * Set once setCalReport has written the report link and never reset, so later progress polls
     * on the same instance skip the query and the update.
     */
    protected volatile boolean setReport = false;

    @Override
    public boolean enableProgress() {
        return true;
    }

    /**
     * Returns the stored progress of the current task record, or 0 when taskRecordId counts as
     * empty or the record is not found. Each poll also gives setCalReport a chance to publish the
     * report link. Exceptions from that step are only logged, so progress is still returned.
     */
    @Override
    public int getProgress() {
        if (!CadEmptyUtils.isEmpty(taskRecordId)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId,
                    "sca_taskrecord", "progress");
            try {
                setCalReport(record.getInt("progress"));
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
            if (record != null) {
                return record.getInt("progress");
            }
        }
        return 0;
    }

    private void setCalReport(int progress) {
        String taskClass = this.getClass().getName();
        //只有计算任务设置计算报告
        if (SCA_RESTORE_CALC.equals(taskClass) && ! setReport && progress < 100) {
            QFilter filter = new QFilter("costaccount", "=", context.getCostaccountId());
            filter.and("org", "=", context.getOrgId());
            String entity = "sca_restore_calcreport";
            filter.and("period", "=", context.getPeriodId());
            // The calcdate bound keeps reports older than this task's start time out of the
            // search. The name filter drops reports whose task name contains the localized
            // validity-check text.
            filter.and("calcdate", ">=", context.getTaskTime());
            filter.and("taskname", "not like", ResManager.loadKDString("%合法性检查%", "ScaRestoreBaseTask_3",
                    "macc-cad-business"));
            // Sorted newest first and limited to one row, so only the most recent qualifying
            // report is linked.
            DynamicObjectCollection reports = QueryServiceHelper.query(entity, "id", new QFilter[]{filter}, "calcdate desc", 1);
            if (reports != null && !reports.isEmpty())
            {
                long calcReport = reports.get(0).getLong("id");
                Long taskId = this.context.getTaskId();
                CalcSettleResult calcResult = new CalcSettleResult();
                if (!CadEmptyUtils.isEmpty(calcReport)) {
                    SettleJumpPage newHeartPage = new SettleJumpPage();
                    newHeartPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
                    newHeartPage.setName(ResManager.loadKDString("计算报告", "ScaRestoreBaseTask_4",
                            "macc-cad-business"));
                    newHeartPage.setSourcepage("sca_restore_calcreport");
                    newHeartPage.getParam().put("id", calcReport);
                    calcResult.getJumpPages().add(newHeartPage);
                    // The remark tag carries the task record id alongside the report link.
                    JSONObject remarkTag = new JSONObject();
                    remarkTag.put("taskRecordId", taskRecordId);
                    calcResult.setRemarkTag(remarkTag.toString());
                    String strFJumpparamTag = JSON.toJSONString(calcResult);
                    // Stores the serialized result on the settlement report detail row whose
                    // fdetailid equals this task's id, through the cal database route.
                    DB.execute(new DBRoute("cal"),
                            "update t_cad_settlereportsub set fjumpparam_tag = ? where fdetailid = ?",
                            new Object[]{strFJumpparamTag, taskId});

                    setReport = true;
                }
            }
        }
    }

    /**
     * Every result built through this override carries the wizard link from getSourcePageParam, on
     * top of whatever the parent puts in.
     */
    @Override
    protected CalcSettleResult getCalcSettleResult(String subStatus, String remark, String remarkTag) {
        CalcSettleResult result = super.getCalcSettleResult(subStatus, remark, remarkTag);
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    /**
     * Builds one form link to the variance wizard entity, preset with only the organization.
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("差异分摊计算", "ScaRestoreBaseTask_0",
                "macc-cad-business"));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        jumpPage.setSourcepage(ENTITY);

        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        jumpPage.setParam(param);
        return Collections.singletonList(jumpPage);
    }

    /**
     * 判断差异分摊策略:不能是综合分摊
     */
    protected void judgeRestoreStrategy() {
        // Reads the cost accounting parameter for this cost account and examines only the first
        // row. With no row it throws, asking the user to configure the strategy. With
        // OVERALL_REDUCT it throws, because only itemized allocation may run.
        QFilter filter = new QFilter("costaccount", "=", context.getCostaccountId());
        filter.and("tab", "=", "costaccounttabpage");
        filter.and("appnum", "=", "sca");
        DynamicObjectCollection sysparam = QueryServiceHelper.query("cad_sysparam", "reductstrategy", filter.toArray());
        if (sysparam.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("操作失败，请配置差异分摊策略，路径：标准成本核算>成本参数>成本核算参数。",
                    "ScaRestoreBaseTask_1", "macc-cad-business"));
        }
        if (sysparam.get(0).get("reductstrategy").equals("OVERALL_REDUCT")) {
            throw new KDBizException(ResManager.loadKDString("不能启用差异分摊计算，当前差异分摊策略是综合分摊，" +
                            "需要调整为分项分摊才可以启用。", "ScaRestoreBaseTask_2",
                    "macc-cad-business"));
        }
    }

    /**
     * 构建差异分摊任务需要的入参
     */
    protected JSONObject buildCalcParam() {
        // Both dates are formatted as yyyy-MM-dd HH:mm:ss strings, status starts empty, and the
        // three flags are always true. On a fresh object accumulate acts like put, but
        // accumulating an existing key turns its value into an array, so keys added later must be
        // new.
        JSONObject calcParamJs = new JSONObject();
        calcParamJs.accumulate("org", this.context.getOrgId());
        calcParamJs.accumulate("costaccount", this.context.getCostaccountId());
        calcParamJs.accumulate("period", this.context.getPeriodId());
        calcParamJs.accumulate("startDate", DateUtils.formatDate(this.context.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        calcParamJs.accumulate("endDate", DateUtils.formatDate(this.context.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        calcParamJs.accumulate("currencyId", this.context.getCurrencyId());
        calcParamJs.accumulate("status", "");
        calcParamJs.accumulate("validitycheck", true);
        calcParamJs.accumulate("domatcoll", true);
        calcParamJs.accumulate("parallel", true);
        calcParamJs.put("appNum", this.context.getAppnum());
        return calcParamJs;
    }

    /**
     * 获取本次计算状态
     */
    protected String getCalStatus(Long calcReportId, Long taskRecordId) {
        // Prefers the report's type when the report id is not empty and the report loads.
        // Otherwise it falls back to the task record's status, and it returns null if neither
        // loads.
        if (!CadEmptyUtils.isEmpty(calcReportId)) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId,
                    "sca_restore_calcreport", "type");
            if (report != null) {
                return report.getString("type");
            }
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(taskRecordId,
                "sca_taskrecord", "status");
        if (report != null) {
            return report.getString("status");
        }
        return null;
    }

}
