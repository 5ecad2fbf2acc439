/*
 * Groups cost center source mapping records by the source each entry points to, and builds a
 * filter through a shared import helper. getCostCenterSourceDataMap loads mapping records for the
 * given cost centers and files the whole record under a sourcetype@sourcedata-id key for each of
 * its entry rows. Thus one record can sit under several keys, and one key can gather several
 * records.
 */
package kd.macc.cad.business.config.costcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCenterRelationService {

    /**
     * 获取所有成本中心关联的基础数据
     */
    public Map<String, List<DynamicObject>> getCostCenterSourceDataMap(Long[] costCenterIds, List<Map<String,
            Date>> importScopeDate) {
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
        DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap",
                "id,costcenter,effectdate,expdate,entryentity,entryentity.sourcetype,entryentity.sourcedata",
                new QFilter[]{ccFilter});
        // No matching records yields an empty map, not null.
        if (CadEmptyUtils.isEmpty(centerSourceMap)) {
            return costCenterSourceDataListMap;
        }
        for (DynamicObject sourceMap : centerSourceMap) {
            DynamicObjectCollection entryEntity = sourceMap.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // A source type A with source data id 42 gives the key A@42; the same record is
                // added once per entry row.
                String mapKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
                costCenterSourceDataListMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
            }
        }
        return costCenterSourceDataListMap;
    }

    /**
     * 根据成本中心规则组织QFilter
     */
    public QFilter getWcOrOrgOrAoQFByWay(Set<Long> workCenterIds, Set<Long> adminOrgIds, Set<Long> bosOrgIds, String costCenterField, String sourceBillEntity) {
        // Passes all arguments straight to ImportServiceHelper and returns its filter unchanged.
        return ImportServiceHelper.getWcOrOrgOrAoQFByWay(workCenterIds, adminOrgIds, bosOrgIds, costCenterField, sourceBillEntity);
    }
}
