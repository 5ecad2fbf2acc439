/*
 * Verifies that each resource consumed in the period has a standard rate price list covering the
 * date it was priced on. doCheck gathers distinct resource and price-date pairs from resource-use
 * records, resolves the cost type, then prunes from that same map every pair matched by a valid
 * rate in either of two rate entities. The pairs left over become one detail line each, tied to
 * their cost center, and any leftover fails the check. The map is shared and changed in place
 * across getResourceUseId, getResourcePrice and getSelfPurchasePrice, so pruning must finish
 * before the details are built.
 */
package kd.macc.cad.business.check;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.dto.ResourcePriceDto;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

public class ResourcePriceCheckAction extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        JSONObject checkParamJs = this.getContext().getCheckParamJs();
        // The map is built before the cost type is resolved; if no cost type is found it is
        // dropped unused.
        Map<ResourcePriceDto, String> sourceInfos = getResourceUseId(checkParamJs);
        // 获取成本类型
        Long costTypeId = getCostType(checkParamJs);
        // A missing cost type fails the check at once, with no detail lines written.
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            this.getSingleCheckContext().setPass(false);
            this.getSingleCheckContext().setCheckResult(ResManager.loadKDString("未找到成本类型。",
                    "ResourcePriceCheckAction_3", "macc-cad-business"));
            return;
        }
        // After this call the map holds only pairs with no matching price, so the loop below
        // reports exactly those.
        getResourcePrice(costTypeId, sourceInfos);
        DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache("cad_costtype", "number,name",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        // 入明细
        for (Map.Entry<ResourcePriceDto, String> entry : sourceInfos.entrySet()) {
            String detailErroDesc = ResManager.loadKDString(
                    "资源“编码：%1$s，名称：%2$s”在成本类型“编码：%3$s，名称：%4$s”下，未维护自制/外协资源标准费率价目表。",
                    "ResourcePriceCheckAction_4", "macc-cad-business");
            // The value has the form number@name@costcenter built in getResourceUseId, so index 2
            // is the cost center id parsed below.
            String[] resourceInfos = entry.getValue().split("@");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(Long.parseLong(resourceInfos[2]));
            info.setCheckDetailResult(String.format(detailErroDesc, resourceInfos[0], resourceInfos[1],
                    costType.getString("number"), costType.getString("name")));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // 异常提示语
        String checkDesc = ResManager.loadKDString("存在资源有资源耗用归集，但是没有设置自制/外协资源标准费率价目表。",
                "ResourcePriceCheckAction_5", "macc-cad-business");
        // Pass is only ever set to false here; with an empty map the flag keeps whatever the
        // context already held, while the result text is set in both cases.
        if (!CadEmptyUtils.isEmpty(sourceInfos)) {
            this.getSingleCheckContext().setPass(false);
        }
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }

    /**
     * With manufacturing orgs given, a cost type is looked up for each but only the last lookup is
     * kept, so orgs a then b return b's cost type; with none, the lookup runs with a null
     * manufacturing org.
     */
    private Long getCostType(JSONObject checkParamJs) {
        Long costTypeId = 0L;
        if (checkParamJs.containsKey("manuOrgIds") && checkParamJs.getJSONArray("manuOrgIds").size() > 0) {
            List<Long> manuOrgIds = checkParamJs.getJSONArray("manuOrgIds");
            for (Long manuorg : manuOrgIds) {
                costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(checkParamJs.getLong("costaccount"),
                        checkParamJs.getLong("org"), manuorg);
            }
            return costTypeId;
        }
        return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(checkParamJs.getLong("costaccount"),
                checkParamJs.getLong("org"), null);
    }

    /**
     * 获取资源id
     *
     */
    private Map<ResourcePriceDto, String> getResourceUseId(JSONObject checkParamJs) {
        // Keys are ResourcePriceDto values, so the same resource on the same price date is held
        // once, relying on that type's equality.
        Map<ResourcePriceDto, String> resourcesMap = new HashMap<>(16);
        QFilter orgAndCostCenterFilter = CalcCheckHelper.getOrgAndCostCenterFilter(checkParamJs);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter appnumFilter = new QFilter("appnum", "=", "sca");
        QFilter resourceFilter = new QFilter("resource", ">", 0);
        Date[] periodDates = getPeriodStartAndEndTime(checkParamJs.getLong("period"));
        // If no period dates are found, no query runs and an empty map is returned, so nothing is
        // reported.
        if (!CadEmptyUtils.isEmpty(periodDates)) {
            // Both period bounds are inclusive.
            QFilter bizDateFilter = new QFilter("bookdate", "<=", periodDates[1]);
            bizDateFilter.and(new QFilter("bookdate", ">=", periodDates[0]));
            // Narrows the org and cost center filter further by the cost objects chosen in the
            // check context.
            orgAndCostCenterFilter.and(getCheckCostobjectQFilter(getContext(), "entryentity.costobject"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.check.checkitem.ResourcePriceCheckAction.getResourceUseId",
                    "sca_resourceuse",
                    "id,resource.masterid AS resourceid, resource.number AS resnumber, resource.name AS resname, costcenter, pricedate",
                    new QFilter[]{orgAndCostCenterFilter, statusFilter, appnumFilter, bizDateFilter, resourceFilter},
                    null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long resourceId = row.getLong("resourceid");
                    Date priceDate = row.getDate("pricedate");
                    // Rows lacking a resource or price date cannot be matched against a validity
                    // range, so they are skipped.
                    if (CadEmptyUtils.isEmpty(resourceId) || priceDate == null) {
                        continue;
                    }
                    ResourcePriceDto resourcePriceDto = new ResourcePriceDto(resourceId, priceDate);
                    // The first row seen for a pair supplies its number, name and cost center;
                    // later rows for that pair are ignored.
                    if (!resourcesMap.containsKey(resourcePriceDto)) {
                        String resuorceInfos = row.getString("resnumber") + "@" + row.getString("resname") + "@" + row.getString("costcenter");
                        resourcesMap.put(resourcePriceDto, resuorceInfos);
                    }
                }
            }
        }
        return resourcesMap;
    }

    /**
     * 获取自制和外协资源标准费率中资源是否存在价目
     */
    private void getResourcePrice(Long costTypeId, Map<ResourcePriceDto, String> sourceInfos) {
        // Nothing to look up without a cost type or without pairs.
        if (CadEmptyUtils.isEmpty(costTypeId) || CadEmptyUtils.isEmpty(sourceInfos)) {
            return;
        }
        Set<Long> resourceIds = new HashSet<>(32);
        for (Map.Entry<ResourcePriceDto, String> resourcePriceInfoEntry : sourceInfos.entrySet()) {
            ResourcePriceDto resourcePriceDto = resourcePriceInfoEntry.getKey();
            Long resource = resourcePriceDto.getResource();
            if (!CadEmptyUtils.isEmpty(resource)) {
                resourceIds.add(resource);
            }
        }
        // The two entities run in order against the same map, so a pair removed by the first is no
        // longer checked by the second; a pair survives only if neither has a covering price.
        getSelfPurchasePrice(costTypeId, sourceInfos, resourceIds, "cad_resourcerate");
        getSelfPurchasePrice(costTypeId, sourceInfos, resourceIds, "cad_resourceout");
    }

    /**
     * 获取自制和外协资源标准费率中资源是否存在价目
     */
    private void getSelfPurchasePrice(Long costTypeId, Map<ResourcePriceDto, String> sourceInfos, Set<Long> resourceIds,
                                      String entity) {
        if (CadEmptyUtils.isEmpty(costTypeId) || CadEmptyUtils.isEmpty(sourceInfos)) {
            return;
        }
        if (!CadEmptyUtils.isEmpty(resourceIds)) {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            // Matches on resource master id, the same id used as the map key.
            filter.and(new QFilter("resource.masterid", "in", resourceIds));
            filter.and(new QFilter("billstatus", "=", "C"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.check.checkitem.ResourcePriceCheckAction.getResourcePrice",
                    entity, "resource.masterid AS resourceid,effectdate,expdate", new QFilter[]{filter}, null)) {
                while (dataSet.hasNext()) {
                    // 根据有效期判断是否被用
                    Row row = dataSet.next();
                    Long resourceId = row.getLong("resourceid");
                    Date effectDate = row.getDate("effectdate");
                    Date expDate = row.getDate("expdate");
                    if (CadEmptyUtils.isEmpty(resourceId) || effectDate == null || expDate == null) {
                        continue;
                    }
                    // Every rate row is compared against all pairs still in the map.
                    Iterator<ResourcePriceDto> iterator = sourceInfos.keySet().iterator();
                    while (iterator.hasNext()) {
                        ResourcePriceDto resourcePriceDto = iterator.next();
                        Long resource = resourcePriceDto.getResource();
                        Date priceDate = resourcePriceDto.getPriceDate();
                        if (CadEmptyUtils.isEmpty(resource) || priceDate == null) {
                            continue;
                        }
                        // The range includes effectdate and excludes expdate: a price date equal
                        // to effectdate is covered, one equal to expdate is not.
                        boolean isEffective = !priceDate.before(effectDate) && priceDate.before(expDate);
                        // Uses compareTo so the two Long objects are compared by value; matching
                        // pairs are removed through the iterator so the map can change during the
                        // walk.
                        if (resourceId.compareTo(resource) == 0 && isEffective) {
                            // 有效期包含资源耗用日期，说明已维护价目，不再记录异常
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
