/*
 * Checks whether the system-sourced manufacturing fee bills already saved for the context's org,
 * cost account and period match a fresh collection run in check mode.
 * MfgfeeBillImportHelper.importMfgFeeBillBySys is called with "operation" set to "check" and
 * returns its rows through the parameter map under "checkResult". Both the saved bills and the
 * returned rows are summed into maps keyed by org, cost account, period, cost center, expense item
 * and source bill type. A first pass reports saved keys whose totals differ, and a second pass
 * reports returned keys with no saved counterpart. Any detail result added here marks the check as
 * not passed with a summary message.
 */
package kd.macc.cad.business.check;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 校验归集的费用与源单是否存在差异
 */
public class MfgFeeCollectAndSourceDiffCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * The logger is created for MfgfeeBillImportHelper, so these diff messages are logged under
     * that helper's category rather than this class.
     */
    private final static Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    @Override
    protected void doCheck() {
        // 校验归集的费用与源单是否存在差异
        CalcCheckContext context = getContext();
        // The base-class filter is combined with srcFilter and appnumFilter when the saved bills
        // are queried, so only bills for the current application are compared.
        QFilter commonFilter = getCommonFilter(context);
        QFilter appnumFilter = new QFilter("appnum", "=", context.getAppNum());
        // Together with the "SYS" source type added next, this limits the comparison to
        // system-collected bills from the three listed source bill types; manually entered bills
        // are not checked.
        QFilter srcFilter = new QFilter("srcbilltype", "in", new String[]{"AP_BUS", "AP_FI", "VOUCHER"});

        srcFilter.and("sourcetype", "=", "SYS");

        // 获取组织下的成本中心
        QFilter qFilter = new QFilter("accountorg", "=", context.getOrgId());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", Boolean.TRUE);
        // The collection run is given every cost center of the accounting org that matches the
        // status "C" and enabled conditions.
        List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(),
                null, -1);

        // 非多工厂组织，赋值成本中心为0，参与归集校验
        Long orgId = context.getOrgId();
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (!orgEnableMultiFactory) {
            // Fees without a cost center use id 0 in a single-factory org; adding 0 lets the run
            // include them, and the key below turns a null cost center into "0" so both sides line
            // up. This also requires queryPrimaryKeys to return a modifiable list.
            costCenterIdList.add(0L);
        }

        // 调用归集校验接口
        Map<String, Object> paramMap = new HashMap<>(16);
        // The period id is stored under the cost account id as a string key, the shape the
        // collection helper is given here; cost account 2 with period 3 is put as "2" -> 3.
        paramMap.put(String.valueOf(context.getCostAccountId()), context.getPeriodId());
        paramMap.put("manuorg", context.getManuOrgId());
        paramMap.put("appnum", context.getAppNum());
        // 增加归集操作标识
        paramMap.put("operation", "check");
        // The helper writes its output back into paramMap, so this call must come before
        // "checkResult" and "deleteMfgBillIds" are read below.
        MfgfeeBillImportHelper.importMfgFeeBillBySys(context.getOrgId(), Collections.singleton(context.getCostAccountId()), costCenterIdList, paramMap, null);

        List<DynamicObject> checkResultList = (List<DynamicObject>) paramMap.get("checkResult");
        int deleteMfgBillSize = paramMap.get("deleteMfgBillIds") == null ? 0 : (int) paramMap.get("deleteMfgBillIds");

        // 归集单数据
        DynamicObjectCollection mfgFeeBills = QueryServiceHelper.query("cad_mfgfeebill",
                "billno,org,costaccount,period,manuorg,costcenter,costcenter.number costcenternumber,expenseitem,expenseitem.number expenseitemnumber,expenseitem.name expenseitemname,totalamount,currency,srcbilltype",
                new QFilter[]{commonFilter, srcFilter, appnumFilter});
        // With no recomputed rows and no saved bills there is nothing to compare, so the check
        // returns without adding details and keeps its pass state.
        if (CadEmptyUtils.isEmpty(checkResultList) && CadEmptyUtils.isEmpty(mfgFeeBills)) {
            return;
        }

        Map<String, BigDecimal> resMap = new HashMap(16);
        Map<String, StringBuilder> resBillBdMap = new HashMap(16);
        Set<Long> expenseItemIds = new HashSet(10);
        if (!CadEmptyUtils.isEmpty(checkResultList)) {
            checkResultList.forEach(mfgFeeBill1 -> {
                // The key joins org, cost account, period, cost center (null becomes "0") and
                // expense item with "@", then appends the source bill type with no separator; org
                // 1, account 2, period 3, no cost center, item 5, type AP_FI gives
                // "1@2@3@0@5AP_FI".
                String key = mfgFeeBill1.getString("org.id") + "@"
                        + mfgFeeBill1.getString("costaccount.id") + "@"
                        + mfgFeeBill1.getString("period") + "@"
                        + (mfgFeeBill1.getString("costcenter") == null ? "0" : mfgFeeBill1.getString("costcenter")) + "@"
                        + mfgFeeBill1.getString("expenseitem")
                        + mfgFeeBill1.getString("srcbilltype");
                // Rows sharing a key are summed, so two rows of 40 and 60 under one key give 100
                // for the comparison.
                resMap.merge(key, mfgFeeBill1.getBigDecimal("totalamount"), BigDecimal::add);

                // The ids are kept so the second pass can look up expense item numbers and names,
                // which these rows are not read for.
                expenseItemIds.add(mfgFeeBill1.getLong("expenseitem"));
                StringBuilder sb = resBillBdMap.computeIfAbsent(key, t -> new StringBuilder());
                String srcbillnum = mfgFeeBill1.getString("srcbillnum");
                // A comma is added only between entries: not before the first, and not when the
                // current source bill number is empty.
                if (sb.length() > 0 && !StringUtils.isEmpty(srcbillnum)) {
                    sb.append(",");
                }
                sb.append(srcbillnum);
            });
        }

        Map<String, BigDecimal> mfgMap = new HashMap<>(16);
        Map<String, StringBuilder> mfgBillBdMap = new HashMap(16);
        // Only the last saved bill per key is kept here; it supplies the cost center id and the
        // display numbers and names for that key's message.
        Map<String, MfgDyo> mfgDyoMap = new HashMap<>(16);
        for (DynamicObject mfgFeeBill : mfgFeeBills) {
            // This key must be built exactly like the one for the recomputed rows; the saved
            // bill's cost center is used as stored, with no null-to-"0" substitution.
            String key = mfgFeeBill.getString("org") + "@"
                    + mfgFeeBill.getString("costaccount") + "@"
                    + mfgFeeBill.getString("period") + "@"
                    + mfgFeeBill.getString("costcenter") + "@"
                    + mfgFeeBill.getString("expenseitem")
                    + mfgFeeBill.getString("srcbilltype");
            mfgMap.merge(key, mfgFeeBill.getBigDecimal("totalamount"), BigDecimal::add);
            MfgDyo mfgDyo = new MfgDyo();
            mfgDyo.setCcId(mfgFeeBill.getLong("costcenter"));
            mfgDyo.setCcNumber(mfgFeeBill.getString("costcenternumber"));
            mfgDyo.setExpNumber(mfgFeeBill.getString("expenseitemnumber"));
            mfgDyo.setExpName(mfgFeeBill.getString("expenseitemname"));
            mfgDyoMap.put(key, mfgDyo);

            StringBuilder sb = mfgBillBdMap.computeIfAbsent(key, t -> new StringBuilder());
            String srcbillnum = mfgFeeBill.getString("billno");
            if (sb.length() > 0 && !StringUtils.isEmpty(srcbillnum)) {
                sb.append(",");
            }
            sb.append(srcbillnum);
        }
        // 优化非重复化，避免数量级庞大时，大量重复提示
        Set<String> tipSet = new HashSet<>(16);
        for (Map.Entry<String, BigDecimal> mfg : mfgMap.entrySet()) {
            String mfgKey = mfg.getKey();
            BigDecimal mfgValue = mfg.getValue();
            // When the collection run returned nothing, this pass reports no saved bill at all, so
            // only the saved-versus-empty case is skipped here.
            if (CadEmptyUtils.isEmpty(resMap)) {
                continue;
            }
            BigDecimal resValue = resMap.get(mfgKey);
            // compareTo ignores scale, so 10.0 and 10.00 count as equal; a saved total of zero
            // with no recomputed key also counts as matching.
            if ((resValue != null && mfgValue.compareTo(resValue) == 0)
                    || (resValue == null && mfgValue.compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }
            MfgDyo mfgDyo = mfgDyoMap.get(mfgKey);
            String costCenterNumber = mfgDyo.getCcNumber();
            String expenseItemNumber = mfgDyo.getExpNumber();
            String expenseItemName = mfgDyo.getExpName();
            // Messages are deduplicated by cost center number plus expense item number, so
            // differences for the same pair under several source bill types produce one detail.
            String tipKey = costCenterNumber + "@" + expenseItemNumber;
            if (tipSet.contains(tipKey)) {
                continue;
            }
            tipSet.add(tipKey);
            logger.info("归集费用与源单存在差异：mfgKey：{}，mfgValue：{}，resValue：{}", mfgKey, mfgValue, resValue);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(mfgDyo.getCcId());
            // For the "sca" application the message also lists the saved bill numbers and the
            // source bill numbers gathered for this key; other applications get only the expense
            // item.
            if ("sca".equals(context.getAppNum())) {
                String detailDesc = ResManager.loadKDString("费用项目“编码：%1$s，"
                                + "名称：%2$s”归集的费用与源单数据存在差异，"
                                + "归集单单号：%3$s、源单单号：%4$s。",
                        "MfgFeeCollectAndSourceDiffCheckAction_3",
                        "macc-cad-business", new Object[0]);
                StringBuilder resBd = resBillBdMap.get(mfgKey);
                String sourceNum = "";
                if (resBd != null) {
                    sourceNum = resBd.toString();
                }
                String mfgNum = "";
                StringBuilder mfgBd = mfgBillBdMap.get(mfgKey);
                if (mfgBd != null) {
                    mfgNum = mfgBd.toString();
                }
                info.setCheckDetailResultNotCut(String.format(detailDesc,
                        expenseItemNumber, expenseItemName, mfgNum, sourceNum));
            } else {
                String detailDesc = ResManager.loadKDString("费用项目“编码：%1$s，"
                                + "名称：%2$s”归集的费用与源单数据存在差异。",
                        "MfgFeeCollectAndSourceDiffCheckAction_4",
                        "macc-cad-business", new Object[0]);
                info.setCheckDetailResultNotCut(String.format(detailDesc,
                        expenseItemNumber, expenseItemName));
            }

            getSingleCheckContext().getCheckDetailResult().add(info);
        }

        if (!CadEmptyUtils.isEmpty(checkResultList)) {
            // Names are looked up in one query for every expense item seen in the recomputed rows
            // before the second pass walks them.
            Map<Long, DynamicObject> expenseItemInfoMap = getExpenseItemInfoMap(expenseItemIds);
            checkResultList.forEach(mfgFeeBill1 -> {
                String key = mfgFeeBill1.getString("org.id") + "@"
                        + mfgFeeBill1.getString("costaccount.id") + "@"
                        + mfgFeeBill1.getString("period") + "@"
                        + (mfgFeeBill1.getString("costcenter") == null ? "0" : mfgFeeBill1.getString("costcenter")) + "@"
                        + mfgFeeBill1.getString("expenseitem")
                        + mfgFeeBill1.getString("srcbilltype");
                // Keys already present in the saved bills were handled by the first pass, so
                // returning here skips this row only and the loop continues.
                if (mfgMap.containsKey(key)) {
                    return;
                }
                logger.info("源单与归集费用存在差异：resKey：{}，mfgValue：{}", key, mfgFeeBill1.getBigDecimal("totalamount"));
                DynamicObject expenseItem = expenseItemInfoMap.get(mfgFeeBill1.getLong("expenseitem"));
                // If the expense item is not found in the lookup, the message shows empty number
                // and name rather than failing.
                String expenseItemNumber = expenseItem == null ? "" : expenseItem.getString("number");
                String expenseItemName = expenseItem == null ? "" : expenseItem.getString("name");
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(mfgFeeBill1.getLong("costcenter"));
                if ("sca".equals(context.getAppNum())) {
                    String detailDesc = ResManager.loadKDString("费用项目【编号：%1$s，"
                                    + "名称：%2$s】源单数据与归集的费用存在差异。"
                                    + "源单单号：[%3$s]",
                            "MfgFeeCollectAndSourceDiffCheckAction_6",
                            "macc-cad-business", new Object[0]);
                    StringBuilder resBd = resBillBdMap.get(key);
                    String sourceNum = "";
                    if (resBd != null) {
                        sourceNum = resBd.toString();
                    }
                    info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName, sourceNum));
                } else {
                    String detailDesc = ResManager.loadKDString("费用项目【编号：%1$s，"
                                    + "名称：%2$s】源单数据与归集的费用存在差异。",
                            "MfgFeeCollectAndSourceDiffCheckAction_7",
                            "macc-cad-business", new Object[0]);
                    info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName));
                }
                getSingleCheckContext().getCheckDetailResult().add(info);
                // 避免同一维度多次提示
                mfgMap.put(key, mfgFeeBill1.getBigDecimal("totalamount"));
            });
        }

        // The check is marked failed only when at least one detail exists in the shared result
        // list.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }

        String checkDesc = ResManager.loadKDString("归集的费用与源单数据存在差异。",
                "MfgFeeCollectAndSourceDiffCheckAction_1",
                "macc-cad-business", new Object[0]);
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 获取费用项目信息
     * @param expenseItemIds 费用项目id集合
     * @return 费用项目信息
     */
    private Map<Long, DynamicObject> getExpenseItemInfoMap(Set<Long> expenseItemIds) {
        // Expense item details come from cad_subelementexpense rows; if several rows share an
        // expense item, the last one read wins in the map.
        QFilter qFilter = new QFilter("expenseitem", "in", expenseItemIds);
        DynamicObjectCollection collect = QueryServiceHelper.query("cad_subelementexpense",
                "expenseitem, expenseitem.number number, expenseitem.name name",
                qFilter.toArray());
        Map<Long, DynamicObject> costCenterMap = new HashMap<>(16);
        collect.forEach(p -> costCenterMap.put(p.getLong("expenseitem"), p));
        return costCenterMap;
    }

    /**
     * 获取成本中心信息
     * @param costCenterIds 成本中心id集合
     * @return 成本中心信息
     */
    private Map<Long, DynamicObject> getCostCenterInfoMap(Set<Long> costCenterIds) {
        // Maps each cost center id in the given set to its row with id, number and name from
        // bos_costcenter.
        QFilter qFilter = new QFilter("id", "in", costCenterIds);
        DynamicObjectCollection collect = QueryServiceHelper.query("bos_costcenter",
                "id, number, name",
                qFilter.toArray());
        Map<Long, DynamicObject> costCenterMap = new HashMap<>(16);
        collect.forEach(p -> costCenterMap.put(p.getLong("id"), p));
        return costCenterMap;
    }

    /**
     * Holds the display fields for one key of the saved bills: cost center id and number, and
     * expense item number and name, read when building messages.
     */
    public static class MfgDyo {
        private Long ccId;
        private String ccNumber;

        private String ccName;

        private String expNumber;

        private String expName;

        public Long getCcId() {
            return ccId;
        }

        public void setCcId(Long ccId) {
            this.ccId = ccId;
        }

        public String getCcNumber() {
            return ccNumber;
        }

        public void setCcNumber(String ccNumber) {
            this.ccNumber = ccNumber;
        }

        public String getCcName() {
            return ccName;
        }

        public void setCcName(String ccName) {
            this.ccName = ccName;
        }

        public String getExpNumber() {
            return expNumber;
        }

        public void setExpNumber(String expNumber) {
            this.expNumber = expNumber;
        }

        public String getExpName() {
            return expName;
        }

        public void setExpName(String expName) {
            this.expName = expName;
        }
    }

}
