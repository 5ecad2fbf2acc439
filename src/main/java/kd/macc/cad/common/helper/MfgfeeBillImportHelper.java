package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用归集：凭证科目、辅助核算项、借贷金额
 */
public class MfgfeeBillImportHelper {

    /** 借方金额（本位币），归集配置 expenseitemamt 的取值 */
    public static final String AMOUNT_DEBIT = "debitlocal";
    /** 贷方金额（本位币），归集配置 expenseitemamt 的取值 */
    public static final String AMOUNT_CREDIT = "creditlocal";

    // 系统导入制造费用（importMfgFeeBillBySys）写在此处

    /**
     * 把配置的科目转换为在期间内生效的科目版本（同一主科目 masterid）；无期间或无生效版本时保留原科目
     */
    public static Set<Long> tranAccountViewIds(Set<Long> accountViewIds, Long periodId) {
        Set<Long> result = new HashSet<>(accountViewIds);
        DynamicObject period = CadEmptyUtils.isEmpty(periodId) ? null
                : QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        if (period == null || CadEmptyUtils.isEmpty(accountViewIds)) {
            return result;
        }
        Map<Long, Long> masterMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,masterid",
                new QFilter("id", "in", accountViewIds).toArray())) {
            masterMap.put(row.getLong("id"), row.getLong("masterid"));
        }
        QFilter filter = new QFilter("masterid", "in", new HashSet<>(masterMap.values()));
        filter.and(new QFilter("startdate", "<=", period.getDate("enddate")));
        filter.and(new QFilter("enddate", ">", period.getDate("begindate")));
        Map<Long, Set<Long>> versionMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,masterid", filter.toArray())) {
            versionMap.computeIfAbsent(row.getLong("masterid"), k -> new HashSet<>(4)).add(row.getLong("id"));
        }
        masterMap.forEach((accountViewId, masterId) -> {
            Set<Long> versions = versionMap.get(masterId);
            if (versions != null) {
                result.remove(accountViewId);
                result.addAll(versions);
            }
        });
        return result;
    }

    /**
     * 辅助核算类型的弹性域字段：核算项来源实体 -> 弹性域标识列表；
     * "bos_assistantdata_detail" 对应值类型为辅助资料（valuetype 2）的核算项
     */
    public static Map<String, List<String>> getFlexFieldMap(String[] entityNums) {
        Map<String, List<String>> flexFieldMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entityNums)) {
            return flexFieldMap;
        }
        Set<String> entities = new HashSet<>(Arrays.asList(entityNums));
        QFilter filter = new QFilter("valuesource.number", "in", entities).or(new QFilter("valuetype", "=", "2"));
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype",
                "flexfield,valuetype,valuesource.number as entitynum", filter.toArray())) {
            String entityNum = "2".equals(row.getString("valuetype")) ? "bos_assistantdata_detail" : row.getString("entitynum");
            if (entities.contains(entityNum)) {
                List<String> flexFields = flexFieldMap.computeIfAbsent(entityNum, k -> new ArrayList<>(4));
                if (!flexFields.contains(row.getString("flexfield"))) {
                    flexFields.add(row.getString("flexfield"));
                }
            }
        }
        return flexFieldMap;
    }

    /**
     * 辅助核算值中第一个有值的弹性域字段的值（基础资料id），没有时为0
     */
    public static long getFlexFieldValue(List<String> flexFields, Map<?, ?> assgrpValueMap) {
        if (flexFields == null || assgrpValueMap == null) {
            return 0L;
        }
        for (String flexField : flexFields) {
            Object value = assgrpValueMap.get(flexField);
            if (value != null && !CadEmptyUtils.isEmpty(value.toString()) && !"0".equals(value.toString())) {
                return Long.parseLong(value.toString());
            }
        }
        return 0L;
    }

    /**
     * 凭证分录按所选金额类型取数：借方金额加、贷方金额减
     */
    public static BigDecimal getVoucherDcAmount(DynamicObject voucherRow, List<String> amountTypes) {
        BigDecimal amount = BigDecimal.ZERO;
        for (String amountType : amountTypes) {
            BigDecimal value = voucherRow.getBigDecimal(amountType);
            if (value == null) {
                continue;
            }
            if (AMOUNT_DEBIT.equals(amountType)) {
                amount = amount.add(value);
            } else if (AMOUNT_CREDIT.equals(amountType)) {
                amount = amount.subtract(value);
            }
        }
        return amount;
    }
}
