/*
 * Answers accounting-period questions for cost accounts. getAccountCurrentPeriod reads each
 * account's current period from the system control entries. getCurrentPeriod and
 * getCurrentPeriodType build on it to reach that period and its period type. The remaining methods
 * query bd_period directly, by id or by period type and begin/end dates. A missing period shows up
 * as a null result or as an absent map key, so callers must check for both.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Accounting periods (bd_period) and the current period of cost accounts (cal_sysctrlentity). */
public class PeriodHelper {

    /** cost account id -> current period id, for the accounts that have one. */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount.id costaccountid, entry.currentperiod currentperiod", filter.toArray());
        for (DynamicObject row : rows) {
            // An account whose current period reads as 0 is left out, so a missing key is how
            // callers learn an account has no current period. If an account has several rows, the
            // last one read wins.
            long periodId = row.getLong("currentperiod");
            if (periodId != 0L) {
                result.put(row.getLong("costaccountid"), periodId);
            }
        }
        return result;
    }

    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // Reuses the batch lookup with a one-element set. A null here covers both an unknown
        // account and one whose period is 0.
        Long periodId = getAccountCurrentPeriod(Collections.singleton(costAccountId)).get(costAccountId);
        if (periodId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_period", "id,number,name,periodyear,periodnumber,begindate,enddate,periodtype",
                new QFilter("id", "=", periodId).toArray());
    }

    public static DynamicObject getCurrentPeriodType(Long costAccountId) {
        DynamicObject current = getCurrentPeriod(costAccountId);
        if (current == null) {
            return null;
        }
        // The queried row is flat, so the period is loaded again as a full object from cache to
        // reach its periodtype reference. A missing period or a period without a type both give
        // null.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(current.getLong("id"), "bd_period");
        return period == null ? null : period.getDynamicObject("periodtype");
    }

    /** {begin date, end date} of a period, or null when it does not exist. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", "=", periodId).toArray());
        // Returns null, not an array of nulls, so callers must check before reading index 0
        // (begin) or 1 (end).
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    public static Map<Long, Date> getEndDateByPeriod(Collection<Long> periodIds) {
        Map<Long, Date> result = new HashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_period", "id,enddate",
                new QFilter("id", "in", periodIds).toArray());
        for (DynamicObject row : rows) {
            // Ids that match no bd_period row are absent from the map rather than mapped to null.
            result.put(row.getLong("id"), row.getDate("enddate"));
        }
        return result;
    }

    /** The period of the same period type that comes right before the given one, or null. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        // Assumes the period exists and has a period type, since both are dereferenced without a
        // check.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        QFilter filter = new QFilter("periodtype.id", "=", period.getDynamicObject("periodtype").getPkValue());
        // The previous period is found by begin date, not by period number. Example: periods P1,
        // P2 and P3 of one type begin in that order. For P3 the candidates are P1 and P2, the
        // descending sort puts P2 first, and P2 is returned. For P1 there are no candidates, so
        // the result is null.
        filter.and("begindate", "<", period.getDate("begindate"));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate desc");
        if (rows.isEmpty()) {
            return null;
        }
        // Loaded again as a full object so the caller gets every field, not just the id from the
        // query.
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), "bd_period");
    }

    /** Ids of the periods of the start period's type from the start period to the end period. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        // Only the start period's type is used. A period is included when it begins no earlier
        // than the start period and ends no later than the end period. If the end period ends
        // before the start period begins, the list is empty.
        QFilter filter = new QFilter("periodtype.id", "=", startPeriod.getDynamicObject("periodtype").getPkValue());
        filter.and("begindate", ">=", startPeriod.getDate("begindate"));
        filter.and("enddate", "<=", endPeriod.getDate("enddate"));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate asc");
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Ids are stored as Long values in a List<Object> and ordered by ascending begin date.
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
