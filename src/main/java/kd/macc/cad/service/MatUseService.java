/*
 * Material use import into a target entity chosen by the caller. The source row sits on the entry,
 * so both the queried field path and the per-bill row lookup are overridden.
 */
package kd.macc.cad.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 材料耗用归集引入（sca_matusecollect / aca_matusecollect）
 */
public class MatUseService extends AbstractCollImportService {

    public Map<String, String> importMatUse(Long costAccountId, Long periodId, Long orgId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appnum, String entity, String progressId) {
        return doImport(costAccountId, periodId, orgId, costCenterIds, manuOrgIds, null, appnum, entity, progressId);
    }

    @Override
    protected String getSrcRowField() {
        return "entryentity.sourcebillentryid";
    }

    @Override
    protected long getSrcRow(DynamicObject target) {
        // Only the first entry row's source entry id counts. A bill with no entries returns 0 and
        // is therefore always saved.
        DynamicObjectCollection rows = target.getDynamicObjectCollection("entryentity");
        return rows.isEmpty() ? 0L : rows.get(0).getLong("sourcebillentryid");
    }
}
