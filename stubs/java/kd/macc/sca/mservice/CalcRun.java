// Part of the stand-ins for the sca/aca calculation services (macc/sca CostCalcService, macc/aca ActCostCalcService): the steps they share.
package kd.macc.sca.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Runs the validity checks of a calculation (this app's check actions, configured in cad_checktask) and writes the
 * outcome to the task record and reports: "3" a failed check of a controlling level, "5" only failed checks of
 * level "2" (warning), "4" done.
 */
public class CalcRun {

    public static final String FAIL = "3";
    public static final String DONE = "4";
    public static final String WARN = "5";
    private static final String WARN_LEVEL = "2";

    /** Enabled check items of the calculation type (cad_checktask of caltype/appnum), in entry order. */
    public static List<Long> enabledCheckItems(String calType, String appNum) {
        QFilter filter = new QFilter("caltype", "=", calType);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenable", "=", true);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_checktask", "entryentity.checkitem as checkitem", filter.toArray(),
                "entryentity.seq")) {
            ids.add(row.getLong("checkitem"));
        }
        return ids;
    }

    /**
     * Runs the check actions on the parameter (keys org, costaccount, period, manuOrgIds, costcenters ...) and returns
     * the status; results are saved under resultId (cad_calccheckresult.calctaskrecord), progress goes to the task record.
     */
    public static String check(JSONObject param, String calType, List<Long> checkItemIds, long resultId, long taskRecordId) {
        String appNum = param.optString("appNum", "sca");
        CalcCheckContext context = new CalcCheckContext();
        context.setCheckResultId(resultId);
        context.setTaskType(calType);
        context.setGlobalId(ID.genLongId());
        context.setCheckMode(0);
        context.setCostTypeId(param.optLong("costtypeid"));
        context.setCheckParamJs(param);
        context.setAppNum(appNum);
        context.getParams().put("calcDate", new Date());
        List<AbstractCalcCheckAction> actions = CalcCheckHelper.getCheckActionList(context, checkItemIds, calType, appNum);
        for (int i = 0; i < actions.size(); i++) {
            actions.get(i).execute();
            progress(taskRecordId, (i + 1) * 90 / actions.size(), null);
        }
        Set<Long> failed = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calccheckresult", "checkitem",
                new QFilter[]{new QFilter("calctaskrecord", "=", resultId), new QFilter("checkresult", "=", "2")})) {
            failed.add(row.getLong("checkitem"));
        }
        if (failed.isEmpty()) {
            return DONE;
        }
        QFilter filter = new QFilter("caltype", "=", calType);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.checkitem", "in", failed);
        for (DynamicObject row : QueryServiceHelper.query("cad_checktask", "entryentity.level as level", filter.toArray())) {
            if (!WARN_LEVEL.equals(row.getString("level"))) {
                return FAIL;
            }
        }
        return WARN;
    }

    /** Sets the task record's progress, and its status and end time when the status is given. */
    public static void progress(long taskRecordId, int progress, String status) {
        if (taskRecordId == 0L) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        if (record == null) {
            return;
        }
        record.set("progress", progress);
        if (status != null) {
            record.set("status", status);
            record.set("endtime", new Date());
        }
        SaveServiceHelper.update(record);
    }

    /** Writes the status into an existing report's type. */
    public static void setType(String entity, long reportId, String status) {
        DynamicObject report = reportId == 0L ? null : BusinessDataServiceHelper.loadSingle(reportId, entity);
        if (report != null) {
            report.set("type", status);
            report.set("modifytime", new Date());
            SaveServiceHelper.update(report);
        }
    }

    /** A new calculation report of the run, its type the run's status. */
    public static long newReport(String entity, String orgField, String taskName, JSONObject param, String status) {
        Date now = new Date();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = ID.genLongId();
        report.set("id", id);
        report.set("taskname", taskName);
        report.set(orgField, param.optLong("org"));
        report.set("costaccount", param.optLong("costaccount"));
        report.set("period", param.optLong("period"));
        report.set("type", status);
        report.set("calcdate", now);
        report.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return id;
    }

    /** Long values of a JSON array (nested arrays, as left by JSONObject.accumulate, flattened). */
    public static List<Long> longs(JSONObject param, String key) {
        List<Long> values = new ArrayList<>();
        addLongs(param.opt(key), values);
        return values;
    }

    private static void addLongs(Object value, Collection<Long> values) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                addLongs(item, values);
            }
        } else if (value != null && !"null".equals(String.valueOf(value))) {
            values.add(Long.valueOf(String.valueOf(value)));
        }
    }

    public static String result(String statusKey, String status, long reportId) {
        com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
        result.put(statusKey, status);
        if (reportId != 0L) {
            result.put("calcReportId", reportId);
        }
        return result.toJSONString();
    }
}
