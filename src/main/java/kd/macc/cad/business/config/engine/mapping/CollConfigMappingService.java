/*
 * Builds per-config field mappings. The field and value-selection maps come from
 * ImportServiceHelper, while the rule mapping is read here from each config's costruleinfoentity
 * rows.
 */
package kd.macc.cad.business.config.engine.mapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集配置字段映射
 */
public class CollConfigMappingService {

    /**
     * 归集配置ID - (目标单字段 - 源单字段)
     */
    public Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> collConfigs) {
        return ImportServiceHelper.getCollConfigMappingMap(collConfigs);
    }

    /**
     * 归集配置ID - (目标单字段 - 取值方式)
     */
    public Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> collConfigs) {
        return ImportServiceHelper.getCollSelectValueMappingMap(collConfigs);
    }

    /**
     * 归集配置ID - (成本规则字段 - 源单字段)，取自配置的成本规则分录
     */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap(List<DynamicObject> collConfigs) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject config : collConfigs) {
            // Every config gets an entry, which stays empty when no rule row has a source field;
            // configs sharing an id share one map.
            Map<String, String> ruleMap = result.computeIfAbsent(config.getLong("id"), k -> new HashMap<>(16));
            for (DynamicObject row : config.getDynamicObjectCollection("costruleinfoentity")) {
                // Rows whose sourcefield CadEmptyUtils judges empty are skipped, and a repeated
                // rulefield keeps the later row's source field.
                if (!CadEmptyUtils.isEmpty(row.getString("sourcefield"))) {
                    ruleMap.put(row.getString("rulefield"), row.getString("sourcefield"));
                }
            }
        }
        return result;
    }
}
