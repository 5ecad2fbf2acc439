/*
 * Completion output import. Delegates to the shared collection import for cad_factnedoutputbill
 * with no entry restriction, and uses sourcebillentry to skip source rows that were already
 * collected.
 */
package kd.macc.cad.service;

import java.util.List;
import java.util.Map;

/**
 * 完工产量归集引入（cad_factnedoutputbill）
 */
public class FactnedOutPutService extends AbstractCollImportService {

    public Map<String, String> importCompletion(Long costAccountId, Long periodId, Long orgId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appnum, String progressId) {
        return doImport(costAccountId, periodId, orgId, costCenterIds, manuOrgIds, null, appnum,
                "cad_factnedoutputbill", progressId);
    }

    @Override
    protected String getSrcRowField() {
        return "sourcebillentry";
    }
}
