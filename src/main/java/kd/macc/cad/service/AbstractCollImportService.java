/*
 * Template for collection imports. doImport resolves the cost account and current period, builds a
 * collection-config engine for the org, cost centers and target entity, and converts source rows
 * into target bills. It saves only bills whose source row was not collected before. It always
 * saves a cad_colreport record with one entry per config. Subclasses name the target field that
 * holds the source row and may override getSrcRow and beforeSave. The result map carries type, msg
 * and colReportId.
 */
package kd.macc.cad.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 归集引入服务：按归集配置把源单转成目标单（归集配置引擎），保存新的目标单并写归集报告（cad_colreport）。
 * 返回 {type: success|confirm|error, msg, colReportId}。
 */
public abstract class AbstractCollImportService {

    /** 目标单上记录源单分录（源单行）的字段：已归集过的源单行不再引入。 */
    protected abstract String getSrcRowField();

    /**
     * By default the source row id is read directly from the header field. Subclasses whose field
     * sits in an entry override this method.
     */
    protected long getSrcRow(DynamicObject target) {
        return target.getLong(getSrcRowField());
    }

    /** 保存前补充转换未设置的目标单字段。 */
    protected void beforeSave(DynamicObject target, Long orgId) {
    }

    protected Map<String, String> doImport(Long costAccountId, Long periodId, Long orgId, List<Long> costCenterIds,
            List<Long> manuOrgIds, List<Long> entryIds, String appnum, String targetEntity, String progressId) {
        // Report header fields are filled first, so even an early failure is recorded by
        // saveReport. costCenterIds must be non-null because it is turned into an array, while
        // manuOrgIds and entryIds may be null.
        Map<String, String> result = new HashMap<>(4);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("org", orgId);
        report.set("appnum", appnum);
        report.set("targetentity", targetEntity);
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("createtime", new Date());
        if (costAccountId == null) {
            // A missing cost account is looked up from the org and app. The period is derived only
            // when an account is known.
            costAccountId = CostAccountHelper.getCostAccountByOrg(orgId, appnum);
        }
        if (costAccountId != null && periodId == null) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            periodId = period == null ? null : period.getLong("id");
        }
        report.set("costaccount", costAccountId);
        report.set("period", periodId);
        // If either lookup fails, the import ends with an error report. The account message is
        // tested first, so when both are missing it is the one reported.
        if (costAccountId == null || periodId == null) {
            MsgUtils.putMsg2Map("error", costAccountId == null
                    ? ResManager.loadKDString("核算组织没有可用的成本账簿。", "AbstractCollImportService_0", "macc-cad-business")
                    : ResManager.loadKDString("成本账簿没有当前期间，请先启用成本账簿。", "AbstractCollImportService_1", "macc-cad-business"), result);
            return saveReport(report, result);
        }
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(orgId, costCenterIds);
        CollConfigEngine engine = CollConfigEngine.buildEngine(orgId, costAccountId, periodId,
                manuOrgIds == null ? null : manuOrgIds.toArray(new Long[0]),
                costCenterIds.toArray(new Long[0]), targetEntity, rulesMap, appnum);
        // No valid config means nothing can be converted. This is reported as confirm, not error,
        // and the report is still saved.
        if (engine.getValidCollConfigList(null).isEmpty()) {
            MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("没有可用的归集配置，未引入数据，请检查归集配置方案。",
                    "AbstractCollImportService_2", "macc-cad-business"), result);
            return saveReport(report, result);
        }
        TransferResult transferResult = engine.getTargetDynamicObject(new CollectReport(), entryIds, null);
        ProgressParamDto progress = progressId == null ? null : ProgressHelper.getProgressParam(progressId);
        // total counts every converted target across all configs, null ones included. Both
        // progress and the final message therefore reflect converted rows, not saved bills.
        int total = 0;
        for (Map<DynamicObject, DynamicObject> targets : transferResult.getConfigSrcAndTargetBillMap().values()) {
            total += targets.size();
        }
        if (progress != null) {
            progress.setTotal(total);
        }
        int newCount = 0;
        int doneCount = 0;
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> entry
                : transferResult.getConfigSrcAndTargetBillMap().entrySet()) {
            DynamicObject config = entry.getKey();
            // Already-collected source rows are loaded per config, so the same source row can
            // still be imported under a different config.
            Set<Long> collected = getCollectedRows(targetEntity, config.getLong("id"));
            List<DynamicObject> newTargets = new ArrayList<>(entry.getValue().size());
            for (DynamicObject target : entry.getValue().values()) {
                // A zero source row is always taken. Otherwise Set.add returns false for a row
                // already present, which skips rows saved earlier as well as duplicates within
                // this batch. For example, with the set {5} and targets for rows 5, 7 and 7, only
                // the first 7 is saved.
                if (target != null && (getSrcRow(target) == 0L || collected.add(getSrcRow(target)))) {
                    beforeSave(target, orgId);
                    newTargets.add(target);
                }
            }
            if (!newTargets.isEmpty()) {
                // Each config's new bills are saved before the next config is processed. A config
                // with no new bills skips the save call.
                SaveServiceHelper.save(newTargets.toArray(new DynamicObject[0]));
            }
            // Every config gets a report entry with its source bill, converted count and saved
            // count, even when nothing was saved.
            DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
            row.set("collconfig", config.getLong("id"));
            row.set("sourcebill", config.getString("sourcebill.id"));
            row.set("srccount", entry.getValue().size());
            row.set("newcount", newTargets.size());
            newCount += newTargets.size();
            doneCount += entry.getValue().size();
            if (progress != null) {
                // Progress advances by each config's converted count and reaches total after the
                // last config.
                progress.setComplete(doneCount);
            }
        }
        // When newCount is zero the result is confirm, quoting the converted total. For example,
        // 12 converted rows that were all collected before report 12.
        if (newCount == 0) {
            MsgUtils.putMsg2Map("confirm", String.format(ResManager.loadKDString("没有需要引入的源单数据（源单行%s条均已归集或不存在），请确认。",
                    "AbstractCollImportService_3", "macc-cad-business"), total), result);
        } else {
            MsgUtils.putMsg2Map("success", String.format(ResManager.loadKDString("引入成功：新增%1$s条，源单行%2$s条。",
                    "AbstractCollImportService_4", "macc-cad-business"), newCount, total), result);
        }
        return saveReport(report, result);
    }

    /** 该归集配置已归集过的源单行。 */
    private Set<Long> getCollectedRows(String targetEntity, long configId) {
        Set<Long> rows = new HashSet<>(16);
        String field = getSrcRowField();
        // The source-row field is queried under the alias srcrow and filtered by collconfig.
        for (DynamicObject row : QueryServiceHelper.query(targetEntity, field + " srcrow",
                new QFilter("collconfig", "=", configId).toArray())) {
            rows.add(row.getLong("srcrow"));
        }
        return rows;
    }

    /**
     * Copies the result type and msg onto the report, saves it, then adds the report id to the
     * result as colReportId. Every exit from doImport passes through this method.
     */
    private static Map<String, String> saveReport(DynamicObject report, Map<String, String> result) {
        report.set("type", result.get("type"));
        report.set("msg", result.get("msg"));
        SaveServiceHelper.save(new DynamicObject[]{report});
        result.put("colReportId", String.valueOf(report.getLong("id")));
        return result;
    }
}
