/*
 * Loads audited resource prices for a set of cost types and resources within a caller-supplied
 * time filter and groups them by a text match key. Rows of the in-house rate entity and of the
 * outsourced entity are read with the same filters into one map, kept apart by their "zz" and "wx"
 * key prefixes. Callers must build keys in exactly this format, including the "@" separators, to
 * find a price.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用吸收：资源价格规则
 */
public class ResourceAbsorbHelper {

    /**
     * 已审核的资源价格，按匹配键分组：
     * 自制资源费用（cad_resourcerate）"zz@成本类型@资源@工作中心"（无工作中心为0），
     * 外协资源费用（cad_resourceout）"wx@成本类型@资源@工艺路线@工序序列@工序号"
     */
    public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypes, Set<Long> resources, QFilter timeFilter) {
        Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
        QFilter filter = new QFilter("costtype", "in", costTypes);
        filter.and(new QFilter("resource", "in", resources));
        filter.and(new QFilter("billstatus", "=", "C"));
        // The caller's time filter is passed as a second filter alongside the base conditions and
        // applies to both entities alike.
        QFilter[] filters = new QFilter[]{filter, timeFilter};
        for (DynamicObject rate : BusinessDataServiceHelper.load("cad_resourcerate",
                "billno,costtype,resource,workcenter,effectdate,expdate", filters)) {
            // Example: cost type 10, resource 20 and no work centre give "zz@10@20@0", because an
            // empty reference reads as id 0.
            String key = "zz@" + rate.getLong("costtype.id") + "@" + rate.getLong("resource.id")
                    + "@" + rate.getLong("workcenter.id");
            // Several bills can share one key, for example with different effective dates. Each
            // key therefore holds a list in load order, and the caller chooses among them.
            resourceMap.computeIfAbsent(key, k -> new ArrayList<>()).add(rate);
        }
        for (DynamicObject out : BusinessDataServiceHelper.load("cad_resourceout",
                "billno,costtype,resource,route,processseq,operationno,effectdate,expdate", filters)) {
            // Example: cost type 10, resource 20, route 30, process sequence "0" and operation
            // number "10" give "wx@10@20@30@0@10".
            String key = "wx@" + out.getLong("costtype.id") + "@" + out.getLong("resource.id")
                    + "@" + out.getLong("route.id") + "@" + out.getString("processseq") + "@" + out.getString("operationno");
            resourceMap.computeIfAbsent(key, k -> new ArrayList<>()).add(out);
        }
        return resourceMap;
    }
}
