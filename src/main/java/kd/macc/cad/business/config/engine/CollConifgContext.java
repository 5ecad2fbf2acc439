/*
 * Mutable holder passed from the collection engine to each target-bill transfer. The run
 * parameters, the source-data and bill-range lookups and the old-user flag are set from outside,
 * while five lookup maps are created once here and filled through their getters. The getters
 * return the live maps, so entries added by one caller are visible to every later holder of the
 * same context.
 */
package kd.macc.cad.business.config.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归集引擎上下文，在引擎与各目标单转换类之间共享
 */
public class CollConifgContext {

    private CollConifgParam param;

    // 成本中心来源数据：源单类型@源数据ID - 成本中心对应关系
    private Map<String, List<DynamicObject>> costCenterSourceDataMap;

    // 源单实体 - 需归集的成本中心（老用户的业务单据导入范围）
    private Map<String, List<Long>> billRangeMap;

    /**
     * Boxed flag that stays null until setOldUser is called, so a caller that unboxes isOldUser()
     * before then gets a NullPointerException.
     */
    private Boolean oldUser;

    // 归集配置 - (工序分录ID - 工作中心对应的成本中心)
    private final Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap = new HashMap<>(16);

    // 制造费用辅助项字段 - 基础资料实体
    private final Map<String, String> fieldEntityMap = new HashMap<>(16);

    // 辅助项基础资料实体 - 核算维度字段
    private final Map<String, List<String>> flexFieldMap = new HashMap<>(16);

    // 物料ID - 物料属性(isenablematerialversion, isuseauxpty)
    private final Map<Object, Map<String, Boolean>> matPropMap = new HashMap<>(16);

    // 生产组织 - 物料
    private final Map<Long, Long> manuToMaterialMap = new HashMap<>(16);

    public CollConifgParam getParam() {
        return param;
    }

    public void setParam(CollConifgParam param) {
        this.param = param;
    }

    /**
     * This map and billRangeMap stay null until their setters are called.
     */
    public Map<String, List<DynamicObject>> getCostCenterSourceDataMap() {
        return costCenterSourceDataMap;
    }

    public void setCostCenterSourceDataMap(Map<String, List<DynamicObject>> costCenterSourceDataMap) {
        this.costCenterSourceDataMap = costCenterSourceDataMap;
    }

    public Map<String, List<Long>> getBillRangeMap() {
        return billRangeMap;
    }

    public void setBillRangeMap(Map<String, List<Long>> billRangeMap) {
        this.billRangeMap = billRangeMap;
    }

    public Boolean isOldUser() {
        return oldUser;
    }

    public void setOldUser(Boolean oldUser) {
        this.oldUser = oldUser;
    }

    /**
     * Returns the final map itself rather than a copy, so callers add entries directly; the other
     * map getters below behave the same way.
     */
    public Map<DynamicObject, Map<Long, Long>> getConfigProEntryIdWorkCenterMap() {
        return configProEntryIdWorkCenterMap;
    }

    public Map<String, String> getFieldEntityMap() {
        return fieldEntityMap;
    }

    public Map<String, List<String>> getFlexFieldMap() {
        return flexFieldMap;
    }

    public Map<Object, Map<String, Boolean>> getMatPropMap() {
        return matPropMap;
    }

    public Map<Long, Long> getManuToMaterialMap() {
        return manuToMaterialMap;
    }
}
