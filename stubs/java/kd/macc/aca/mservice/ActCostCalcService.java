// Stand-in for the aca app's micro-service macc/aca ActCostCalcService (written from this project's callers).
package kd.macc.aca.mservice;

import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.mservice.CalcRun;

import net.sf.json.JSONObject;

/**
 * Actual-cost period-end calculation. The calculation itself is not rebuilt: it runs the validity checks of the
 * wizard, writes an aca_calcreport and the task record, and releases the account mutex the calling task took.
 */
public class ActCostCalcService {

    private static final String WIZARD = "aca_terminalcalwizards";

    public String actPeriodEndCalc(String param) {
        JSONObject json = JSONObject.fromObject(param);
        long taskRecordId = json.optLong("taskRecordId");
        String status = CalcRun.FAIL;
        try {
            json.put("appNum", json.optString("appNum", "aca"));
            status = CalcRun.check(json, WIZARD, CalcRun.enabledCheckItems(WIZARD, json.getString("appNum")), taskRecordId,
                    taskRecordId);
            long reportId = CalcRun.newReport("aca_calcreport", "org", "期末成本计算", json, status);
            return CalcRun.result("calcStatus", status, reportId);
        } finally {
            CalcRun.progress(taskRecordId, 100, status);
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, json.optLong("costaccount"));
        }
    }
}
