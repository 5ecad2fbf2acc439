/*
 * Turns one source business bill row into a material-use collection bill for cost accounting, then
 * corrects the material version and auxiliary property on the resulting bills. doTransfer either
 * hands the row to a configured plugin or builds the target field by field from the inherited
 * mapping entries. Each mapping is applied as a direct copy ("0"), an evaluated formula ("1") or a
 * configured default ("2"), and the source/target pair is then registered in the result map.
 * doTransferAfter reads that map, queries bd_material flags once into the shared context map, and
 * uses setVersion and setAuxpty to clear or replace each bill's first entry row values. A source
 * row for which doTransfer returns early gets no target in the map, so it is not collected.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class MaterialsUseTransfer extends AbstractBillTransfer {

    private Log logger = LogFactory.getLog(MaterialsUseTransfer.class);

    /**
     * Builds at most one target per call. It returns without registering anything when bizBill is
     * null, when an old-user cost center is outside the allowed range, or when a formula throws;
     * in the formula case an error message is also added to the result.
     */
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        if (bizBill == null) {
            return;
        }

        // A non-empty plugin setting skips all mapping below. The plugin's bill is registered as
        // returned, with none of the header stamping done further down.
        String policyclass = collConfig.getString("plugin");
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            //配置插件扩展采集
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }

        // App number "aca" selects aca_matusecollect, and any other app number falls back to
        // sca_matusecollect.
        String entity = "sca_matusecollect";
        if ("aca".equals(context.getParam().getAppnum())) {
            entity = "aca_matusecollect";
        }

        // The source field mapped to bookdate is found first because the cost center lookup needs
        // it, and that lookup may happen before the bookdate mapping is reached. It stays empty
        // when no mapping targets bookdate.
        String sourceDateField = "";
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        DynamicObject materialBill = BusinessDataServiceHelper.newDynamicObject(entity);

        String sourceBillEntity = this.collConfig.getString("sourcebill.id");

        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            // Values other than "0", "1" or "2" match no case, so that mapping entry is silently
            // ignored.
            switch (selectvalue) {
                case "0": {//映射字段
                    // A cost field in the form "entryentity.material" splits into the entry
                    // collection "entryentity" and the row field "material". Fields without a dot
                    // go on the bill header.
                    if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = materialBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        // Row 0 is reused by every entry mapping, so all entry-level values of one
                        // source row land in a single entry row.
                        if (!CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.get(0);
                        } else {
                            row = entryObjects.addNew();
                        }

                        // Only these seven inventory source bill types carry a rework flag on
                        // their entry, so it is copied just for them.
                        if ("im_materialreqoutbill".equals(sourceBillEntity) || "im_mdc_mftproorder".equals(sourceBillEntity)
                                || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity)
                                || "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity)
                                || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                            row.set("isrework", bizBill.getBoolean("billentry.isrework"));
                        }
                        // Set on every entry mapping. Repeating it is harmless because the value
                        // is always the same source entry id.
                        row.set("sourcebillentryid", bizBill.get("entryId"));

                        if ("costobject".equals(entryField)) {
                            // A null source value becomes 0L. The cost object is kept only if it
                            // loads and its billstatus is "C"; otherwise the field is explicitly
                            // cleared.
                            Object costObjectId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            DynamicObject costObject = null;
                            if (!CadEmptyUtils.isEmpty(String.valueOf(costObjectId))) {
                                costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));// 成本对象
                            }
                            if (costObject != null && "C".equals(costObject.getString("billstatus"))) {//判断是否已审核
                                row.set(entryField, costObject);
                            } else {
                                row.set(entryField, null);
                            }
                        } else if ("material".equals(entryField)) {
                            // Material is written both as the reference and as its _id so either
                            // form is populated for later reads.
                            row.set(entryField, bizBill.get(sourceField));
                            row.set(entryField + "_id", bizBill.get(sourceField));
                        } else {
                            row.set(entryField, bizBill.get(sourceField));
                        }
                    } else {
                        if ("costcenter".equals(costField)) {
                            // Resolves the cost center from the source bill, using the bookdate
                            // source field found above together with the context's cost center
                            // source data.
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField, this.costCenterTypeAndSourceFieldMap);
                            Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                            Boolean isOldUser = context.isOldUser();
                            // For old users, the resolved cost center must appear in the id list
                            // configured for this source bill type. Returning here drops the whole
                            // row, while a null cost center passes the check.
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                if (costCenter != null && !ccsIds.contains(costCenter.getLong("id"))) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                    return;
                                }
                            }
                            materialBill.set(costField, costCenter);
                        } else {
                            materialBill.set(costField, bizBill.get(sourceField));
                        }
                    }
                    break;
                }
                case "1": {//自定义公式
                    String formulaStr = field.getString("formula");
                    // An empty formula leaves the target field untouched rather than writing null.
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        break;
                    }
                    // The fields referenced by this cost field's formula are passed to the formula
                    // evaluator together with the source bill.
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // A formula failure is reported with the field name and exception, and the
                        // whole source row is dropped rather than half-filled.
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "MaterialsUseTransfer_1", "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }

                    // A null formula result leaves the field unset, so a later mapping or default
                    // can still fill it.
                    if (value == null) {
                        break;
                    }
                    if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = materialBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        if (!CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.get(0);
                        } else {
                            row = entryObjects.addNew();
                        }
                        row.set("sourcebillentryid", bizBill.get("entryId"));
                        row.set(entryField, value);
                    } else {
                        materialBill.set(costField, value);
                    }
                    break;
                }
                case "2": {//配置默认值
                    if (costField != null && costField.contains(".")) {
                        String entryEntity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = materialBill.getDynamicObjectCollection(entryEntity);
                        DynamicObject row;
                        if (!CadEmptyUtils.isEmpty(entryObjects)) {
                            row = entryObjects.get(0);
                        } else {
                            row = entryObjects.addNew();
                        }
                        row.set("sourcebillentryid", bizBill.get("entryId"));
                        // For a default value, the cost object gets the full configured object,
                        // while every other entry field gets only its id.
                        if ("costobject".equals(entryField)) {
                            row.set(entryField, field.get("sourcedata"));
                        } else {
                            row.set(entryField, field.get("sourcedata_id"));
                        }

                    } else {
                        if ("costcenter".equals(costField)) {
                            Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                            Boolean isOldUser = context.isOldUser();
                            if (isOldUser) {
                                List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                // The default cost center id is checked against the same old-user
                                // range, but only when a default object is actually configured.
                                long costCenterId = field.getLong("sourcedata_id");
                                if (field.get("sourcedata") != null && !ccsIds.contains(costCenterId)) {
                                    logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                    return;
                                }
                            }
                            materialBill.set(costField, field.get("sourcedata"));
                        } else {
                            materialBill.set(costField, field.get("sourcedata_id"));
                        }
                    }
                    break;
                }
            }
        }

        // Header fields are stamped after all mappings and override any mapping to the same names.
        // They include app number, source id, calculation org, status "C", the collection config,
        // and billno as source billno plus "-" plus entry seq (for example "MR001-3").
        materialBill.set("appnum", context.getParam().getAppnum());
        materialBill.set("sourcebillid", bizBill.get("id"));

        //计算组织
        materialBill.set("org_id", context.getParam().getCalOrgId());
        materialBill.set("org", context.getParam().getCalOrgId());

        //单据状态
        materialBill.set("billstatus", "C");
        //采集方案
        materialBill.set("collconfig", this.collConfig.getLong("id"));

        //单号
        materialBill.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")));
        //源单类型
        materialBill.set("srcbilltype", bizBill.getString("billtype"));

        // The audit date is only a fallback, so a mapped nsrcauditdate is kept.
        if (materialBill.get("nsrcauditdate") == null) {
            materialBill.set("nsrcauditdate", (bizBill.getDate("auditdate")));
        }

        //来源
        materialBill.set("source", "CONFIG");

        if ("im_materialreqoutbill".equals(sourceBillEntity) || "im_mdc_mftproorder".equals(sourceBillEntity)
                || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity)
                || "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity)
                || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
            // For the seven inventory source types, srcauditdate is derived by
            // DateUtils.getPriceDate from the audit and book dates.
            materialBill.set("srcauditdate", DateUtils.getPriceDate(bizBill.getDate("auditdate"), bizBill.getDate("bookdate")));
        }
        // Registration is what makes the bill count as collected. doTransferAfter later reads this
        // same map.
        result.getSrcAndTargetBillsMap().put(bizBill, materialBill);
    }

    @Override
    public void doTransferAfter(BillTransferResult result) {

        // Runs the base post-processing before the version and auxiliary property correction.
        super.doTransferAfter(result);

        /**
         * 按物料档案校正分录的辅助属性和版本号
         */
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> materials = srcMap.values();
        Set<Long> materialIds = new HashSet<>(10);
        for (DynamicObject useMaterial : materials) {
            DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }
            DynamicObject row = entryentity.get(0);
            // Only rows with a material and a non-zero auxpty or matversion need material flags;
            // every other row is left as is.
            if (CadEmptyUtils.isEmpty(row.getLong("material")) ||
                    (CadEmptyUtils.isEmpty(row.getLong("auxpty")) && CadEmptyUtils.isEmpty(row.getLong("matversion")))) {
                continue;
            }
            materialIds.add(row.getLong("material"));//物料
        }

        // With nothing to correct, the material query and both passes are skipped.
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return;
        }
        QFilter idQf = new QFilter("id", "in", materialIds);
        // A single query fetches both flags for all collected materials. The flags are cached in
        // the context keyed by material id and shared with setVersion and setAuxpty.
        DataSet matObj = QueryServiceHelper.queryDataSet("materials", "bd_material",
                "id,isenablematerialversion,isuseauxpty", new QFilter[]{idQf}, null);
        for (Row row : matObj) {
            Map<String, Boolean> propMap = new HashMap<>(2);
            propMap.put("isenablematerialversion", row.getBoolean("isenablematerialversion"));
            propMap.put("isuseauxpty", row.getBoolean("isuseauxpty"));
            context.getMatPropMap().put(row.get("id"), propMap);
        }

        // Per-material data for the calculation org, passed through to the effective auxiliary
        // property calculation.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, context.getParam().getCalOrgId());
        // Caches results across rows under the key "material@auxpty", so repeated combinations
        // avoid reloading.
        Map<String, Long> auxptyMap = new HashMap<>(10);

        for (DynamicObject useMaterial : materials) {
            DynamicObjectCollection entryentity = useMaterial.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }
            DynamicObject row = entryentity.get(0);
            if (CadEmptyUtils.isEmpty(row.getLong("material"))) {//物料
                continue;
            }
            /**
             * 如果未启用版本号，但versionid不为零的场景，设置matversion=0（空）
             * 其余情况保留原样
             */
            if (CadEmptyUtils.isEmpty(row.getLong("matversion"))) {//版本号
            } else {
                // A zero version is left alone; only a non-zero version is checked against the
                // material's flag.
                setVersion(row, row.get("material"), context.getMatPropMap());
            }

            /**
             * 如果启用辅助属性，取有效的成本辅助属性
             * 如果未启用辅助属性，但auxpty不为零的场景，设置auxpty=0（空）
             */
            if (CadEmptyUtils.isEmpty(row.getLong("auxpty"))) {//物料属性
            } else {
                // A zero auxpty is left alone; only a non-zero one is validated or replaced.
                setAuxpty(row, row.get("material"), row.getLong("auxpty"), context.getMatPropMap(), auxptyMap, materialMap);
            }
        }
    }

    /**
     * 物料未启用版本号或无物料属性时，清空分录的版本号
     *
     * @param row
     * @param materialId
     * @param matPropMap
     */
    private void setVersion(DynamicObject row, Object materialId,
                            Map<Object, Map<String, Boolean>> matPropMap) {
        // The version is cleared when the material returned no flags or has versioning disabled.
        // It is kept only when isenablematerialversion is true.
        if (materialId == null) {
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null) {
            if (!matProp.get("isenablematerialversion")) {
                row.set("matversion", 0L);
            }
        } else {
            row.set("matversion", 0L);
        }
    }

    /**
     * 设置分录的辅助属性：未启用辅助属性时清空，启用时取有效的成本辅助属性，
     * 按“物料@辅助属性”缓存结果
     *
     * @param row
     * @param materialId
     * @param auxptyId
     * @param matPropMap
     * @param auxptyMap
     * @param materialMap
     */
    private void setAuxpty(DynamicObject row, Object materialId, Long auxptyId,
                           Map<Object, Map<String, Boolean>> matPropMap, Map<String, Long> auxptyMap, Map<Long, Boolean> materialMap) {
        if (materialId == null) {
            return;
        }
        // For example, material 1001 with auxpty 55 gives the key "1001@55".
        String key = String.format("%s@%s", materialId, auxptyId);
        // On a cache hit the earlier result is reused without loading the material or auxpty
        // again.
        if (auxptyMap.containsKey(key)) {
            row.set("auxpty", auxptyMap.get(key));
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null) {
            Long effectCostAuxpty = 0L;
            // Auxiliary properties are disabled for this material, so the value is cleared and 0
            // is cached for the key.
            if (!matProp.get("isuseauxpty")) {
                row.set("auxpty", 0L);
                auxptyMap.put(key, effectCostAuxpty);
            } else {
                // Auxiliary properties are enabled, so the material and flex auxpty are loaded and
                // the effective cost auxpty is computed with the config's calmethod. The result is
                // cached and written to the row.
                DynamicObject matObj = CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId, "bd_flexauxprop");
                effectCostAuxpty = CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty, materialMap, collConfig.getString("calmethod"));
                auxptyMap.put(key, effectCostAuxpty);
                row.set("auxpty",effectCostAuxpty);
            }

        } else {
            // A material with no queried flags gets its auxpty cleared, and this outcome is not
            // cached.
            row.set("auxpty", 0L);
        }
    }
}
