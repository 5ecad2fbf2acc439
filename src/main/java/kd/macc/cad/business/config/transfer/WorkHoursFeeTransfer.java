/*
 * Builds a work-hours fee bill ("eca_workhoursfee") from one source business row and records the
 * source-to-target pair in the transfer result. If the collection config names a plugin, the
 * plugin builds the target instead. Otherwise the field mapping entries are read twice: first to
 * find the source field that feeds the book date, then to fill header fields and one entry row.
 * Each mapping fills its field by a direct copy, a formula or a fixed basic-data value.
 */
package kd.macc.cad.business.config.transfer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WorkHoursFeeTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // A non-empty "plugin" value hands the whole conversion to the plugin, so none of the
        // mapping code below runs.
        String policyclass = this.collConfig.getString("plugin");
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            //归集插件
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, this.collConfig, this.fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // The first mapping whose cost field is "bookdate" wins; if there is none this stays
        // empty. It must be known before the main loop because the cost center lookup uses it.
        String sourceDateField = "";
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        // 生成工时费用单
        DynamicObject workHoursFee = BusinessDataServiceHelper.newDynamicObject("eca_workhoursfee");
        DynamicObjectCollection entryentity = workHoursFee.getDynamicObjectCollection("entryentity");
        // Exactly one entry row is created, and every "entryentity." mapping writes into it.
        DynamicObject entry = entryentity.addNew();
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            // "0" copies a source field, "1" evaluates a formula and "2" uses a fixed basic-data
            // id; any other value sets nothing.
            switch (selectvalue) {
                case "0":
                    if ("costcenter".equals(costField)) {
                        // The cost center is resolved from the source field, using the cached cost
                        // center source data, the book date field and the cost center type map.
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, this.context.getCostCenterSourceDataMap(),
                                null, sourceDateField, this.costCenterTypeAndSourceFieldMap);
                        workHoursFee.set(costField, costCenter);
                    } else if ("material".equals(costField)) {
                        workHoursFee.set(costField, bizBill.get(sourceField));
                        // Material is written both as the object field and as its "_id" field,
                        // from the same source value.
                        workHoursFee.set(costField + "_id", bizBill.get(sourceField));
                    } else if (costField.startsWith("entryentity")) {
                        // For example, "entryentity.qty" becomes "qty" on the entry row.
                        String fileName = costField.replace("entryentity.", "");
                        entry.set(fileName, bizBill.get(sourceField));
                    } else {
                        workHoursFee.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":  //公式字段
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        // Inside the for loop, continue skips straight to the next mapping entry.
                        continue;
                    }
                    Set<String> formulaFields = this.formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "WorkHoursFeeTransfer_1", "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        // Returning here leaves this bill out of the result, so the fields already
                        // filled are dropped.
                        return;
                    }
                    if (value == null) {
                        // A null result leaves the target field untouched instead of writing null.
                        continue;
                    }
                    if (costField.startsWith("entryentity")) {
                        String fileName = costField.replace("entryentity.", "");
                        entry.set(fileName, value);
                    } else {
                        workHoursFee.set(costField, value);
                    }
                    break;
                case "2":  //基础资料值
                    if (costField.startsWith("entryentity")) {
                        String fileName = costField.replace("entryentity.", "");
                        // The value comes from the mapping row's own sourcedata_id, not from the
                        // source bill.
                        entry.set(fileName, field.get("sourcedata_id"));
                    } else {
                        workHoursFee.set(costField, field.get("sourcedata_id"));
                    }
                    break;
            }
        }
        // These three values link the bill back to the source header, entry row and sub-entry row.
        workHoursFee.set("sourceid", bizBill.get("id"));
        workHoursFee.set("sourcebillentry", bizBill.get("entryId"));
        workHoursFee.set("sonbillentry", bizBill.get("sonid"));
        workHoursFee.set("billstatus", "C");
        // For example, billno "WH001", entryseq "2" and sonseq "1" give "WH001-2-1".
        workHoursFee.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq"))
                .concat("-").concat(bizBill.getString("sonseq")));
        // The map is keyed by the source row, so each source row maps to one generated bill.
        result.getSrcAndTargetBillsMap().put(bizBill, workHoursFee);
    }

}
