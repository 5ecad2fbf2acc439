/*
 * Re-runs the period-end cost calculation of the sca application for the products on a cost-update
 * bill. doCalc groups the product entries by org, cost account book and period, and gathers each
 * group's distinct cost centers and cost objects. It then makes one dispatched call per group with
 * a JSON parameter string.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

import com.google.common.collect.Lists;

/**
 * 成本更新前在制品重新卷算：按确认单产品页签的组织、账簿、期间，调用核算项目(sca)的期末成本计算服务，
 * 计算范围为页签上的成本中心和成本对象（参数同期末成本结算任务）
 */
public class CostUpdateWipCalServiceHelper {

    private final DynamicObject updateBill;
    private final DynamicObjectCollection productEntrys;
    private final Boolean isFirst;

    public CostUpdateWipCalServiceHelper(DynamicObject updateBill, DynamicObjectCollection productEntrys, Boolean isFirst) {
        this.updateBill = updateBill;
        this.productEntrys = productEntrys;
        this.isFirst = isFirst;
    }

    public void doCalc() {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject entry : productEntrys) {
            // The key is org@book@period, and the LinkedHashMap keeps first-seen order. Example:
            // three entries, two of which share a key, lead to two service calls.
            String key = entry.getLong("org.id") + "@" + entry.getLong("costaccountbook.id") + "@" + entry.getLong("period.id");
            groups.computeIfAbsent(key, k -> Lists.newArrayList()).add(entry);
        }
        for (List<DynamicObject> entrys : groups.values()) {
            // Org, book, period and period dates come from the group's first entry, which all
            // entries share by key.
            DynamicObject first = entrys.get(0);
            Set<Long> costCenterIds = new LinkedHashSet<>(16);
            Set<Long> costObjectIds = new LinkedHashSet<>(16);
            for (DynamicObject entry : entrys) {
                costCenterIds.add(entry.getLong("costcenter.id"));
                costObjectIds.add(entry.getLong("costobject.id"));
            }
            JSONObject param = new JSONObject();
            param.put("time", System.currentTimeMillis());
            param.put("orgId", first.getLong("org.id"));
            param.put("costAcctId", first.getLong("costaccountbook.id"));
            // The currency comes from the bill header and is the same for every group.
            param.put("currencyId", updateBill.getLong("currency.id"));
            param.put("periodId", first.getLong("period.id"));
            param.put("startDate", DateUtils.formatDate(first.getDate("period.begindate"), "yyyy-MM-dd HH:mm:ss"));
            param.put("endDate", DateUtils.formatDate(first.getDate("period.enddate"), "yyyy-MM-dd HH:mm:ss"));
            param.put("costCenterIds", costCenterIds);
            param.put("manuOrgIds", Lists.newArrayList());
            param.put("costobjects", costObjectIds);
            param.put("calcVersion", "2");
            param.put("matCalType", "1");
            param.put("mfgCalType", "2");
            param.put("appNum", "sca");
            param.put("isFirst", isFirst);
            // Calls are made one per group, in group order, with the parameters serialized to a
            // JSON string.
            DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "periodEndCalc",
                    new Object[]{param.toJSONString()});
        }
    }
}
