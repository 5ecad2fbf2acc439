/*
 * Provides the pieces that cost-object logic needs: which materials carry cost-affecting auxiliary
 * properties, a reduced property combination that holds only those values, the enabled cost-object
 * rules keyed by cost centre and business type, and an OR filter over production order entries.
 * getEffectCostAuxptyNew uses a material-id to Boolean map of the shape that getAssistMap returns
 * as its gate, so a material absent from that map yields 0. The other methods are independent
 * queries.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本对象：物料辅助属性、成本对象规则、工单范围过滤
 */
public class CostObjectHelper {

    /**
     * 物料是否有影响成本的辅助属性：物料启用辅助属性且至少一个辅助属性影响价格（成本）
     */
    public static Map<Long, Boolean> getAssistMap(Set<Long> materialIds, Long orgId) {
        Map<Long, Boolean> assistMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return assistMap;
        }
        // Selecting auxptyentry.isaffectprice returns one row per auxiliary-property entry of a
        // material, so the same id can appear several times and is folded below.
        for (DynamicObject row : BaseDataServiceHelper.queryBaseData("bd_material", orgId,
                new QFilter("id", "in", materialIds), "id,isuseauxpty,auxptyentry.isaffectprice as isaffectprice")) {
            boolean affect = row.getBoolean("isuseauxpty") && row.getBoolean("isaffectprice");
            // merge with logicalOr makes a material true as soon as any one entry affects price.
            // Entries false, true, false give true, whatever the row order.
            assistMap.merge(row.getLong("id"), affect, Boolean::logicalOr);
        }
        return assistMap;
    }

    public static DynamicObject getMaterialById(long materialId) {
        return BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
    }

    /**
     * 影响成本的辅助属性：只保留物料上影响价格（成本）的辅助属性值。
     * 物料无影响成本的辅助属性时为0；全部保留时为原辅助属性；否则取（没有则新建）只含这些值的辅助属性组合。
     * bd_flexauxprop.value 为 JSON 对象（辅助属性弹性域标识 -> 值），键按字母序
     */
    public static Long getEffectCostAuxptyNew(DynamicObject material, DynamicObject auxpty, Map<Long, Boolean> assistMap,
                                              String calMethod) {
        // Returns 0 before any parsing when the material or property is null, or when the map has
        // no true value for the material.
        if (material == null || auxpty == null || !Boolean.TRUE.equals(assistMap.get(material.getLong("id")))) {
            return 0L;
        }
        Set<String> costFlexFields = new HashSet<>(8);
        // Collects the flex-field identifiers of the material's price-affecting properties; the
        // value JSON is keyed by these same identifiers.
        for (DynamicObject entry : material.getDynamicObjectCollection("auxptyentry")) {
            DynamicObject auxProperty = entry.getDynamicObject("auxpty");
            if (entry.getBoolean("isaffectprice") && auxProperty != null) {
                costFlexFields.add(auxProperty.getString("flexfield"));
            }
        }
        String value = auxpty.getString("value");
        JSONObject values = CadEmptyUtils.isEmpty(value) ? new JSONObject() : JSON.parseObject(value);
        // The TreeMap sorts the keys, so the serialized text does not depend on the parse order.
        // For example, {b:2,c:3,a:1} with a and b affecting cost becomes {"a":1,"b":2}.
        TreeMap<String, Object> costValues = new TreeMap<>();
        values.forEach((flexField, flexValue) -> {
            if (costFlexFields.contains(flexField)) {
                costValues.put(flexField, flexValue);
            }
        });
        // A combination that has none of the cost-relevant fields also counts as no cost property.
        if (costValues.isEmpty()) {
            return 0L;
        }
        // costValues is a subset of values, so equal sizes mean nothing was dropped and the passed
        // record is reused. For example, color and size both affecting cost return auxpty's own
        // id.
        if (costValues.size() == values.size()) {
            return auxpty.getLong("id");
        }
        String costValue = JSON.toJSONString(costValues);
        // The lookup compares the whole serialized text, which is why the keys must be in sorted
        // order before the search.
        DynamicObject exists = QueryServiceHelper.queryOne("bd_flexauxprop", "id",
                new QFilter[]{new QFilter("value", "=", costValue)});
        if (exists != null) {
            return exists.getLong("id");
        }
        DynamicObject newAuxpty = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
        newAuxpty.set("value", costValue);
        SaveServiceHelper.save(new DynamicObject[]{newAuxpty});
        return newAuxpty.getLong("id");
    }

    /**
     * 核算组织已审核、可用的成本对象规则（成本中心在范围内；范围为空时取全部），key 为 "成本中心id@业务类型"
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, List<Long> costCenterIds) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and(new QFilter("costcenter", "in", costCenterIds));
        }
        Map<String, DynamicObject> rulesMap = new HashMap<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule",
                "id,number,costcenter,biztype,costcalcdimension", filter.toArray())) {
            // The key is the cost-centre id, then "@", then the business type, e.g. 1001@A. A
            // later rule with the same key overwrites an earlier one, so one rule is kept per key.
            rulesMap.put(rule.getLong("costcenter") + "@" + rule.getString("biztype"), rule);
        }
        return rulesMap;
    }

    /**
     * 工单范围：工作中心下的生产工单分录、生产部门属于职能部门或行政组织，满足一个即可；都没有时返回null。
     * includeEntry 为 false 时不按工单分录（委外工单）
     */
    public static QFilter getWcOrOrgOrAoQFByWay(List<Long> entryIds, List<Long> orgIds, List<Long> adminOrgIds,
                                                boolean includeEntry) {
        QFilter result = null;
        // The entry branch is skipped both when includeEntry is false and when the entry list is
        // empty. Each non-empty list adds one OR branch.
        if (includeEntry && !CadEmptyUtils.isEmpty(entryIds)) {
            result = new QFilter("treeentryentity.id", "in", entryIds);
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter orgFilter = new QFilter("treeentryentity.producedept", "in", orgIds);
            result = result == null ? orgFilter : result.or(orgFilter);
        }
        if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
            // Admin orgs are tested against the same producedept field as the other orgs. An order
            // matches if its department is in either list.
            QFilter adminOrgFilter = new QFilter("treeentryentity.producedept", "in", adminOrgIds);
            result = result == null ? adminOrgFilter : result.or(adminOrgFilter);
        }
        return result;
    }
}
