/*
 * Generates custom cost driver bills from source documents through the collection-config engine
 * and keeps only those whose cost center was requested. It then deletes earlier system-created
 * draft bills for the same scope and current period, and saves the new bills with batch-generated
 * numbers. When a progress id is given, progress runs in two steps: conversion, then delete and
 * save.
 */
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 自定义成本动因数值引入
 */
public class DiyCostDriverServiceHelper {

    /**
     * 按归集配置（目标单 entity）从源单生成成本账簿当前期间、所给成本中心的自定义成本动因单（暂存，记账日期缺省为期末），
     * 替换此前系统引入且未提交的单据。返回 type（error/confirm/success）与 msg。
     *
     * @param manuOrgIds 只取这些生产组织的源单（为空不限）
     */
    public static Map<String, String> importDiyCostDriver(Long org, Long costAccount, List<Long> costCenters,
            List<Long> manuOrgIds, String appnum, String progressId, String entity) {
        Map<String, String> resultInfo = new HashMap<>(4);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
        // Without a current period nothing can be scoped, so an error is returned before the
        // engine is built.
        if (period == null) {
            MsgUtils.putMsg2Map("error", ResManager.loadKDString("成本账簿未设置当前期间。",
                    "DiyCostDriverServiceHelper_0", "macc-cad-common"), resultInfo);
            return resultInfo;
        }
        // Empty manuOrgIds becomes null, meaning no restriction. costCenters must be non-null, and
        // cost-object rules are passed as an empty map.
        CollConfigEngine engine = CollConfigEngine.buildEngine(org, costAccount, period.getLong("id"),
                CadEmptyUtils.isEmpty(manuOrgIds) ? null : manuOrgIds.toArray(new Long[0]),
                costCenters.toArray(new Long[0]), entity, new HashMap<>(0), appnum);
        if (engine.getValidCollConfigList(null).isEmpty()) {
            MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("没有可用的自定义成本动因数值归集配置。",
                    "DiyCostDriverServiceHelper_1", "macc-cad-common"), resultInfo);
            return resultInfo;
        }
        ProgressParamDto progress = progressId == null ? null : ProgressHelper.getProgressParam(progressId);
        if (progress != null) {
            progress.setTotal(2);
            progress.setOpContent(ResManager.loadKDString("自定义成本动因数值引入", "DiyCostDriverServiceHelper_2",
                    "macc-cad-common"));
        }
        // No entry ids restrict the conversion. Step 1 is marked complete afterwards.
        TransferResult transferResult = engine.getTargetDynamicObject(new CollectReport(), null, new HashMap<>(0));
        if (progress != null) {
            progress.setComplete(1);
        }
        Set<Long> centerIds = new HashSet<>(costCenters);
        List<DynamicObject> bills = new ArrayList<>(16);
        // The engine output is filtered again by cost center. getCostCenterId may also fill entry
        // cost centers, and it does so before the bills are saved.
        transferResult.getConfigSrcAndTargetBillMap().values().forEach(m -> m.values().forEach(bill -> {
            if (centerIds.contains(getCostCenterId(bill))) {
                bills.add(bill);
            }
        }));

        // Old bills are matched on the same org, account and app, source type SYS, status A, a
        // book date within the period's begin and end dates, and any entry cost center in the
        // list.
        QFilter oldFilter = new QFilter("org", "=", org);
        oldFilter.and("costaccount", "=", costAccount);
        oldFilter.and("appnum", "=", appnum);
        oldFilter.and("sourcetype", "=", "SYS");
        oldFilter.and("billstatus", "=", "A");
        oldFilter.and("bookdate", ">=", period.getDate("begindate"));
        oldFilter.and("bookdate", "<=", period.getDate("enddate"));
        oldFilter.and("entryentity.costcenter", "in", costCenters);
        // Deletion runs even when no new bills were produced, so the replaced count can exceed the
        // generated count.
        int deleteQty = DeleteServiceHelper.delete(entity, oldFilter.toArray());
        if (!bills.isEmpty()) {
            // One numbering call covers all bills, using the first bill as the rule context.
            // Numbers are assigned by index.
            String[] billNos = CodeRuleServiceHelper.getBatchNumber(entity, bills.get(0), String.valueOf(org), bills.size());
            for (int i = 0; i < bills.size(); i++) {
                DynamicObject bill = bills.get(i);
                bill.set("billno", billNos[i]);
                // Only a missing book date is set to the period end date; a date set by the
                // conversion is kept.
                if (bill.get("bookdate") == null) {
                    bill.set("bookdate", period.getDate("enddate"));
                }
            }
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        if (progress != null) {
            progress.setComplete(2);
        }
        // Success is reported even when no bills were generated, for example 0 generated and 3
        // replaced.
        MsgUtils.putMsg2Map("success", String.format(ResManager.loadKDString(
                "引入成功，生成%1$s张自定义成本动因单，替换%2$s张。", "DiyCostDriverServiceHelper_3", "macc-cad-common"),
                bills.size(), deleteQty), resultInfo);
        return resultInfo;
    }

    /** 单据的成本中心：分录上的；分录没有时取表头的并填到分录（成本动因标准值按分录成本中心取数） */
    private static long getCostCenterId(DynamicObject bill) {
        // Only the first entry's cost center decides. When it is zero, or there are no entries,
        // the header cost center is returned and copied into every entry; with no entries nothing
        // is written.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        long centerId = rows.isEmpty() ? 0L : rows.get(0).getLong("costcenter");
        if (centerId == 0L) {
            centerId = bill.getLong("costcenter");
            rows.forEach(row -> row.set("costcenter", bill.get("costcenter")));
        }
        return centerId;
    }
}
