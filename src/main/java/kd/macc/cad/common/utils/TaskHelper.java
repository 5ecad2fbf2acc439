/*
 * Creates the starting rows for calculation task records and calculation reports. Each method
 * generates a long id up front, fills the row with initial values, saves it and returns the id.
 * The calling calculation can then update the same row by that id.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import net.sf.json.JSONObject;

/**
 * 计算任务执行记录(sca_taskrecord)与计算报告(sca_calcreport)的初始化，计算服务按id回写进度和状态
 */
public class TaskHelper {

    private static final String TASK_RECORD = "sca_taskrecord";
    private static final String CALC_REPORT = "sca_calcreport";
    /** 初始状态：执行中(3 失败，5 警告由计算服务回写) */
    private static final String STATUS_RUNNING = "1";

    public static long initTaskRecord(Long taskConfigId) {
        // This default overload marks the record as a main-flow run.
        return initTaskRecord(taskConfigId, true);
    }

    /**
     * @param isMainFlow 是否期末主计算流程(完工/期末/实际成本计算)，差异分摊与成本还原传false
     */
    public static long initTaskRecord(Long taskConfigId, boolean isMainFlow) {
        // The id is generated before saving, so it can be returned without reading the row back.
        long id = ID.genLongId();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TASK_RECORD);
        record.set("id", id);
        record.set("taskconfig", taskConfigId);
        record.set("status", STATUS_RUNNING);
        // The record starts at progress 0 with the running status and the current time as its
        // start.
        record.set("progress", 0);
        record.set("starttime", new Date());
        record.set("ismainflow", isMainFlow);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return id;
    }

    /**
     * 成本还原计算(及其合法性检查)的计算报告
     */
    public static Long initRedutCalcReport(Long taskConfigId, JSONObject param, Date calcDate, String taskName) {
        long id = ID.genLongId();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(CALC_REPORT);
        report.set("id", id);
        report.set("taskconfig", taskConfigId);
        report.set("taskname", taskName);
        // optLong yields 0 when a key is absent, so a missing org, costaccount, period or
        // manuOrgId is saved as 0. The production-org key is spelled manuOrgId.
        report.set("accountorg", param.optLong("org"));
        report.set("costaccount", param.optLong("costaccount"));
        report.set("period", param.optLong("period"));
        report.set("manuorg", param.optLong("manuOrgId"));
        // The report type starts with the same running code used for task records.
        report.set("type", STATUS_RUNNING);
        report.set("calcdate", calcDate);
        // Modify time is set to the calculation date, not the current time.
        report.set("modifytime", calcDate);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return id;
    }
}
