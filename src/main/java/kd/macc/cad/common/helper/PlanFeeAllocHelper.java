/*
 * Reads the period entries of a plan scheme. checkPeriodClosed turns "the scheme has this period
 * marked closed" into a localized tip, or an empty string when it does not.
 * getPlanSchemeEnableUnclosePeriods collects the periods that are enabled and not yet closed.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Periods of a plan scheme (cad_planscheme, entry periodentry: period, isenable, isclose). */
public class PlanFeeAllocHelper {

    /** A tip when the period is closed in the plan scheme, else "". */
    public static String checkPeriodClosed(Long planSchemeId, Long periodId) {
        QFilter filter = new QFilter("id", "=", planSchemeId);
        filter.and("periodentry.period", "=", periodId);
        filter.and("periodentry.isclose", "=", Boolean.TRUE);
        // Only existence is tested, so the tip is the same however many matching entries there
        // are.
        if (QueryServiceHelper.exists("cad_planscheme", filter.toArray())) {
            return ResManager.loadKDString("计划方案的该期间已关账，不允许操作。", "PlanFeeAllocHelper_0", "macc-cad-common");
        }
        return "";
    }

    public static List<Long> getPlanSchemeEnableUnclosePeriods(Long planSchemeId) {
        List<Long> result = new ArrayList<>(12);
        for (DynamicObject row : QueryServiceHelper.query("cad_planscheme",
                "periodentry.period period,periodentry.isenable isenable,periodentry.isclose isclose",
                new QFilter("id", "=", planSchemeId).toArray())) {
            // The query returns one row per period entry. A period is kept only when its entry is
            // enabled and not closed. The contains check drops repeats of the same period while
            // keeping the order in which periods were first seen.
            if (row.getBoolean("isenable") && !row.getBoolean("isclose") && !result.contains(row.getLong("period"))) {
                result.add(row.getLong("period"));
            }
        }
        return result;
    }
}
