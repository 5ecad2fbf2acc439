/*
 * Supports reconciling collected cost data against its sources. One method indexes cost-centre
 * source mappings by source type and source data id. The other loads the cost objects that match a
 * filter and gathers the production or outsourcing order entries they point to. It reads each
 * entry's material with one query per source entity, then returns the cost objects that no longer
 * match as an in-memory DataSet created under the given algo key.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * 归集对数：成本中心来源映射、成本对象与源单核对
 */
public class LogarithmHelper {

    /** 成本对象可对数的源单：生产工单、委外工单 */
    private static final List<String> ORDER_ENTITIES = Arrays.asList("pom_mftorder", "om_mftorder");

    /**
     * 成本中心关联的来源数据：key 为 "来源类型@来源数据id"，value 为生效的成本中心映射；
     * 参数有起止日期时只取与该区间重叠的映射版本
     */
    public static Map<String, List<DynamicObject>> getCostCenterSourceDataMap(List<Long> costCenterIds, LogarithmParam param) {
        Map<String, List<DynamicObject>> sourceDataMap = new HashMap<>(16);
        QFilter filter = new QFilter("costcenter", "in", costCenterIds);
        // Both dates are needed; with only one, no date condition applies and every mapping
        // version is loaded. A version from day 1 to day 10 overlaps a window from day 5 to day
        // 12, because 1 < 12 and 10 > 5.
        if (param.getStartDate() != null && param.getEndDate() != null) {
            filter.and(new QFilter("effectdate", "<", param.getEndDate()));
            filter.and(new QFilter("expdate", ">", param.getStartDate()));
        }
        DynamicObject[] centerSourceMaps = BusinessDataServiceHelper.load("bos_costcentersourcemap",
                "id,costcenter,effectdate,expdate,entryentity,entryentity.sourcetype,entryentity.sourcedata",
                new QFilter[]{filter});
        for (DynamicObject sourceMap : centerSourceMaps) {
            for (DynamicObject entry : sourceMap.getDynamicObjectCollection("entryentity")) {
                // A mapping with several entries is added under each entry's key. One key can
                // gather several versions or cost centres, which is why the value is a list.
                String mapKey = entry.getString("sourcetype") + "@" + entry.getLong("sourcedata.id");
                sourceDataMap.computeIfAbsent(mapKey, s -> new ArrayList<>()).add(sourceMap);
            }
        }
        return sourceDataMap;
    }

    /**
     * 成本对象与来源工单分录核对，返回有差异的成本对象（id, billno, probill, diffreason）：
     * 源单分录已不存在，或物料与源单分录不一致。只核对来源为生产/委外工单的成本对象
     */
    public static DataSet getCostObjectLogarithm(LogarithmParam param, QFilter filter, String algoKey) {
        DynamicObjectCollection costObjects = QueryServiceHelper.query(algoKey, "cad_costobject",
                "id,billno,srcbilltype,probill,material", new QFilter[]{filter}, null);
        // Entry ids are grouped by source entity so that each entity is queried only once, with a
        // single IN list.
        Map<String, Set<Long>> entryIdsBySrc = new HashMap<>(4);
        for (DynamicObject costObject : costObjects) {
            String srcBillType = costObject.getString("srcbilltype");
            // A probill of 0 means there is no source entry. Such cost objects are skipped here
            // and in the comparison loop, so they are never reported.
            if (ORDER_ENTITIES.contains(srcBillType) && costObject.getLong("probill") != 0L) {
                entryIdsBySrc.computeIfAbsent(srcBillType, k -> new HashSet<>(16)).add(costObject.getLong("probill"));
            }
        }
        Map<Long, Long> srcMaterialMap = new HashMap<>(16);
        entryIdsBySrc.forEach((srcBillType, entryIds) -> {
            DynamicObjectCollection entries = QueryServiceHelper.query(algoKey, srcBillType,
                    "treeentryentity.id as entryid,treeentryentity.material.masterid as material",
                    new QFilter[]{new QFilter("treeentryentity.id", "in", entryIds)}, null);
            for (DynamicObject entry : entries) {
                // The map is keyed by entry id alone and shared by both entities. The stored value
                // is the material's master id, which is what the cost object's material is
                // compared with.
                srcMaterialMap.put(entry.getLong("entryid"), entry.getLong("material"));
            }
        });
        String srcNotExists = ResManager.loadKDString("源单分录不存在。", "LogarithmHelper_0", "macc-cad-common");
        String materialDiff = ResManager.loadKDString("成本对象物料与源单分录物料不一致。", "LogarithmHelper_1", "macc-cad-common");
        List<Object[]> diffRows = new ArrayList<>(16);
        for (DynamicObject costObject : costObjects) {
            long probill = costObject.getLong("probill");
            if (!ORDER_ENTITIES.contains(costObject.getString("srcbilltype")) || probill == 0L) {
                continue;
            }
            Long srcMaterial = srcMaterialMap.get(probill);
            String reason = null;
            // A missing entry is checked first, so a deleted entry is reported only as missing,
            // never also as a material mismatch.
            if (srcMaterial == null) {
                reason = srcNotExists;
            } else if (srcMaterial != costObject.getLong("material")) {
                reason = materialDiff;
            }
            if (reason != null) {
                diffRows.add(new Object[]{costObject.getLong("id"), costObject.getString("billno"), probill, reason});
            }
        }
        // The column order must match the Object[] rows built above: id, billno, probill,
        // diffreason.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
                new Field("billno", DataType.StringType), new Field("probill", DataType.LongType),
                new Field("diffreason", DataType.StringType)});
        // An empty difference list still yields a DataSet with these four columns.
        return Algo.create(algoKey).createDataSet(diffRows.iterator(), rowMeta);
    }
}
