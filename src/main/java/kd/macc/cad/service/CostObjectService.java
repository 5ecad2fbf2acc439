/*
 * Cost object import. Runs the shared collection import against cad_costobject with no entry
 * restriction, skips source rows by probill, and fills a missing org before save.
 */
package kd.macc.cad.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本核算对象引入（cad_costobject）：按归集配置由生产/委外工单等源单生成成本核算对象
 */
public class CostObjectService extends AbstractCollImportService {

    public Map<String, String> importCostObject(Long costAccountId, Long periodId, Long orgId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appnum, String progressId) {
        return doImport(costAccountId, periodId, orgId, costCenterIds, manuOrgIds, null, appnum, "cad_costobject",
                progressId);
    }

    /** 成本核算对象转换不设核算组织：取引入的核算组织。 */
    @Override
    protected void beforeSave(DynamicObject target, Long orgId) {
        // Only an unset org (0) is replaced, so an org set by the conversion is kept.
        if (target.getLong("org") == 0L) {
            target.set("org", orgId);
        }
    }

    @Override
    protected String getSrcRowField() {
        return "probill";
    }
}
