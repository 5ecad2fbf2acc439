// Stand-in for the sca app's micro-service macc/sca CostCalcService (written from this project's callers).
package kd.macc.sca.mservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;

import net.sf.json.JSONObject;

/**
 * Standard-cost calculation service. The calculations themselves are not rebuilt: a calc runs the validity checks of
 * its wizard, writes its report and task record, and releases the calculation mutex the calling task took.
 */
public class CostCalcService {

    private static final String REPORT = "sca_calcreport";
    private static final String RESTORE_REPORT = "sca_restore_calcreport";

    /** Audited cost objects of the org (production orgs / cost centres when given) created up to the period end. */
    public Set<Long> getCalcRange(String param, String calcType) {
        JSONObject json = JSONObject.fromObject(param);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter[]{new QFilter("id", "=", json.optLong("periodId"))});
        QFilter filter = new QFilter("org", "=", json.optLong("orgId"));
        filter.and("billstatus", "=", "C");
        if (period != null) {
            filter.and("bookdate", "<=", period.getDate("enddate"));
        }
        List<Long> manuOrgIds = CalcRun.longs(json, "manuorgSet");
        if (!manuOrgIds.isEmpty()) {
            filter.and("manuorg", "in", manuOrgIds);
        }
        List<Long> costCenterIds = CalcRun.longs(json, "costCenterIds");
        if (!costCenterIds.isEmpty()) {
            filter.and("costcenter", "in", costCenterIds);
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public String periodEndCalcCheck(String param) {
        return check(param, "sca_wipcalwizards", REPORT);
    }

    public String finishCalcCheck(String param) {
        return check(param, "sca_finishcalwizards", REPORT);
    }

    public String diffCalcCheck(String param) {
        return check(param, "sca_differencecalcwizards", RESTORE_REPORT);
    }

    public String reductCalcCheck(String param) {
        return check(param, "sca_factcostreduction", REPORT);
    }

    /** Period-end calculation; the parameter names org/account/period orgId/costAcctId/periodId. */
    public String periodEndCalc(String param) {
        JSONObject json = JSONObject.fromObject(param);
        json.put("org", json.optLong("orgId"));
        json.put("costaccount", json.optLong("costAcctId"));
        json.put("period", json.optLong("periodId"));
        try {
            return calc(json, "sca_wipcalwizards", "期末成本计算");
        } finally {
            CalcMutexHelper.releaseXMutex("pdend", lockIds(json));
        }
    }

    public String finishCalc(String param) {
        JSONObject json = JSONObject.fromObject(param);
        try {
            return calc(json, "sca_finishcalwizards", "完工产品结算");
        } finally {
            CalcMutexHelper.releaseXMutex("finish", lockIds(json));
        }
    }

    /** Difference allocation: checks into the given check report, then its own calc report (sca_restore_calcreport). */
    public String diffCalc(String param) {
        JSONObject json = JSONObject.fromObject(param);
        long taskRecordId = json.optLong("taskRecordId");
        String status = CalcRun.FAIL;
        try {
            status = CalcRun.check(json, "sca_differencecalcwizards",
                    CalcRun.enabledCheckItems("sca_differencecalcwizards", json.optString("appNum", "sca")), taskRecordId, taskRecordId);
            CalcRun.setType(RESTORE_REPORT, json.optLong("checkReportId"), status);
            long reportId = CalcRun.newReport(RESTORE_REPORT, "org", "差异分摊计算", json, status);
            return CalcRun.result("status", status, reportId);
        } finally {
            CalcRun.progress(taskRecordId, 100, status);
            CalcMutexHelper.releaseXMutex("diffcalc", Collections.singleton(json.optLong("costaccount")));
        }
    }

    /** Cost reduction: the calling task made the check and calc reports and holds the mutex itself. */
    public String reductCalc(String param) {
        JSONObject json = JSONObject.fromObject(param);
        long taskRecordId = json.optLong("taskRecordId");
        String status = CalcRun.FAIL;
        try {
            status = CalcRun.check(json, "sca_factcostreduction",
                    CalcRun.enabledCheckItems("sca_factcostreduction", json.optString("appNum", "sca")), taskRecordId, taskRecordId);
            CalcRun.setType(REPORT, json.optLong("checkReportId"), status);
            CalcRun.setType(REPORT, json.optLong("calcReportId"), status);
            return CalcRun.result("status", status, json.optLong("calcReportId"));
        } finally {
            CalcRun.progress(taskRecordId, 100, status);
        }
    }

    private String check(String param, String calType, String reportEntity) {
        JSONObject json = JSONObject.fromObject(param);
        long taskRecordId = json.optLong("taskRecordId");
        String status = CalcRun.FAIL;
        try {
            status = CalcRun.check(json, calType, CalcRun.longs(json, "checkItemList"), taskRecordId, taskRecordId);
            CalcRun.setType(reportEntity, json.optLong("checkReportId"), status);
            return CalcRun.result("status", status, 0L);
        } finally {
            CalcRun.progress(taskRecordId, 100, status);
        }
    }

    private String calc(JSONObject json, String calType, String taskName) {
        long taskRecordId = json.optLong("taskRecordId");
        String status = CalcRun.FAIL;
        try {
            status = CalcRun.check(json, calType, CalcRun.enabledCheckItems(calType, json.optString("appNum", "sca")),
                    taskRecordId, taskRecordId);
            long reportId = CalcRun.newReport(REPORT, "accountorg", taskName, json, status);
            return CalcRun.result("status", status, reportId);
        } finally {
            CalcRun.progress(taskRecordId, 100, status);
        }
    }

    /** The ids CalcMutexHelper.checkMutexAndLock locked: the production orgs when given, else the cost account. */
    private static Set<Long> lockIds(JSONObject json) {
        List<Long> manuOrgIds = CalcRun.longs(json, "manuOrgIds");
        return manuOrgIds.isEmpty() ? Collections.singleton(json.optLong("costaccount")) : new HashSet<>(manuOrgIds);
    }
}
