/*
 * Builds manufacturing-fee collection bills from configured source bills, per cost account and
 * period, and replaces earlier config-built bills that are still unsubmitted.
 * importMfgFeeBillBySys drives the work: for each cost account it builds a CollConfigEngine,
 * completes and filters the generated bills in getMfgFeeBills, and then deletes and saves them, or
 * only counts them in check mode. getNewBills and getSrcKey drop any bill whose source entry
 * already sits in a kept bill. The public helpers after saveReport resolve account versions, flex
 * fields and voucher amounts for use outside this flow.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用归集：系统引入，凭证科目、辅助核算项、借贷金额
 */
public class MfgfeeBillImportHelper {

    /** 借方金额（本位币），归集配置 expenseitemamt 的取值 */
    public static final String AMOUNT_DEBIT = "debitlocal";
    /** 贷方金额（本位币），归集配置 expenseitemamt 的取值 */
    public static final String AMOUNT_CREDIT = "creditlocal";

    /**
     * Target entity of the collection config, and the entity that bills are deleted from, queried
     * in and saved to.
     */
    private static final String MFG_FEE_BILL = "cad_mfgfeebill";

    /**
     * 系统引入制造费用：按归集配置（目标单 cad_mfgfeebill）从源单（凭证、应付单）生成各成本账簿所给期间（param 中
     * "成本账簿id" -> 期间id，缺省为当前期间）、所给成本中心（0 表示无成本中心）的制造费用归集单，替换此前由配置引入且未提交的单据
     * （已提交/审核的保留，其源单分录不再引入）。param：appnum，manuorg（可选，只取该生产组织的费用），report（可选，
     * MfgFeeImportReport，保存为引入报告）；operation="check" 时只试算不写库：checkResult 为将生成的单据，
     * deleteMfgBillIds 为将被替换的单据数。
     */
    public static ExecuteResult importMfgFeeBillBySys(Long org, Set<Long> costAccountIds, List<Object> costCenters,
            Map<String, Object> param, String progressId) {
        ExecuteResult result = new ExecuteResult();
        String appnum = (String) param.get("appnum");
        boolean check = "check".equals(param.get("operation"));
        // Zero means no production-org restriction; the builder, filters and bill filtering below
        // all test for 0L.
        long manuOrgId = param.get("manuorg") == null ? 0L : Long.parseLong(param.get("manuorg").toString());
        Set<Long> centerIds = new HashSet<>(16);
        // Each entry is parsed from its string form, so the ids may arrive as Long, Integer or
        // String.
        costCenters.forEach(c -> centerIds.add(Long.valueOf(c.toString())));
        // Progress is reported only when the caller registered a ProgressParamDto under this id;
        // otherwise every progress step is skipped.
        ProgressParamDto progress = progressId == null ? null : ProgressHelper.getProgressParam(progressId);
        if (progress != null) {
            // The total counts cost accounts, and complete advances once per account processed,
            // including accounts that have no usable config.
            progress.setTotal(costAccountIds.size());
            progress.setOpContent(ResManager.loadKDString("制造费用引入", "MfgfeeBillImportHelper_0", "macc-cad-common"));
        }
        List<DynamicObject> checkResult = new ArrayList<>(16);
        int deleteQty = 0;
        int successQty = 0;
        for (Long costAccountId : costAccountIds) {
            Object periodParam = param.get(String.valueOf(costAccountId));
            // The current period is looked up only when the caller gave no period for this
            // account, so an explicit period is never overridden.
            DynamicObject currentPeriod = periodParam == null ? PeriodHelper.getCurrentPeriod(costAccountId) : null;
            // For example, param {"1001": "55"} gives period 55 for cost account 1001; without
            // that key the current period id is used, or 0 when there is none.
            long periodId = periodParam != null ? Long.parseLong(periodParam.toString())
                    : currentPeriod == null ? 0L : currentPeriod.getLong("id");
            if (periodId == 0L) {
                result.setErrorNotification(ResManager.loadKDString("成本账簿未设置当前期间。", "MfgfeeBillImportHelper_1",
                        "macc-cad-common"));
                // The loop stops here, so later cost accounts are not imported and progress is not
                // advanced for this one; the checkResult or success message covers only the
                // accounts already done.
                break;
            }
            CollConfigEngine engine = CollConfigEngine.buildEngine(org, costAccountId, periodId,
                    manuOrgId == 0L ? null : new Long[]{manuOrgId}, centerIds.toArray(new Long[0]), MFG_FEE_BILL,
                    new HashMap<>(0), appnum);
            // A missing config marks the whole result as failed but does not stop the loop, so
            // other cost accounts are still imported.
            if (engine.getValidCollConfigList(null).isEmpty()) {
                result.setSuccess(false);
                result.getFalseInfo().put("Warn", ResManager.loadKDString("没有可用的制造费用归集配置。",
                        "MfgfeeBillImportHelper_2", "macc-cad-common"));
            } else {
                TransferResult transferResult = engine.getTargetDynamicObject(new CollectReport(), null, param);
                List<DynamicObject> bills = getMfgFeeBills(transferResult, org, costAccountId, periodId, manuOrgId,
                        centerIds, appnum);
                // Only unsubmitted (status A) config-built bills are replaced; submitted or
                // audited ones stay.
                QFilter oldFilter = getSysMfgFeeBillFilter(org, costAccountId, periodId, manuOrgId, centerIds, appnum);
                oldFilter.and("billstatus", "=", "A");
                if (check) {
                    // A separate filter instance is needed because and() extends the filter it is
                    // called on, and oldFilter already carries the status A condition.
                    QFilter keptFilter = getSysMfgFeeBillFilter(org, costAccountId, periodId, manuOrgId, centerIds, appnum);
                    keptFilter.and("billstatus", "!=", "A");
                    checkResult.addAll(getNewBills(bills, keptFilter));
                    deleteQty += QueryServiceHelper.queryPrimaryKeys(MFG_FEE_BILL, oldFilter.toArray(), null, -1).size();
                } else {
                    // Deletion must happen before saving: saveMfgFeeBills uses the filter without
                    // a status condition, which after this delete matches only the kept bills, so
                    // their source entries are skipped and the new bills do not duplicate them.
                    deleteQty += DeleteServiceHelper.delete(MFG_FEE_BILL, oldFilter.toArray());
                    successQty += saveMfgFeeBills(bills, org, costAccountId, periodId, manuOrgId, centerIds, appnum);
                }
            }
            if (progress != null) {
                progress.setComplete(progress.getComplete() + 1);
            }
        }
        // Check mode returns before the success message and the report are written; results travel
        // back to the caller through param.
        if (check) {
            param.put("checkResult", checkResult);
            param.put("deleteMfgBillIds", deleteQty);
            return result;
        }
        result.setSuccessQty(successQty);
        // The success message is added only while no earlier step has cleared the success flag,
        // for example a cost account without a usable config.
        if (result.isSuccess()) {
            result.getSuccessInfo().put("Success", String.format(ResManager.loadKDString(
                    "引入成功，生成%1$s张制造费用归集单，替换%2$s张。", "MfgfeeBillImportHelper_3", "macc-cad-common"),
                    successQty, deleteQty));
        }
        // The report is saved even when the import failed; it then carries the first failure
        // message.
        MfgFeeImportReport report = (MfgFeeImportReport) param.get("report");
        if (report != null) {
            saveReport(report, costAccountIds, param, result);
        }
        return result;
    }

    /**
     * 归集配置生成的单据补全期间、币别、生产组织、分配类型（成本中心职能：4 基本生产 C、5 辅助生产 B、其他非生产 A），
     * 只留所给成本中心（及 manuorg）的单据；成本中心、期间、费用项目存为id
     */
    private static List<DynamicObject> getMfgFeeBills(TransferResult transferResult, Long org, Long costAccountId,
            long periodId, long manuOrgId, Set<Long> centerIds, String appnum) {
        List<DynamicObject> bills = new ArrayList<>(16);
        // Bills from every config are flattened into one list; which config produced a bill is not
        // kept.
        transferResult.getConfigSrcAndTargetBillMap().values().forEach(m -> bills.addAll(m.values()));
        if (bills.isEmpty()) {
            return bills;
        }
        // Cost centre duties are loaded once for all given centres, so the per-bill allocmold
        // default needs no further queries.
        Map<Long, Long> centerDutyMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id,orgduty",
                new QFilter("id", "in", centerIds).toArray())) {
            centerDutyMap.put(row.getLong("id"), row.getLong("orgduty"));
        }
        Map<Long, Long> centerManuOrgMap = getCenterManuOrgMap(org, appnum);
        Long currency = CurrencyHelper.getCurrency(costAccountId);
        List<DynamicObject> result = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            long centerId = bill.getLong("costcenter");
            long manuOrg = bill.getLong("manuorg");
            if (manuOrg == 0L) {
                // For example, a bill for centre 7 with no manuorg takes the production org mapped
                // to centre 7; if there is no mapping it takes the requested manuOrgId, which is 0
                // when none was given.
                manuOrg = centerManuOrgMap.getOrDefault(centerId, manuOrgId);
            }
            // This drops bills for centres outside the request, and bills whose resolved
            // production org differs from a requested one.
            if (!centerIds.contains(centerId) || (manuOrgId != 0L && manuOrg != manuOrgId)) {
                continue;
            }
            bill.set("costcenter", centerId);
            bill.set("manuorg", manuOrg);
            bill.set("expenseitem", bill.getLong("expenseitem"));
            bill.set("period", periodId);
            // A currency set by the config is kept; only a zero currency falls back to the cost
            // account's currency.
            if (bill.getLong("currency") == 0L) {
                bill.set("currency", currency);
            }
            if (CadEmptyUtils.isEmpty(bill.getString("allocmold"))) {
                long duty = centerDutyMap.getOrDefault(centerId, 0L);
                bill.set("allocmold", duty == 4L ? "C" : duty == 5L ? "B" : "A");
            }
            // A null total amount is stored as zero so that the saved bill always has a numeric
            // amount.
            if (bill.get("totalamount") == null) {
                bill.set("totalamount", BigDecimal.ZERO);
            }
            result.add(bill);
        }
        return result;
    }

    /** 成本中心 -> 生产组织（已审核、当前生效的成本中心与生产组织对应表） */
    private static Map<Long, Long> getCenterManuOrgMap(Long org, String appnum) {
        // A mapping counts only if the current time falls in its effective window, taken once for
        // the whole query.
        Date now = new Date();
        QFilter filter = new QFilter("org", "=", org);
        filter.and("billstatus", "=", "C");
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">", now);
        filter.and("appnum", "=", appnum);
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg",
                "manuorg,entryentity.costcenter costcenter", filter.toArray())) {
            // If one cost centre appears in several valid mappings, the last row returned wins.
            result.put(row.getLong("costcenter"), row.getLong("manuorg"));
        }
        return result;
    }

    /** 由归集配置引入的制造费用归集单（组织、成本账簿、期间、应用、成本中心[、生产组织]） */
    private static QFilter getSysMfgFeeBillFilter(Long org, Long costAccountId, long periodId, long manuOrgId,
            Set<Long> centerIds, String appnum) {
        // Each call returns a new filter, because callers add their own status condition to it.
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        filter.and("appnum", "=", appnum);
        // Only bills created by the collection config are matched, so bills entered any other way
        // are never deleted or used for skipping.
        filter.and("sourcetype", "=", "CONFIG");
        filter.and("costcenter", "in", centerIds);
        if (manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        return filter;
    }

    /** 保存新单据（跳过已在保留单据中的源单分录），返回保存数 */
    private static int saveMfgFeeBills(List<DynamicObject> bills, Long org, Long costAccountId, long periodId,
            long manuOrgId, Set<Long> centerIds, String appnum) {
        // This runs after the status A bills are deleted, so the filter without a status condition
        // matches only the kept bills.
        List<DynamicObject> newBills = getNewBills(bills,
                getSysMfgFeeBillFilter(org, costAccountId, periodId, manuOrgId, centerIds, appnum));
        if (newBills.isEmpty()) {
            return 0;
        }
        // Bill numbers are fetched in one batch, with the first bill as the code-rule context; the
        // number at index i goes to the bill at index i.
        String[] billNos = CodeRuleServiceHelper.getBatchNumber(MFG_FEE_BILL, newBills.get(0), String.valueOf(org),
                newBills.size());
        for (int i = 0; i < newBills.size(); i++) {
            newBills.get(i).set("billno", billNos[i]);
        }
        SaveServiceHelper.save(newBills.toArray(new DynamicObject[0]));
        return newBills.size();
    }

    /** 源单分录未被 keptFilter 所选单据引入过的单据 */
    private static List<DynamicObject> getNewBills(List<DynamicObject> bills, QFilter keptFilter) {
        // Keys of the source entries already used by the kept bills; a new bill is dropped when
        // its key is in this set.
        Set<String> keptSrcKeys = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MFG_FEE_BILL, "srcbilltype,srcbillid,srcbillentryid,voucherentry",
                keptFilter.toArray())) {
            keptSrcKeys.add(getSrcKey(row));
        }
        List<DynamicObject> newBills = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Only bills are compared with stored bills here, so two new bills that share a source
            // key are both kept.
            if (!keptSrcKeys.contains(getSrcKey(bill))) {
                newBills.add(bill);
            }
        }
        return newBills;
    }

    /**
     * Two bills share a source entry only if all four parts match; for example type "X", bill 100,
     * entry 200 and voucher entry "Y" give "X@100@200@Y".
     */
    private static String getSrcKey(DynamicObject bill) {
        return bill.getString("srcbilltype") + "@" + bill.getLong("srcbillid") + "@" + bill.getLong("srcbillentryid")
                + "@" + bill.getString("voucherentry");
    }

    /** 引入报告（cad_mfgfee_report）：表头信息与引入结果 */
    private static void saveReport(MfgFeeImportReport report, Set<Long> costAccountIds, Map<String, Object> param,
            ExecuteResult result) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");
        bill.set("id", report.getId());
        bill.set("billno", report.getBillNo());
        bill.set("org", report.getOrgId());
        bill.set("appnum", report.getAppNum());
        bill.set("creator", report.getCreator());
        bill.set("createtime", report.getCreateTime());
        // The report records only the first cost account in the set's iteration order, with the
        // period the caller gave for it; the period is null when the current period was used.
        Long costAccountId = costAccountIds.iterator().next();
        bill.set("costaccount", costAccountId);
        Object periodId = param.get(String.valueOf(costAccountId));
        bill.set("period", periodId == null ? null : Long.valueOf(periodId.toString()));
        bill.set("successqty", result.getSuccessQty());
        // The remark is the first message of the success or failure map, depending on the final
        // outcome.
        Map<String, String> info = result.isSuccess() ? result.getSuccessInfo() : result.getFalseInfo();
        bill.set("remark", info.isEmpty() ? null : info.values().iterator().next());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The report id is returned on the result so the caller can open the saved report.
        result.setReportId(report.getId());
    }

    /**
     * 把配置的科目转换为在期间内生效的科目版本（同一主科目 masterid）；无期间或无生效版本时保留原科目
     */
    public static Set<Long> tranAccountViewIds(Set<Long> accountViewIds, Long periodId) {
        // The input set is copied, so the caller's set is never changed, and the copy is returned
        // unchanged on every early exit.
        Set<Long> result = new HashSet<>(accountViewIds);
        // isEmpty(Long) treats both null and 0 as no period, so no query is made for either.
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
        // A version counts if its validity overlaps the period: it starts on or before the period
        // end and ends after the period begins. For example, a version ending mid-period still
        // counts.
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
                // The configured id is replaced by every version of its master that overlaps the
                // period, which may include the configured id itself.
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
        // Rows with value type 2 are fetched whatever their value source, so the loop below must
        // still check them against the requested entities.
        QFilter filter = new QFilter("valuesource.number", "in", entities).or(new QFilter("valuetype", "=", "2"));
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype",
                "flexfield,valuetype,valuesource.number as entitynum", filter.toArray())) {
            // Every row with value type 2 is filed under bos_assistantdata_detail, whatever its
            // own value source.
            String entityNum = "2".equals(row.getString("valuetype")) ? "bos_assistantdata_detail" : row.getString("entitynum");
            if (entities.contains(entityNum)) {
                List<String> flexFields = flexFieldMap.computeIfAbsent(entityNum, k -> new ArrayList<>(4));
                // Each flex field is listed once per entity, in the order the query returns it.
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
            // Null, blank and "0" values are skipped, so list order sets priority. For example,
            // fields [f1, f2] with {f1: "0", f2: "123"} give 123.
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
        // For example, with both types selected, debit 100 and credit 30 give 70; any type other
        // than the two constants is ignored, and null amounts are skipped.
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
