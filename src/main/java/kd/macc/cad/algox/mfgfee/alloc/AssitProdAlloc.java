/*
 * Allocates the costs of auxiliary production cost centres. First it splits each bill's combined
 * entries into sub rows (subamt) by cost driver values, and only bills where every entry yields
 * amounts go further. From those bills it totals, per centre, its own amount and what it gives
 * each other centre. It then sets every sub row's outward amount (suboutamt), using a shared
 * mutual or algebra solution for those methods, and rebuilds the parallel entries before saving.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;

/**
 * 辅助生产分配：综合分录费用按成本动因标准值分配给受益成本中心（subamt）；
 * 交互分配（mutual）与代数分配（algebra）再算出辅助生产成本中心之间相互分配后对外分配的金额（suboutamt）；
 * 并列分录按综合分录同样的结果生成。
 */
public class AssitProdAlloc extends AbstractMfgAlloc {

    private static final int MAX_ITERATION = 200;

    /**
     * The first pass must finish over all bills before the second starts, because a centre's
     * outward amounts depend on the own and given totals of every other auxiliary centre.
     */
    public String doAssitProdAlloc(List<Long> ids, String appnum, boolean planData, Long planschemeId) {
        DynamicObject[] bills = loadBills(planData ? "cad_planauxprodalloc" : "cad_auxprodalloc", ids);
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        // 辅助生产成本中心 -> 待分配金额 / 分给各成本中心的金额
        Map<Long, BigDecimal> own = new HashMap<>(16);
        Map<Long, Map<Long, BigDecimal>> given = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // A bill whose split fails stays out of allocated, so its centre is missing from own
            // and counts as an outside receiver for the other bills.
            if (allocDirect(bill, appnum)) {
                allocated.add(bill);
                Long center = bill.getLong("costcenter");
                for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                    own.merge(center, com.getBigDecimal("comamount"), BigDecimal::add);
                    for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                        // given[from][to] sums the subamt that a centre sends to each receiver,
                        // over all its entries.
                        given.computeIfAbsent(center, t -> new HashMap<>()).merge(sub.getLong("subcostcenter"), sub.getBigDecimal("subamt"), BigDecimal::add);
                    }
                }
            }
        }
        // Each solution is computed lazily, at most once per call, and shared by all bills that
        // use that method.
        Map<Long, BigDecimal> algebra = null;
        Map<Long, BigDecimal> mutual = null;
        for (DynamicObject bill : allocated) {
            String method = bill.getString("allocmethod");
            int scale = getAmtPrecision(bill);
            Long center = bill.getLong("costcenter");
            // outTotal sums this bill's subamt sent to centres outside own, and the mutual split
            // uses it as its base.
            BigDecimal outTotal = BigDecimal.ZERO;
            for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                    if (!own.containsKey(sub.getLong("subcostcenter"))) {
                        outTotal = outTotal.add(sub.getBigDecimal("subamt"));
                    }
                }
            }
            for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
                for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                    BigDecimal subamt = sub.getBigDecimal("subamt");
                    BigDecimal outamt = subamt;
                    if ("algebra".equals(method) || "mutual".equals(method)) {
                        // Rows to another auxiliary centre get zero here, because that cost leaves
                        // through that centre's own bill.
                        if (own.containsKey(sub.getLong("subcostcenter"))) {
                            outamt = BigDecimal.ZERO;
                        } else if ("algebra".equals(method)) {
                            algebra = algebra == null ? solveAlgebra(own, given) : algebra;
                            // Scales each outward row by the centre's total cost over its own
                            // cost. Example: A owns 100 and gives 20 to auxiliary B and 80 to C,
                            // while B owns 50 and gives 10 to A and 40 to D. Solving A = 100 +
                            // 10*B/50 and B = 50 + 20*A/100 gives A ≈ 114.58, so A's row to C
                            // becomes 80 * 114.58 / 100 ≈ 91.67.
                            outamt = own.get(center).signum() == 0 ? BigDecimal.ZERO
                                    : subamt.multiply(algebra.get(center)).divide(own.get(center), scale, RoundingMode.HALF_UP);
                        } else {
                            mutual = mutual == null ? solveMutual(own, given) : mutual;
                            // Spreads the centre's post-exchange amount over its outside rows by
                            // their share of outTotal. In the example above, A's mutual amount is
                            // 100 + 10 - 20 = 90, and its only outside row (80 to C, with outTotal
                            // 80) gets 80 * 90 / 80 = 90.
                            outamt = outTotal.signum() == 0 ? BigDecimal.ZERO
                                    : subamt.multiply(mutual.get(center)).divide(outTotal, scale, RoundingMode.HALF_UP);
                        }
                    }
                    sub.set("suboutamt", outamt);
                }
            }
            // Runs only after every suboutamt of the bill is set, since the parallel rows copy it.
            copyToParallel(bill);
        }
        return save(allocated, bills.length);
    }

    /**
     * 按综合分录的动因直接分配，无标准值时返回 false
     */
    private boolean allocDirect(DynamicObject bill, String appnum) {
        Set<Long> drivers = new HashSet<>(4);
        DynamicObjectCollection coms = bill.getDynamicObjectCollection("comentity");
        for (DynamicObject com : coms) {
            drivers.add(com.getLong("comcostdriver"));
        }
        Map<Long, Map<Long, BigDecimal>> driverValues = getDriverValues(bill, appnum, drivers, null);
        boolean reciprocal = "mutual".equals(bill.getString("allocmethod")) || "algebra".equals(bill.getString("allocmethod"));
        boolean keepAux = reciprocal || bill.getBoolean("publicaux");
        int scale = getAmtPrecision(bill);
        for (DynamicObject com : coms) {
            // A driver with no values yields an empty map here.
            Map<Long, BigDecimal> values = without(driverValues.getOrDefault(com.getLong("comcostdriver"), Collections.emptyMap()), bill.getLong("costcenter"));
            // Unless the method is reciprocal or publicaux is set, centres whose org duty equals
            // DUTY_AUX are removed, so no cost goes to auxiliary centres.
            if (!keepAux) {
                Map<Long, Long> duty = getOrgDuty(values.keySet());
                values.keySet().removeIf(c -> DUTY_AUX.equals(duty.get(c)));
            }
            Map<Long, BigDecimal> amounts = split(com.getBigDecimal("comamount"), values, scale);
            // An entry that yields no amounts fails the whole bill.
            if (amounts.isEmpty()) {
                return false;
            }
            DynamicObjectCollection subs = com.getDynamicObjectCollection("comsubentity");
            // Sub rows are rebuilt from scratch on each run, with fresh ids that the parallel rows
            // later reference.
            subs.clear();
            for (Map.Entry<Long, BigDecimal> entry : amounts.entrySet()) {
                DynamicObject sub = subs.addNew();
                sub.set("id", ID.genLongId());
                sub.set("subcostcenter", entry.getKey());
                sub.set("subexpenseitem", com.getLong("comexpenseitem"));
                sub.set("subcostdriver", com.getLong("comcostdriver"));
                sub.set("subbaseunit", com.getLong("combaseunit"));
                sub.set("subdrivervalue", values.get(entry.getKey()));
                sub.set("subamt", entry.getValue());
            }
        }
        return true;
    }

    /**
     * 代数分配：x(i) = 待分配(i) + Σ x(j) * 分配率(j->i)，迭代求解
     */
    private Map<Long, BigDecimal> solveAlgebra(Map<Long, BigDecimal> own, Map<Long, Map<Long, BigDecimal>> given) {
        Map<Long, BigDecimal> x = new HashMap<>(own);
        // Jacobi-style iteration: each round starts from own and adds, for every giving centre j,
        // its given amounts scaled by x(j)/own(j), using the previous round's x.
        for (int n = 0; n < MAX_ITERATION; n++) {
            Map<Long, BigDecimal> next = new HashMap<>(own);
            for (Map.Entry<Long, Map<Long, BigDecimal>> from : given.entrySet()) {
                BigDecimal base = own.get(from.getKey());
                // A giver with a zero own amount is skipped, which avoids division by zero.
                if (base.signum() == 0) {
                    continue;
                }
                BigDecimal factor = x.get(from.getKey()).divide(base, 20, RoundingMode.HALF_UP);
                for (Map.Entry<Long, BigDecimal> to : from.getValue().entrySet()) {
                    // Only receivers that are auxiliary centres gather value.
                    if (next.containsKey(to.getKey())) {
                        next.merge(to.getKey(), to.getValue().multiply(factor), BigDecimal::add);
                    }
                }
            }
            boolean stable = true;
            for (Map.Entry<Long, BigDecimal> entry : next.entrySet()) {
                // Stops once every centre has moved less than 0.000001 since the previous round;
                // otherwise it stops after MAX_ITERATION rounds.
                stable &= entry.getValue().subtract(x.get(entry.getKey())).abs().compareTo(new BigDecimal("0.000001")) < 0;
            }
            x = next;
            if (stable) {
                break;
            }
        }
        return x;
    }

    /**
     * 交互分配：一次交互后 待分配(i) + 从其他辅助中心分入 - 分给其他辅助中心
     */
    private Map<Long, BigDecimal> solveMutual(Map<Long, BigDecimal> own, Map<Long, Map<Long, BigDecimal>> given) {
        Map<Long, BigDecimal> x = new HashMap<>(own);
        for (Map.Entry<Long, Map<Long, BigDecimal>> from : given.entrySet()) {
            for (Map.Entry<Long, BigDecimal> to : from.getValue().entrySet()) {
                // Each transfer between two auxiliary centres is added to the receiver and
                // subtracted from the giver once, without iteration.
                if (own.containsKey(to.getKey())) {
                    x.merge(to.getKey(), to.getValue(), BigDecimal::add);
                    x.merge(from.getKey(), to.getValue().negate(), BigDecimal::add);
                }
            }
        }
        return x;
    }

    private void copyToParallel(DynamicObject bill) {
        DynamicObjectCollection parallels = bill.getDynamicObjectCollection("parallelentity");
        parallels.clear();
        for (DynamicObject com : bill.getDynamicObjectCollection("comentity")) {
            DynamicObject parallel = parallels.addNew();
            parallel.set("parexpenseitem", com.getLong("comexpenseitem"));
            parallel.set("parallocamount", com.getBigDecimal("comamount"));
            for (DynamicObject sub : com.getDynamicObjectCollection("comsubentity")) {
                DynamicObject parsub = parallel.getDynamicObjectCollection("parallelsubentity").addNew();
                // Links each parallel sub row to its combined sub row by the sub row's id.
                parsub.set("comsubentryid", sub.getLong("id"));
                parsub.set("parsubcostcenter", sub.getLong("subcostcenter"));
                parsub.set("parsubexpenseitem", sub.getLong("subexpenseitem"));
                parsub.set("parsubcostdriver", sub.getLong("subcostdriver"));
                parsub.set("parsubbaseunit", sub.getLong("subbaseunit"));
                parsub.set("parsubamt", sub.getBigDecimal("subamt"));
                parsub.set("parsuboutamt", sub.getBigDecimal("suboutamt"));
            }
        }
    }
}
