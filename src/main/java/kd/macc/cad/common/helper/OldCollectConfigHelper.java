/*
 * Chooses the old-style collection range for a target bill entity. For most targets it passes the
 * system-parameter range key that fits the target to ImportServiceHelper.getInnerSys and returns
 * that map unchanged. For targets without such a key it returns a map with the single key
 * "norange" and an empty cost-centre list, meaning the source bills are collected without range.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 旧版归集范围（系统参数中的单据范围），供旧用户使用
 */
public class OldCollectConfigHelper {

    /**
     * 目标单对应的旧归集单据范围：源单 -> 需归集的成本中心；"norange" 表示不限范围
     */
    public static Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters,
                                                         String targetEntity, String appNum, CollectReport collectReport) {
        Map<String, List<Long>> billRangeMap = new HashMap<>(16);
        // An empty target yields an empty map, which differs from the "norange" marker that an
        // unknown but non-empty target gets.
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            return billRangeMap;
        }
        switch (targetEntity) {
            case "cad_plannedoutputbill":
                // Planned output bills use the plan range only when the app number is "aca". Any
                // other app number, including null, leaves them unrestricted.
                if ("aca".equals(appNum)) {
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                            "plancollectrange", appNum, collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "billrange", appNum, collectReport);
                break;
            // The sca and aca material-use collections share one range key and differ only in the
            // app number passed on.
            case "sca_matusecollect":
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "matcollectrange", appNum, collectReport);
                break;
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "resourcerange", appNum, collectReport);
                break;
            // Any entity not listed above, including a misspelled one, is treated as unrestricted
            // rather than rejected.
            default:
                billRangeMap.put("norange", new ArrayList<>());
        }
        return billRangeMap;
    }
}
