/*
 * Resource use import. Runs the shared collection import for sca_resourceuse over the given period
 * and cost centers, skipping source rows whose srcentryid was already collected.
 */
package kd.macc.cad.service;

import java.util.List;
import java.util.Map;

/**
 * 资源耗用量归集引入（sca_resourceuse）
 */
public class ResourceUseService extends AbstractCollImportService {

    public Map<String, String> importResourceUse(Long costAccountId, Long periodId, Long orgId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appnum, String progressId) {
        return doImport(costAccountId, periodId, orgId, costCenterIds, manuOrgIds, null, appnum, "sca_resourceuse",
                progressId);
    }

    @Override
    protected String getSrcRowField() {
        return "srcentryid";
    }
}
