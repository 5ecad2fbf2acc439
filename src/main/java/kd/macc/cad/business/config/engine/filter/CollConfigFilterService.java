/*
 * Thin service that returns each collection config's saved source-bill filters, keyed by config
 * id, by delegating to ImportServiceHelper with null as its second argument.
 */
package kd.macc.cad.business.config.engine.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.ImportServiceHelper;

/**
 * 归集配置的源单过滤条件
 */
public class CollConfigFilterService {

    /**
     * 归集配置ID - 配置中保存的源单过滤条件（无条件时为空列表）
     */
    public Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> collConfigs) {
        return ImportServiceHelper.getCollConfigFilterMap(collConfigs, null);
    }
}
