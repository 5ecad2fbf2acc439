/*
 * Turns one source bill row into a new cad_planresource object and records the source/target pair
 * plus the row's sequence in the transfer result. A configured plugin builds the target instead,
 * and the rest is skipped. Otherwise mapping rows fill header fields, or the first row of an entry
 * collection when the cost field has the form entity.field, by copying, formula or default. The
 * source entry id, sequence, period and fixed header values are then derived. The period is chosen
 * from periodIdMap using the mapped bizdate, so the period can only be found when a mapping row
 * fills bizdate. A formula error adds a message and returns without recording a target.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源单头集成
 */
public class PlanResourceTransfer extends AbstractBillTransfer {

    private Log logger = LogFactory.getLog(PlanResourceTransfer.class);

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // 插件施策
        String policyclass = collConfig.getString("plugin");
        // With a plugin configured, its target bill is recorded as is and no mapping rows are
        // applied.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        String sourceDateField = "";
        // The first mapping row targeting bizdate names the source date field used by the cost
        // center lookup; it stays empty if there is none.
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bizdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }
        // 处理含有分录
        String entryName = "";
        // A resource source path with more than two dot-separated parts, for example a.b.c giving
        // three, marks the source row as coming from a sub-entry. entryName is used only as a
        // non-empty flag for choosing subentryId below.
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if("resource".equals(costField)) {
                String sourceField = field.getString("sourcefield");
                String[] fieldNames = StringUtils.split(sourceField, ".");
                if (fieldNames.length > 2) {
                    entryName = "true";//含有分录
                    break;
                }
            }
        }
        // 目标单据
        DynamicObject resourceBill = BusinessDataServiceHelper.newDynamicObject("cad_planresource");
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");// 取值方式 0-源字段取值 1-公式取值 2-取缺省值
            // Selects the fill method per mapping row: 0 copy, 1 formula, 2 default. Other values
            // are ignored, and a null selectvalue throws in the String switch.
            switch (selectvalue) {
                case "0":
                    if ("costcenter".equals(costField)) {
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill,
                                sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                        resourceBill.set(costField, costCenter);
                    } else if ("resource".equals(costField) || "resourceunit".equals(costField)) {
                        // resource and resourceunit are written both as the field and as its _id
                        // companion from the same source value.
                        resourceBill.set(costField, bizBill.get(sourceField));
                        resourceBill.set(costField + "_id", bizBill.get(sourceField));
                    } else {
                        resourceBill.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":// 公式取值
                    String formulaStr = field.getString("formula");
                    // A blank formula or a null result leaves the field untouched.
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        break;
                    }
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    // 执行公式
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // On failure, a tip naming the field and the exception text is added, and
                        // the method returns so this bill gets no target.
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(
                                ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                                        "PlanResourceTransfer_1", "macc-cad-business", new Object[0]),
                                costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    if (value == null) {
                        break;
                    }
                    // 处理分录
                    if (costField != null && costField.contains(".")) {
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        // 判断是否包含此分录
                        DynamicObjectCollection entryObjects = resourceBill.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if (CadEmptyUtils.isEmpty(entryObjects)) { // 新增一行
                            row = entryObjects.addNew();
                        } else {// 如果存在，就赋值到第一行
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, value);
                    } else {
                        resourceBill.set(costField, value);
                    }
                    break;
                case "2":// 取缺省值
                    // 处理分录
                    if (costField != null && costField.contains(".")) {
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        // 判断是否包含此分录
                        DynamicObjectCollection entryObjects = resourceBill.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if (CadEmptyUtils.isEmpty(entryObjects)) { // 新增一行
                            row = entryObjects.addNew();
                        } else {// 如果存在，就赋值到第一行
                            row = entryObjects.get(0);
                        }
                        // In entry rows only costobject takes the sourcedata object; every other
                        // entry field takes sourcedata_id.
                        if ("costobject".equals(entryField)) {
                            row.set(entryField, field.get("sourcedata"));
                        } else {
                            row.set(entryField, field.get("sourcedata_id"));
                        }
                    } else {
                        // On the header, costcenter takes the sourcedata object and every other
                        // field takes sourcedata_id.
                        if ("costcenter".equals(costField)) {
                            resourceBill.set(costField, field.get("sourcedata"));
                        } else {
                            resourceBill.set(costField, field.get("sourcedata_id"));
                        }
                    }

                    break;
                default:
                    break;
            }
        }
        // 业务系统
        resourceBill.set("appnum", context.getParam().getAppnum());
        //来源单据
        resourceBill.set("srcbillid", bizBill.get("id"));
        // The source entry id is subentryId when the sub-entry flag is set and the row has that
        // property. Otherwise it is entryId if present, and the bill id as a last resort.
        Long srcEntryId = null;
        if (!CadEmptyUtils.isEmpty(entryName) && bizBill.containsProperty("subentryId")){
            srcEntryId = bizBill.getLong("subentryId");
        }
        if (srcEntryId == null) {
            if (bizBill.containsProperty("entryId")) {
                srcEntryId = bizBill.getLong("entryId");
            } else {
                srcEntryId = bizBill.getLong("id");
            }
        }
        resourceBill.set("srcentryid", srcEntryId);
        // 分录号
        Integer seq = null;
        // The sequence prefers subentryseq over entryseq, parsed as an int; it is null when both
        // are empty. A non-numeric value throws NumberFormatException. The sequence is recorded
        // under the chosen source entry id.
        String entrySeq = bizBill.containsProperty("entryseq") ? bizBill.getString("entryseq") : "";
        String subEntrySeq = bizBill.containsProperty("subentryseq") ? bizBill.getString("subentryseq") : "";
        if(!CadEmptyUtils.isEmpty(subEntrySeq)){
            seq = Integer.parseInt(subEntrySeq);
        }else if (!CadEmptyUtils.isEmpty(entrySeq)) {
            seq = Integer.parseInt(entrySeq);
        }
        result.getEntryIdAndSeqMap().put(srcEntryId, seq);
        // 期间
        Date bizDate = resourceBill.getDate("bizdate");
        // The first period in periodIdMap for which DateUtils.compareDate accepts both bizDate
        // against begindate and enddate against bizDate sets period and period_id to that map key.
        // The map's iteration order decides ties, and no match leaves the period unset.
        Iterator<Entry<Object, DynamicObject>> itrt = periodIdMap.entrySet().iterator();
        while (itrt.hasNext()) {
            Entry<Object, DynamicObject> entry = itrt.next();
            DynamicObject period = entry.getValue();
            if (DateUtils.compareDate(bizDate, period.getDate("begindate"))
                    && DateUtils.compareDate(period.getDate("enddate"), bizDate)) {
                resourceBill.set("period", entry.getKey());
                resourceBill.set("period_id", entry.getKey());
                break;
            }
        }
        resourceBill.set("srcentryid", srcEntryId);
        // 核算组织
        resourceBill.set("org_id", context.getParam().getCalOrgId());
        resourceBill.set("org", context.getParam().getCalOrgId());
        resourceBill.set("costaccount_id", context.getParam().getCostAccountId());
        resourceBill.set("costaccount", context.getParam().getCostAccountId());
        resourceBill.set("planscheme_id", context.getParam().getPlanSchemeId());
        resourceBill.set("planscheme", context.getParam().getPlanSchemeId());
        // 单据当前状态
        resourceBill.set("billstatus", "A");
        // 来源成本归集方案
        resourceBill.set("collconfig", collConfig.getLong("id"));
        // 源单单据类型
        resourceBill.set("srcbilltype", bizBill.getString("billtype"));
        //来源单据编码
        resourceBill.set("srcbillnum", bizBill.getString("billno"));
        resourceBill.set("sourcetype", "CONFIG");
        // Recorded only when no formula error returned earlier.
        result.getSrcAndTargetBillsMap().put(bizBill, resourceBill);
    }
}
