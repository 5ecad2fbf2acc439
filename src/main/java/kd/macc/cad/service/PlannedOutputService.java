/*
 * Planned output import for cad_plannedoutputbill. The period is always passed as null, so the
 * shared import takes the cost account's current period, and the order entry ids restrict which
 * rows are converted.
 */
package kd.macc.cad.service;

import java.util.List;
import java.util.Map;

/**
 * 计划生产数量归集引入（cad_plannedoutputbill），可只引入指定的工单（工序）分录
 */
public class PlannedOutputService extends AbstractCollImportService {

    public Map<String, String> importPlannedOut(Long costAccountId, Long orgId, List<Long> costCenterIds,
            List<Long> manuOrgIds, List<Long> mftOrderEntryIds, String appnum, String progressId) {
        return doImport(costAccountId, null, orgId, costCenterIds, manuOrgIds, mftOrderEntryIds, appnum,
                "cad_plannedoutputbill", progressId);
    }

    @Override
    protected String getSrcRowField() {
        return "sourcebillentry";
    }
}
