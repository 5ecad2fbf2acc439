/*
 * Looks up the collection configurations that apply to a costing org, cost account, set of
 * calculation dimensions and target entity within one app. Both overloads hand off to
 * ImportServiceHelper.getCollConfigs.
 */
package kd.macc.cad.business.config.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 归集配置查询：核算组织、成本账簿、成本计算维度、目标单下生效的归集配置
 */
public class CommonCollConfigService {

    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds,
            String targetEntity, String appnum) {
        // Passes null for collConfigIds, so no id restriction is applied.
        return getCollConfigs(calOrgId, costAccountId, calcDimensionIds, targetEntity, appnum, null);
    }

    /**
     * @param collConfigIds 只取这些归集配置（为空不限）
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds,
            String targetEntity, String appnum, Set<Long> collConfigIds) {
        // The helper takes one more argument than this method exposes, and it is passed as null.
        return ImportServiceHelper.getCollConfigs(calOrgId, costAccountId, calcDimensionIds, targetEntity, appnum,
                collConfigIds, null);
    }
}
