/*
 * Turns one source bill row into a new cad_plannedoutputbill object and records the source/target
 * pair in the transfer result. If the collection configuration names a plugin, CostConfigService
 * builds the target and nothing else here runs. Otherwise each field-mapping row fills one target
 * field by one of three methods: copying a source field, evaluating a formula, or taking a
 * configured default. Fixed header fields such as organisation, source ids, status, bill number
 * and close state are set after that. Two cases return early and leave the bill out of the result
 * map: a formula error, which also adds a message, and a cost center outside the allowed range for
 * the source bill type.
 */
package kd.macc.cad.business.config.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产出源单集成
 */
public class PlanOutPutTransfer extends AbstractBillTransfer {

    private Log logger = LogFactory.getLog(PlanOutPutTransfer.class);

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // 插件施策
        String policyclass = collConfig.getString("plugin");
        // A non-empty plugin setting means the plugin's target bill is the whole result, so none
        // of the mapping rows below are applied.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        String sourceDateField = "";
        // The source field mapped to bizdate is passed to every cost center lookup below; it stays
        // empty when no mapping row targets bizdate, and only the first such row counts.
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bizdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }
        // 目标单据
        DynamicObject plannedOutPut = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
        // 来源单据类型
        String sourceBillEntity = collConfig.getString("sourcebill.id");
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");// 取值方式 0-源字段取值 1-公式取值 2-取缺省值
            // Selects the fill method per mapping row: 0 copies a source field, 1 evaluates a
            // formula, 2 uses a default. Any other value leaves the field unset, and selectvalue
            // must be non-null because a String switch on null throws.
            switch (selectvalue) {
                case "0":
                    if ("costcenter".equals(costField)) {
                        //如果是制造订单且勾选了工序
                        if (("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity))
                                && bizBill.getBoolean("isprocedure")) {
                            @SuppressWarnings("unchecked")
                            Map<Long, Long> proEntryIdWorkCenterMap = context.getConfigProEntryIdWorkCenterMap()
                                    .get(collConfig);
                            Object srcCostCenterSourceData = null;
                            if (!CadEmptyUtils.isEmpty(proEntryIdWorkCenterMap)) {
                                srcCostCenterSourceData = proEntryIdWorkCenterMap.get(bizBill.getLong("entryId"));
                                if (srcCostCenterSourceData == null) {
                                    srcCostCenterSourceData = proEntryIdWorkCenterMap.get(bizBill.getLong("pnodeId"));
                                }
                            }
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill,
                                    sourceField, context.getCostCenterSourceDataMap(), srcCostCenterSourceData, sourceDateField, costCenterTypeAndSourceFieldMap);
                            plannedOutPut.set(costField, costCenter);
                        } else {
                            //非制造订单或不勾选工序
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill,
                                    sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                            plannedOutPut.set(costField, costCenter);
                        }
                        // Reads the cost center back from the target so that both lookup branches
                        // share one range check.
                        DynamicObject costCenter = (DynamicObject) plannedOutPut.get(costField);
                        Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                        Boolean isOldUser = context.isOldUser();
                        // The range check applies only to the aca app when the old-user flag is
                        // set. If the found cost center's id is not in the list for this source
                        // bill type, the method returns and the bill produces no target. A null
                        // cost center passes without a check.
                        if ("aca".equals(context.getParam().getAppnum()) && isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            if (costCenter != null) {
                                if (!ccsIds.contains(costCenter.getLong("id"))) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                    return;
                                }
                            }
                        }
                    } else if ("costobject".equals(costField)) {
                        // A null source value becomes 0L so the cache load has a key. The cost
                        // object is kept only if it exists and its billstatus is C; otherwise the
                        // field is cleared to null.
                        Object costObjectId = bizBill.get(sourceField) == null ? Long.valueOf(0L) : bizBill.get(sourceField);
                        DynamicObject costObject = BusinessDataServiceHelper
                                .loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));
                        if (costObject == null || !"C".equals(costObject.getString("billstatus"))) {//未审核
                            plannedOutPut.set(costField, null);// 成本对象重置为null
                        } else {
                            plannedOutPut.set(costField, costObject);
                        }
                    } else if ("material".equals(costField)) {
                        // Material is written both as the field and as its _id companion from the
                        // same source value.
                        plannedOutPut.set(costField, bizBill.get(sourceField));
                        plannedOutPut.set(costField + "_id", bizBill.get(sourceField));
                    } else {
                        plannedOutPut.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":// 公式取值
                    String formulaStr = field.getString("formula");
                    // A blank formula leaves the target field untouched rather than clearing it.
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        break;
                    }
                    // formulaFieldMap supplies the fields the formula refers to for this cost
                    // field; it is passed unchanged to the evaluator.
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    // 执行公式
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // On failure, a tip naming the field and the exception text is added to
                        // the result, and the whole bill is dropped by returning before anything
                        // is put in the map.
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(
                                ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                                        "PlanOutPutTransfer_1", "macc-cad-business", new Object[0]),
                                costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    // A null formula result leaves the field as it was.
                    if (value == null) {
                        break;
                    }
                    plannedOutPut.set(costField, value);
                    break;
                case "2":// 取缺省值
                    // For defaults, costobject and costcenter take the sourcedata object, while
                    // every other field takes sourcedata_id.
                    if ("costobject".equals(costField)) {
                        plannedOutPut.set(costField, field.get("sourcedata"));
                    } else if ("costcenter".equals(costField)) {
                        Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                        Boolean isOldUser = context.isOldUser();
                        // This is the same aca/old-user range check as for copied values, applied
                        // to the default cost center's id. An empty default is written as null
                        // without being checked.
                        if ("aca".equals(context.getParam().getAppnum()) && isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            long costCenterId = field.getLong("sourcedata_id");
                            if (field.get("sourcedata") == null) {
                                plannedOutPut.set(costField, field.get("sourcedata"));
                            } else {
                                if (!ccsIds.contains(costCenterId)) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                    return;
                                } else {
                                    plannedOutPut.set(costField, field.get("sourcedata"));
                                }
                            }
                        } else {
                            plannedOutPut.set(costField, field.get("sourcedata"));
                        }
                    } else {
                        plannedOutPut.set(costField, field.get("sourcedata_id"));
                    }
                    break;
                default:
                    break;
            }
        }
        // 核算组织
        plannedOutPut.set("accountorg", context.getParam().getCalOrgId());
        plannedOutPut.set("accountorg_id", context.getParam().getCalOrgId());
        // 业务系统
        plannedOutPut.set("appnum", context.getParam().getAppnum());
        // 来源单据
        plannedOutPut.set("sourcebill", bizBill.get("id"));
        plannedOutPut.set("sourcebillentry", bizBill.get("entryId"));
        // 审核状态
        plannedOutPut.set("billstatus", "C");
        // 来源成本归集方案
        plannedOutPut.set("collconfig", collConfig.getLong("id"));
        // 单据编号
        String entrySeq = bizBill.getString("entryseq");
        // The bill number is the source billno plus "-" plus the entry sequence, for example MO001
        // with entryseq 3 gives MO001-3. A blank sequence gives MO001-1.
        if (CadEmptyUtils.isEmpty(entrySeq)) {
            plannedOutPut.set("billno", bizBill.getString("billno").concat("-").concat("1"));
        } else {
            plannedOutPut.set("billno", bizBill.getString("billno").concat("-").concat(entrySeq));
        }
        // 源单单据类型
        plannedOutPut.set("srcbilltype", bizBill.getString("billtype"));
        // 单据来源标识
        plannedOutPut.set("source", "10");
        // Close information is written only for manufacturing orders. Plan and business status
        // both C marks the bill closed by the current user with style 0 and status 1. Plan status
        // C with any other business status clears the close fields. Any other plan status leaves
        // them unset.
        if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity)) {
            //计划状态、业务状态均为C时标记为关闭
            if ("C".equals(bizBill.getString("planstatus")) && "C"
                    .equals(bizBill.getString("bizstatus"))) {
                plannedOutPut.set("closeuser", RequestContext.get().getCurrUserId());
                plannedOutPut.set("closestyle", "0");
                plannedOutPut.set("closestatu", "1");
                //计划状态为C、业务状态非C时清除关闭信息
            } else if ("C".equals(bizBill.getString("planstatus")) && !"C"
                    .equals(bizBill.getString("bizstatus"))) {
                plannedOutPut.set("closeuser", 0L);
                plannedOutPut.set("closestyle", " ");
                plannedOutPut.set("closedatetime", null);
                plannedOutPut.set("closestatu", "0");
            }
        }

        // The pair is recorded only when neither the formula error nor the range check returned
        // early.
        result.getSrcAndTargetBillsMap().put(bizBill, plannedOutPut);
    }

}
