/*
 * Shared steps for the manufacturing fee allocators: load bills, fetch cost driver standard
 * values, look up cost centre duties and currency precision, split an amount by weights, and save.
 * Each subclass loads its bills, gets driver values, filters the receivers, calls split, and
 * rewrites the entries. Finally it calls save with the bills that produced a split and the count
 * of bills loaded.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 分配算法公共部分：按成本动因标准值比例分摊金额（尾差计入最后一个受益方）
 */
abstract class AbstractMfgAlloc {

    /**
     * Compared with a cost centre's orgduty. By their names, 4 marks basic production and 5 marks
     * auxiliary production.
     */
    protected static final Long DUTY_BASIC = 4L;

    protected static final Long DUTY_AUX = 5L;

    protected DynamicObject[] loadBills(String entity, List<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * 成本动因 -> 成本中心 -> 标准值（或 成本中心@成本对象 -> 标准值）
     */
    protected Map<Long, Map<Long, BigDecimal>> getDriverValues(DynamicObject bill, String appnum, Set<Long> drivers,
                                                                Long costcenter) {
        Map<Long, Map<Long, BigDecimal>> result = new HashMap<>(16);
        if (drivers.isEmpty()) {
            return result;
        }
        // A null cost centre means values are summed per cost centre across all centres. A given
        // centre means only that centre's rows are kept and values are keyed by cost object
        // instead.
        boolean byCenter = costcenter == null;
        try (DataSet ds = new MfgfeeAllocHelper().getCostdriverStdVal(bill.getLong("org"), bill.getLong("costaccount"),
                bill.getLong("period"), appnum, new ArrayList<>(drivers), byCenter)) {
            for (Row row : ds) {
                BigDecimal value = row.getBigDecimal("value");
                // Zero or missing values are dropped, so a centre with zero driver quantity never
                // becomes a receiver and split is never given a zero weight for it.
                if (value == null || value.signum() == 0) {
                    continue;
                }
                Long center = row.getLong("costcenter");
                if (!byCenter && !costcenter.equals(center)) {
                    continue;
                }
                Long key = byCenter ? center : row.getLong("costobject");
                // A null or 0 key, whether a centre or a cost object, cannot receive an amount and
                // is skipped.
                if (key == null || key == 0L) {
                    continue;
                }
                // merge adds values that share a driver and key. LinkedHashMap keeps first-seen
                // order, which decides which receiver takes the rounding remainder in split.
                result.computeIfAbsent(row.getLong("costdriver"), t -> new LinkedHashMap<>()).merge(key, value, BigDecimal::add);
            }
        }
        return result;
    }

    /**
     * Maps each found cost centre id to its orgduty. Ids not found are absent, so their lookup
     * gives null and the callers' duty filters drop them.
     */
    protected Map<Long, Long> getOrgDuty(Collection<Long> costcenters) {
        Map<Long, Long> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id,orgduty",
                new QFilter("id", QCP.in, costcenters).toArray())) {
            map.put(row.getLong("id"), row.getLong("orgduty"));
        }
        return map;
    }

    protected int getAmtPrecision(DynamicObject bill) {
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter("id", QCP.equals, bill.getLong("currency")).toArray());
        // Defaults to 2 decimals when the bill's currency row is missing.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * 按权重比例拆分金额，尾差计入最后一项
     */
    protected Map<Long, BigDecimal> split(BigDecimal amount, Map<Long, BigDecimal> weights, int scale) {
        Map<Long, BigDecimal> result = new LinkedHashMap<>(weights.size());
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal w : weights.values()) {
            total = total.add(w);
        }
        // A null amount or a zero total weight yields an empty map, which callers treat as nothing
        // to allocate.
        if (amount == null || total.signum() == 0) {
            return result;
        }
        BigDecimal rest = amount;
        int i = 0;
        for (Map.Entry<Long, BigDecimal> entry : weights.entrySet()) {
            // Every entry but the last gets amount*weight/total, rounded half-up to scale; the
            // last gets what remains, so the parts sum exactly to the amount. For example, 100
            // over weights 1, 1, 1 at scale 2 gives 33.33, 33.33 and 33.34.
            BigDecimal part = ++i == weights.size() ? rest
                    : amount.multiply(entry.getValue()).divide(total, scale, RoundingMode.HALF_UP);
            rest = rest.subtract(part);
            result.put(entry.getKey(), part);
        }
        return result;
    }

    /**
     * Works on a copy, so the caller's map is left unchanged; removing the bill's own centre keeps
     * a centre from allocating to itself.
     */
    protected Map<Long, BigDecimal> without(Map<Long, BigDecimal> values, Long costcenter) {
        Map<Long, BigDecimal> map = new LinkedHashMap<>(values);
        map.remove(costcenter);
        return map;
    }

    /**
     * 保存分配结果并返回分配状态：全部分配成功为已分配，否则为失败
     */
    protected String save(List<DynamicObject> allocated, int total) {
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject bill : allocated) {
            // Only bills in allocated are stamped and saved; the other loaded bills are not saved
            // here.
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            bill.set("modifier", userId);
            bill.set("modifytime", now);
        }
        if (!allocated.isEmpty()) {
            SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        }
        // Reports allocated only when every loaded bill succeeded. One miss makes the whole call
        // report failure, although the successful bills are still saved.
        return allocated.size() == total ? ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue() : AllocResultEnum.Failure.getResult();
    }
}
