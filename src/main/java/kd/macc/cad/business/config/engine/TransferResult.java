/*
 * Holds three lookup maps that are filled during a transfer: for each config, the source-to-target
 * bill pairs, the field mapping and the rule field mapping. Each map is created empty with the
 * object and handed out live by its getter, so callers fill them in place.
 */
package kd.macc.cad.business.config.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归集引擎转换结果
 */
public class TransferResult {

    // 归集配置 - (源单 - 目标单)
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new HashMap<>(16);

    // 归集配置ID - 字段映射(目标字段 - 源单字段)
    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    // 归集配置ID - 规则字段映射
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }
}
