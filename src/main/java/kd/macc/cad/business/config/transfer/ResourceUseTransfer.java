/*
 * Builds one "sca_resourceuse" bill from one source business record, using the inherited
 * collection config and its field-mapping rows. If the config names a plugin, CostConfigService
 * does the whole conversion and its result is recorded. Otherwise each mapping row does one of
 * three things to the header or to the first row of an entry collection: copies a source field,
 * evaluates a formula, or writes a fixed base-data value. A cost center outside the allowed range,
 * or a failing formula, ends the conversion early with no target recorded. After mapping, fixed
 * header fields such as source ids, org, status and bill number are filled, and the source/target
 * pair goes into the result map.
 */
package kd.macc.cad.business.config.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the inherited collConfig, fieldMappingEntryColl, formulaFieldMap,
 * costCenterTypeAndSourceFieldMap and context state.
 */
public class ResourceUseTransfer extends AbstractBillTransfer {

    /**
     * Records cost centers whose source bills are skipped because they fall outside the allowed
     * range.
     */
    private Log logger = LogFactory.getLog(ResourceUseTransfer.class);

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        String policyclass = this.collConfig.getString("plugin");
        Map<Long, Long> manuToMaterialMap = this.context.getManuToMaterialMap();

        // Any non-empty plugin name bypasses all of the mapping below, and the plugin's bill is
        // stored as the target.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            //归集插件
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, this.collConfig, this.fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        // Keeps the source field mapped to the cost field "bookdate" so the cost-center lookup can
        // use it as its date field. Only the first match is used, and the value stays empty when
        // no row maps bookdate.
        String sourceDateField = "";
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }
        // Works as a flag: it is set to "true" when the "resource" mapping's source path splits
        // into more than two dot-separated parts. For example, "a.b.c" gives three parts. Later
        // the flag lets subentryId take precedence as the source entry id.
        String entryName = "";
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("resource".equals(costField)) {
                String sourceField = field.getString("sourcefield");
                // 拆分成数组
                String[] fieldNames = StringUtils.split(sourceField, ".");
                if (fieldNames.length > 2) {
                    entryName = "true";
                    break;
                }
            }
        }

        // 生成资源耗用单
        DynamicObject resourceBill = BusinessDataServiceHelper.newDynamicObject("sca_resourceuse");
        // Id of the source bill type, compared below against fixed entity names and used as the
        // key into the bill range map.
        String sourceBillEntity = this.collConfig.getString("sourcebill.id");
        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            // "0" copies from the source field, "1" evaluates a formula, "2" writes the fixed
            // value stored on the mapping row. Any other value leaves the bill unchanged for that
            // row.
            switch (selectvalue) {
                case "0":
                    if (costField != null && costField.contains(".")) { // 分录字段
                        // Splitting on the dot gives the entry collection name and the field
                        // inside it; anything after a second dot is ignored.
                        String entryEtity = costField.split("\\.")[0]; // 分录
                        String entryField = costField.split("\\.")[1]; // 分录字段
                        DynamicObjectCollection entryObjects = resourceBill.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        // Every entry-level mapping writes to one shared row: the first creates
                        // it, and later ones reuse row 0, so this loop never produces more than
                        // one entry row.
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        if ("costobject".equals(entryField)) {
                            // A null source value becomes 0L so the cache lookup still gets an id.
                            // The cost object is kept only when its billstatus is "C"; otherwise
                            // the field is cleared.
                            Object costObjectId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));
                            if (costObject != null && "C".equals(costObject.getString("billstatus"))) {
                                row.set(entryField, costObject);
                            } else {
                                row.set(entryField, null);
                            }
                        } else if ("workhour".equals(entryField)) {
                            // When the source path mentions repactivity, the value comes from the
                            // fixed property "repactivityunit" instead of the mapped path.
                            if (sourceField.contains("repactivity")) {
                                row.set(entryField, bizBill.get("repactivityunit"));
                            } else {
                                row.set(entryField, bizBill.get(sourceField));
                                row.set(entryField + "_id", bizBill.get(sourceField));
                            }
                        } else if ("material".equals(entryField)) {
                            // Only for this adjustment bill type, under the BIZTYPE_PZ calc method
                            // and with this exact source path, the value is treated as a
                            // manufacture entry id and translated through manuToMaterialMap; an
                            // unmapped id sets null.
                            if (sourceBillEntity.equals("sfc_reportresource_adjust")
                                    && CostObjectEnum.BIZTYPE_PZ.getValue().equals(this.collConfig.getString("calmethod"))
                                    && sourceField.equals("sumentry.manufactureentryid")
                            ) {
                                row.set(entryField, manuToMaterialMap.get(bizBill.get(sourceField)));
                                row.set(entryField + "_id", manuToMaterialMap.get(bizBill.get(sourceField)));
                            } else {
                                row.set(entryField, bizBill.get(sourceField));
                                row.set(entryField + "_id", bizBill.get(sourceField));
                            }
                        } else {
                            row.set(entryField, bizBill.get(sourceField));
                        }
                    } else if ("costcenter".equals(costField)) {  // 资源耗用单成本中心字段
                        // Resolves the cost center from the source bill, passing the bookdate
                        // source field found earlier as the date field.
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, this.context.getCostCenterSourceDataMap(),
                                null, sourceDateField, this.costCenterTypeAndSourceFieldMap);
                        // 判断成本中心是否属于归集源单类型
                        Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                        Boolean isOldUser = this.context.isOldUser();
                        // For old users, a resolved cost center missing from the id list for this
                        // source bill type ends the whole conversion. Nothing is added to the
                        // result, so the bill is skipped silently. A null cost center passes the
                        // check.
                        if (isOldUser) {
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            if (costCenter != null &&
                                    !ccsIds.contains(costCenter.getLong("id"))) {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                return;
                            }
                        }
                        resourceBill.set(costField, costCenter);
                    } else if ("resource".equals(costField)) {
                        // The resource is written both as the object property and as its "_id"
                        // companion.
                        resourceBill.set(costField, bizBill.get(sourceField));
                        resourceBill.set(costField + "_id", bizBill.get(sourceField));
                    } else {
                        resourceBill.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":  //公式字段
                    String formulaStr = field.getString("formula");
                    // A row with no formula is skipped; continue here moves on to the next mapping
                    // row, not just out of the switch.
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }
                    // The field names the formula refers to are looked up by cost field and passed
                    // in as its variables.
                    Set<String> formulaFields = this.formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "ResourceUseTransfer_1", "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        // A formula failure records a message naming the field and the exception,
                        // then abandons this source bill without a target.
                        return;
                    }
                    // A null result leaves the target field untouched rather than clearing it.
                    if (value == null) {
                        continue;
                    }
                    if (costField != null && costField.contains(".")) { // 分录字段
                        String entryEtity = costField.split("\\.")[0]; // 分录
                        String entryField = costField.split("\\.")[1]; // 分录字段
                        DynamicObjectCollection entryObjects = resourceBill.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, value);
                    } else {
                        resourceBill.set(costField, value);
                    }
                    break;
                case "2":  //基础资料值

                    if (costField != null && costField.contains(".")) { // 分录字段
                        String entryEtity = costField.split("\\.")[0]; // 分录
                        String entryField = costField.split("\\.")[1]; // 分录字段
                        DynamicObjectCollection entryObjects = resourceBill.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if (CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.addNew();
                        } else {
                            row = entryObjects.get(0);
                        }
                        // For fixed values, a cost object entry field gets the whole base-data
                        // object, while other entry fields get only its id.
                        if ("costobject".equals(entryField)) {
                            row.set(entryField, field.get("sourcedata"));
                        } else {
                            row.set(entryField, field.get("sourcedata_id"));
                        }
                    } else {
                        if ("costcenter".equals(costField)) {
                            Map<String, List<Long>> billRangeMap = this.context.getBillRangeMap();
                            Boolean isOldUser = this.context.isOldUser();
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                // Same range check as for a mapped cost center, but it uses the
                                // fixed cost center's id, and it applies only when a fixed value
                                // is set.
                                long costCenterId = field.getLong("sourcedata_id");
                                if (field.get("sourcedata") != null && !ccsIds.contains(costCenterId)) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                    return;
                                }
                            }
                            resourceBill.set(costField, field.get("sourcedata"));
                        } else {
                            // Other header fields get only the id; the resource field also fills
                            // its "_id" companion.
                            resourceBill.set(costField, field.get("sourcedata_id"));
                            if ("resource".equals(costField)) {
                                resourceBill.set(costField + "_id", field.get("sourcedata_id"));
                            }
                        }
                    }
                    break;
            }
        }
        // These header values are set after mapping, so they overwrite any mapped values with the
        // same names.
        resourceBill.set("appnum", this.context.getParam().getAppnum());
        resourceBill.set("srcbillid", bizBill.get("id"));
        // Source entry id priority: subentryId when the flag is set and the property exists, then
        // entryId, then the bill's own id. A source with neither property gets srcentryid equal to
        // srcbillid.
        Object srcEntryId = null;
        if (!CadEmptyUtils.isEmpty(entryName) && bizBill.containsProperty("subentryId")) {
            srcEntryId = bizBill.get("subentryId");
        }
        if (srcEntryId == null) {
            if (bizBill.containsProperty("entryId")) {
                srcEntryId = bizBill.get("entryId");
            } else {
                srcEntryId = bizBill.get("id");
            }
        }
        resourceBill.set("srcentryid", srcEntryId);
        resourceBill.set("org_id", this.context.getParam().getCalOrgId());
        resourceBill.set("org", this.context.getParam().getCalOrgId());
        resourceBill.set("billstatus", "C");
        resourceBill.set("collconfig", this.collConfig.getLong("id"));
        // 单据编号
        String enTrySeq = bizBill.containsProperty("entryseq") ? bizBill.getString("entryseq") : "";
        String subEnTrySeq = bizBill.containsProperty("subentryseq") ? bizBill.getString("subentryseq") : "";
        resourceBill.set("billno", bizBill.getString("billno").concat("-").concat(enTrySeq).concat("-").concat(subEnTrySeq));
        resourceBill.set("srcbilltype", bizBill.getString("billtype"));
        resourceBill.set("source", "CONFIG");
        // The audit date is copied only when the mapping has not already filled it.
        if (resourceBill.get("nsrcauditdate") == null) {
            resourceBill.set("nsrcauditdate", bizBill.getDate("auditdate"));
        }
        //价格取数日期
        if ("pom_mftorderreport".equals(sourceBillEntity)
                || "om_processreport".equals(sourceBillEntity)
                || "sfc_reportresource_adjust".equals(sourceBillEntity)
                || "sfc_processreportbill".equals(sourceBillEntity)) {
            resourceBill.set("pricedate", DateUtils.getPriceDate(bizBill.getDate("auditdate"), bizBill.getDate("bookdate")));
        }
        // Reaching here is the only path apart from the plugin branch that records a target for
        // this source bill.
        result.getSrcAndTargetBillsMap().put(bizBill, resourceBill);
    }

}
