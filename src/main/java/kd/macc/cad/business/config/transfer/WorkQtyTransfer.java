/*
 * Builds one work-quantity collection bill ("sca_workqtycollec") from a source business bill,
 * using the inherited collection config and its field-mapping rows. If the config names a plugin,
 * the whole conversion is handed to CostConfigService and its result is recorded. Otherwise each
 * mapping row fills either a header field or a field of the target's first entry row, from a
 * source field, a formula or a constant. Fixed header values are then stamped, and the
 * source-to-target pair is stored in the result map. A formula failure adds an error message and
 * returns before any pair is recorded.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工时数据归集
 */
public class WorkQtyTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        //走策略类生成工时单
        String policyclass = collConfig.getString("plugin");
        // A non-empty plugin setting bypasses every mapping rule below, so none of the header
        // stamping at the end applies to plugin-built bills.
        if(!CadEmptyUtils.isEmpty(policyclass)){
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // The source field mapped to "bizdate" is found first so that cost-center lookups in the
        // main loop can use the bill's date. It stays an empty string when no row maps "bizdate".
        String sourceDateField = "";
        for (DynamicObject field:fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bizdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        DynamicObject workQtyBill = BusinessDataServiceHelper.newDynamicObject("sca_workqtycollec");
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectValue = field.getString("selectvalue");
            // Mapping rows without a target field are skipped rather than failing on the string
            // checks below.
            if(costField==null){
                continue;
            }
            // selectvalue "0" copies or resolves a source field, "1" evaluates a formula, and "2"
            // uses a constant; any other value leaves the field unset.
            switch (selectValue) {
                // 来源字段
                case "0":
                    //单据体字段
                    if(costField.contains(".")){
                        // A target such as "entryentity.costobject" splits into entry name
                        // "entryentity" and field "costobject".
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = workQtyBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row = null;
                        // Every entry-level mapping writes into the same row: the first row is
                        // created when the entry is empty and reused afterwards, so the bill ends
                        // up with one entry row.
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else {
                            row = entryObjects.get(0);
                        }
                        //成本对象
                        if("costobject".equals(entryField)){
                            // A missing source value becomes 0L so the cache lookup always
                            // receives an id.
                            Object costObjectId = bizBill.get(sourceField)==null?Long.valueOf(0):bizBill.get(sourceField);
                            DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));
                            // A cost object is kept only when its billstatus is "C"; otherwise the
                            // entry field is cleared.
                            if (costObject!=null && "C".equals(costObject.getString("billstatus"))) {
                                row.set(entryField,costObject);
                                row.set(entryField+"_id",costObject.getLong("id"));
                            } else {
                                row.set(entryField, null);
                            }
                        }else if(costField.contains("costcenter")){
                            //成本中心
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                            row.set(entryField, costCenter);
                        }else if(costField.contains("material")){
                            Object matId = bizBill.get(sourceField)==null?Long.valueOf(0):bizBill.get(sourceField);
                            DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(matId, EntityMetadataCache.getDataEntityType("bd_material"));
                            if (mat!=null) {
                                row.set(entryField,mat);
                                row.set(entryField+"_id",mat.getLong("id"));
                            } else {
                                row.set(entryField, null);
                            }
                        }else{
                            row.set(entryField, bizBill.get(sourceField));
                        }
                    }else if(costField.contains("costcenter")){
                        // The header cost center is resolved by CostConfigService from the source
                        // field, the shared cost-center source data and the date field found
                        // above.
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                        workQtyBill.set(costField, costCenter);
                    }else if(costField.contains("manuorg")){
                        // For the production org and the cost driver, a missing or zero id clears
                        // the target field without querying the cache.
                        Object manuOrdId = bizBill.get(sourceField)==null?Long.valueOf(0):bizBill.get(sourceField);
                        if(manuOrdId==null || Long.parseLong(String.valueOf(manuOrdId))==0){
                            workQtyBill.set(costField,null);
                        }else {
                            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache(manuOrdId, EntityMetadataCache.getDataEntityType("bos_org"));
                            if (manuOrg!=null) {
                                workQtyBill.set(costField,manuOrg);
                                workQtyBill.set(costField+"_id",manuOrg.getLong("id"));
                            } else {
                                workQtyBill.set(costField,null);
                            }
                        }
                    }else if(costField.equals("costdriver")){
                        Object costDriverId = bizBill.get(sourceField)==null?Long.valueOf(0):bizBill.get(sourceField);
                        if(costDriverId==null || Long.parseLong(String.valueOf(costDriverId))==0){
                            workQtyBill.set(costField,null);
                        }else {
                            DynamicObject costDriver = BusinessDataServiceHelper.loadSingleFromCache(costDriverId, EntityMetadataCache.getDataEntityType("cad_costdriver"));
                            if (costDriver!=null) {
                                workQtyBill.set(costField,costDriver);
                                workQtyBill.set(costField+"_id",costDriver.getLong("id"));
                            } else {
                                workQtyBill.set(costField,null);
                            }
                        }
                    }else {
                        workQtyBill.set(costField, bizBill.get(sourceField));
                    }
                    break;
                // 计算公式
                case "1":
                    // A formula row with an empty formula is skipped, leaving the target field
                    // untouched.
                    String formulaStr = field.getString("formula");
                    if(CadEmptyUtils.isEmpty(formulaStr)){
                        break;
                    }
                    // formulaFieldMap supplies, per target field, the source fields the formula
                    // reads, and these are passed to the evaluator.
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // The message includes the failing target field and the exception text.
                        // The return then abandons the whole bill, so no target is recorded for
                        // this source bill.
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，" +
                                "错误信息：%2$s。", "WorkQtyTransfer_0", "macc-cad-business"), costField, e));
                        result.getErrorMsgList().add(msg);
                        // 这里记录错误信息后，直接跳出执行。
                        return;
                    }
                    // A null formula result leaves the target field as it was instead of
                    // overwriting it.
                    if(value==null){
                        break;
                    }
                    setTargetValue(workQtyBill, costField, value);
                    break;
                // 常量
                case "2":
                    // A constant for the header "costcenter" is set as the whole "sourcedata"
                    // object, while every other constant is set from its "sourcedata_id".
                    if("costcenter".equals(costField)){
                        setTargetValue(workQtyBill, costField, field.get("sourcedata"));
                    }else {
                        setTargetValue(workQtyBill, costField, field.get("sourcedata_id"));
                    }
                    break;
                default:
                    break;
            }
        }
        // These values are set after the loop, so they replace anything a mapping row wrote to the
        // same fields. For example, a "costdriver" mapping is overwritten by the config's cost
        // driver.
        CollConifgParam collConifgParam = context.getParam();
        workQtyBill.set("appnum", collConifgParam.getAppnum());
        workQtyBill.set("workactivity", collConfig.get("workactivity"));
        workQtyBill.set("costdriver", collConfig.get("costdriver"));
        // The bill is created already in status "C", with the current user as creator, modifier
        // and auditor, and the same moment as its create, modify and audit times.
        workQtyBill.set("billstatus", "C");
        workQtyBill.set("creator", RequestContext.get().getUserId());
        workQtyBill.set("createtime", new Date());
        workQtyBill.set("modifier", RequestContext.get().getUserId());
        workQtyBill.set("modifytime", new Date());
        workQtyBill.set("auditor", RequestContext.get().getUserId());
        workQtyBill.set("auditdate", new Date());
        workQtyBill.set("org_id", collConifgParam.getCalOrgId());
        workQtyBill.set("sourcetype","SYS");
        workQtyBill.set("collconfig", collConfig.getLong("id"));
        // Only the in-memory bill is recorded here, keyed by its source bill.
        result.getSrcAndTargetBillsMap().put(bizBill, workQtyBill);

    }

    /**
     * 单据体字段（分录.字段）设在分录首行，其余设在表头
     */
    private static void setTargetValue(DynamicObject bill, String costField, Object value) {
        // Header fields are set directly. Entry fields use the same first-row rule as the "0"
        // branch, so formula and constant values land in the row that source mappings fill.
        if (!costField.contains(".")) {
            bill.set(costField, value);
            return;
        }
        DynamicObjectCollection entryObjects = bill.getDynamicObjectCollection(costField.split("\\.")[0]);
        // An empty entry gets a new row; otherwise row 0 is reused.
        DynamicObject row = CadEmptyUtils.isEmpty(entryObjects) ? entryObjects.addNew() : entryObjects.get(0);
        row.set(costField.split("\\.")[1], value);
    }
}
