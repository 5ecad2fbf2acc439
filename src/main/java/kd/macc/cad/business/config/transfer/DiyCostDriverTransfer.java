/*
 * Builds one custom cost driver bill (sca_diycostdriver) from one source bill row and records the
 * pair in the transfer result. When the collection config names a plugin,
 * CostConfigService.doTransferForPlugin does the whole conversion. Otherwise each field mapping
 * row is applied in turn, taking its value from a source field, a formula or a configured default.
 * Mapped entry fields all go into the first row of their entry collection, so each entry gets at
 * most one row. Fixed header values such as organization, cost account, statuses and audit stamps
 * are written last, after all mappings.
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
 * @Description: 自定义成本动因单来源单据转单组件
 **/
public class DiyCostDriverTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // A non-empty plugin setting replaces every mapping rule below; only the plugin's bill is
        // stored for this source row.
        String policyclass = collConfig.getString("plugin");
        if(!CadEmptyUtils.isEmpty(policyclass)){
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(
                bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }

        // The source field mapped to bookdate is found before the main loop because every cost
        // center lookup in it needs that field. Only the first such row counts, and the value
        // stays an empty string when no row maps bookdate.
        String sourceDateField = "";//来源日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        DynamicObject diyCostDriverBill = BusinessDataServiceHelper.newDynamicObject("sca_diycostdriver");

        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectValue = field.getString("selectvalue");
            // Rows without a target field are skipped; this continue moves on to the next mapping
            // row rather than leaving the switch.
            if (costField == null) continue;
            switch (selectValue) {
                case "0"://来源单据字段
                    // A dotted target names an entry field: for "entryentity.costobject" the entry
                    // is "entryentity" and the field is "costobject".
                    if(costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = diyCostDriverBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        // The entry collection gets one row on first use, and every later entry
                        // mapping reuses row 0, so values from different mapping rows share a
                        // single row.
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        // A cost object is kept only when it loads and its billstatus is C; in
                        // every other case the field is cleared, so such a cost object is never
                        // linked.
                        if("costobject".equals(entryField)){
                            DynamicObject costObject = null;
                            if(bizBill.get(sourceField) != null){
                                costObject = BusinessDataServiceHelper.loadSingleFromCache(bizBill.get(sourceField),
                                    EntityMetadataCache.getDataEntityType("cad_costobject"));
                            }
                            if(costObject != null && "C".equals(costObject.getString("billstatus"))){
                                row.set(entryField, costObject);
                                row.set(entryField + "_id", costObject.getLong("id"));
                            }else {
                                row.set(entryField, null);
                            }
                        }else{
                            // The cost center is resolved by CostConfigService from the source
                            // field, the cached cost center source data, the date field found
                            // above and the cost center type to source field map.
                            if(costField.contains("costcenter")){
                                DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                    context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                                row.set(entryField, costCenter);
                            }else if(costField.contains("materialgroup")){
                                // A missing source id becomes 0L before the cached load. When
                                // nothing loads, the entry field is set to null; when it loads,
                                // both the object and its _id are set.
                                Object matGroupId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                                DynamicObject matGroup = BusinessDataServiceHelper.loadSingleFromCache(matGroupId,
                                    EntityMetadataCache.getDataEntityType("bd_materialgroup"));
                                if(matGroup != null) {
                                    row.set(entryField, matGroup);
                                    row.set(entryField + "_id", matGroup.getLong("id"));
                                }else{
                                    row.set(entryField, null);
                                }
                            }else if(costField.contains("matnum") || costField.contains("material")){
                                Object matId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                                DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(matId,
                                    EntityMetadataCache.getDataEntityType("bd_material"));
                                if(mat != null) {
                                    row.set(entryField, mat);
                                    row.set(entryField + "_id", mat.getLong("id"));
                                }else{
                                    row.set(entryField, null);
                                }
                            }else if(costField.contains("auxpty")) {
                                Object auxptyId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId,
                                    EntityMetadataCache.getDataEntityType("bd_flexauxprop"));
                                if (auxpty != null) {
                                    row.set(entryField, auxpty);
                                    row.set(entryField + "_id", auxpty.getLong("id"));
                                } else {
                                    row.set(entryField, null);
                                }
                            }else {
                                // Any other entry field copies the raw source value unchanged.
                                row.set(entryField, bizBill.get(sourceField));
                            }
                        }
                    }else{
                        if(costField.contains("costcenter")){
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                            diyCostDriverBill.set(costField, costCenter);
                        }else if(costField.contains("manuorg")){
                            // A null or zero organization id leaves the field null without a
                            // lookup; for example, id 0 skips the bos_org load.
                            Object manuOrdId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            if(manuOrdId != null
                                && Long.parseLong(String.valueOf(manuOrdId)) != 0L){
                                DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache(manuOrdId,
                                    EntityMetadataCache.getDataEntityType("bos_org"));
                                if(manuOrg != null) {
                                    diyCostDriverBill.set(costField, manuOrg);
                                    diyCostDriverBill.set(costField + "_id", manuOrg.getLong("id"));
                                }else{
                                    diyCostDriverBill.set(costField, null);
                                }
                            }else{
                                diyCostDriverBill.set(costField, null);
                            }
                        }else {
                            // Other header fields copy the source value as is.
                            diyCostDriverBill.set(costField, bizBill.get(sourceField));
                        }
                    }
                    break;
                case "1"://计算公式
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }
                    // formulaFieldMap supplies the source fields that this target's formula reads,
                    // and they are passed to the Excel-style evaluation.
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // A failing formula records a message naming the field and the exception.
                        // It then ends the conversion of this source bill, so no target bill is
                        // stored for it in the result.
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                            "DiyCostDriverTransfer_0", "macc-cad-business"), costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    // A formula that yields null leaves the target field untouched rather than
                    // clearing it.
                    if (value == null) {
                        continue;
                    }
                    if(costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = diyCostDriverBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, value);
                    }else{
                        diyCostDriverBill.set(costField, value);
                    }
                    break;
                case "2"://默认值
                    // A cost center default is stored as the configured object, while plain header
                    // defaults below store only sourcedata_id.
                    if ("costcenter".equals(costField)) {
                        diyCostDriverBill.set(costField, field.get("sourcedata"));
                    }else if(costField != null && costField.contains(".")){
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];

                        DynamicObjectCollection entryObjects = diyCostDriverBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        // The beneficiary cost center is loaded from bos_costcenter by its id so
                        // that the row holds the cached object; with no default it is set to null.
                        if("benefcostcenter".equals(entryField)){
                            DynamicObject costCenter = null;
                            if(field.get("sourcedata") != null){
                                costCenter = BusinessDataServiceHelper.loadSingleFromCache(field.get("sourcedata_id"),
                                    EntityMetadataCache.getDataEntityType("bos_costcenter"));
                            }
                            row.set(entryField, costCenter);
                        }else {
                            row.set(entryField, field.get("sourcedata"));
                        }
                    }
                    else {
                        diyCostDriverBill.set(costField, field.get("sourcedata_id"));
                    }
                    break;
                default:
                    break;
            }
        }

        // These header values are set after the mapping loop, so they overwrite anything a mapping
        // row put in the same fields. Creator, modifier and auditor all take the current request
        // user, and each of the three time fields takes the current time.
        CollConifgParam collConifgParam = context.getParam();
        diyCostDriverBill.set("appnum", collConifgParam.getAppnum());
        diyCostDriverBill.set("costdriver", collConfig.get("costdriver"));
        diyCostDriverBill.set("materialgroupstd", collConfig.get("materialgroupstd"));
        diyCostDriverBill.set("billstatus", "A");
        diyCostDriverBill.set("effectstatus", "A");
        diyCostDriverBill.set("creator", RequestContext.get().getUserId());
        diyCostDriverBill.set("createtime", new Date());
        diyCostDriverBill.set("modifier", RequestContext.get().getUserId());
        diyCostDriverBill.set("modifytime", new Date());
        diyCostDriverBill.set("auditor", RequestContext.get().getUserId());
        diyCostDriverBill.set("auditdate", new Date());
        diyCostDriverBill.set("org_id", collConifgParam.getCalOrgId());
        long costAccountId = collConifgParam.getCostAccountId();
        diyCostDriverBill.set("costaccount_id", costAccountId);
        diyCostDriverBill.set("sourcetype", "SYS");
        diyCostDriverBill.set("collconfig",collConfig.getLong("id"));

        // A target is stored only when the loop runs to the end; the formula failure path returns
        // before this point.
        result.getSrcAndTargetBillsMap().put(bizBill, diyCostDriverBill);
    }
}
