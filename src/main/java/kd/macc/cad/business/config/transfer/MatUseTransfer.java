/*
 * Turns one material-consumption source row (bizBill) into an "aca_matalloc" object, either
 * through a configured plugin or by applying each field-mapping entry in turn. doTransfer runs per
 * row and stores each source/target pair in the result map; doTransferAfter then runs once over
 * all targets, loads each material's version and auxiliary-property flags into the context's
 * shared property map, and clears or replaces matversion and auxpty from them. It relies on
 * inherited state: fieldMappingEntryColl, collConfig, context, formulaFieldMap and
 * costCenterTypeAndSourceFieldMap.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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

public class MatUseTransfer extends AbstractBillTransfer {

    private static final Log logger = LogFactory.getLog(MatUseTransfer.class);

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        logger.info("材料耗用转换");
        // With no mapping entries, the result map gets no entry for this bill.
        if (CadEmptyUtils.isEmpty(fieldMappingEntryColl)) {
            logger.info("fieldMappingEntryColl = 空");
            return;
        }
        // 配置了转换插件的从这里执行
        String policyclass = collConfig.getString("plugin");
        logger.info("policyclass = {}", policyclass);
        // The plugin path returns early, so none of the mapping rules or the billno, period and
        // matcollect settings below are applied for it.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPluginForEca(bizBill, collConfig,
                    fieldMappingEntryColl, context);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }

        // The bizdate mapping is looked up before the main loop so the cost-center lookup in case
        // "0" has its date field whatever the entry order; it stays "" when no entry maps bizdate.
        String sourceDateField = "";
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bizdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        // 创建实体对象
        DynamicObject matAlloc = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            Map<String, Object> msg;
            // "0" copies a source field, "1" evaluates a formula, "2" uses a fixed value, and any
            // other code is ignored; selectvalue must be non-null, since switching on a null
            // String throws NullPointerException.
            switch (selectvalue) {
                // 源字段
            case "0":
                if ("costcenter".equals(costField)) {
                    // The cost center is resolved from the source bill using the context's
                    // cost-center source data and the bizdate source field found above.
                    DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                            this.context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                    matAlloc.set(costField, costCenter);
                } else if ("material".equals(costField)) {
                    // 物料字段需要设置两个字段
                    matAlloc.set(costField, bizBill.get(sourceField));
                    matAlloc.set(costField + "_id", bizBill.get(sourceField));
                } else {
                    matAlloc.set(costField, bizBill.get(sourceField));
                }
                break;
            // 计算（excel）
            case "1":
                String formulaStr = field.getString("formula");
                // 计算公式不存在，直接跳过
                if (CadEmptyUtils.isEmpty(formulaStr)) {
                    break;
                }
                // The formula's referenced fields come from formulaFieldMap keyed by cost field,
                // and may be null when none were registered.
                Set<String> formulaFields = formulaFieldMap.get(costField);
                Object value = null;
                try {
                    value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                } catch (Exception e) {
                    msg = new HashMap<>(2);
                    msg.put("tip",
                            String.format(
                                    ResManager.loadKDString("字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确。错误信息：%2$s。",
                                            "MatUseTransfer_1", "macc-cad-business", new Object[0]),
                                    costField, e));
                    result.getErrorMsgList().add(msg);
                    // A failed formula aborts the whole bill: the message is recorded and this
                    // return skips adding the bill to the result map, whereas a null value below
                    // only skips this one field.
                    return;
                }
                // 不满足计算公式，value为空，进入下个循环
                if (null == value) {
                    break;
                }
                matAlloc.set(costField, value);
                break;
            // 设定值
            case "2":
                // For fixed values the cost center takes the whole sourcedata object, while every
                // other field takes its id.
                if ("costcenter".equals(costField)) {
                    matAlloc.set(costField, field.get("sourcedata"));
                } else {
                    matAlloc.set(costField, field.get("sourcedata_id"));
                }
                break;
            default:
                break;
            }
        }
        // 单据编号
        matAlloc.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")));
        matAlloc.set("period", context.getParam().getCurPeriodId());
        logger.info("MatAllcoProp.MATCOLLECT = {}", bizBill.getLong("id"));
        // matcollect and matusesrcbillentryid link the target back to the source header id and
        // source entry id.
        matAlloc.set("matcollect", bizBill.getLong("id"));
        matAlloc.set("matusesrcbillentryid", bizBill.getLong("entryId"));
        result.getSrcAndTargetBillsMap().put(bizBill, matAlloc);
    }

    @Override
    public void doTransferAfter(BillTransferResult result) {
        super.doTransferAfter(result);
        // 补充设置版本、辅助属性
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> materials = srcMap.values();

        Set<Long> materialIds = new HashSet<>(10);
        // 收集有物料且有版本或辅助属性的物料id
        for (DynamicObject useMaterial : materials) {
            // A material is collected only when it is set and auxpty or matversion is non-empty;
            // e.g. material 5 with auxpty 0 and matversion 0 is skipped.
            if (!CadEmptyUtils.isEmpty(useMaterial.getLong("material")) && !(CadEmptyUtils.isEmpty(useMaterial.getLong("auxpty"))
                    && CadEmptyUtils.isEmpty(useMaterial.getLong("matversion")))) {
                materialIds.add(useMaterial.getLong("material"));
            }
        }

        if (CadEmptyUtils.isEmpty(materialIds)) {
            return;
        }

        QFilter idQf = new QFilter("id", "in", materialIds);
        // 查询出所有物料的版本和辅助属性信息
        DataSet matObj = QueryServiceHelper.queryDataSet("materials", "bd_material",
                "id,isenablematerialversion,isuseauxpty", new QFilter[] {idQf}, null);
        // Each material's two flags are stored in the context map keyed by id, where setVersion
        // and setAuxpty look them up.
        for (Row row : matObj) {
            Map<String, Boolean> propMap = new HashMap<>(2);
            propMap.put("isenablematerialversion", row.getBoolean("isenablematerialversion"));
            propMap.put("isuseauxpty", row.getBoolean("isuseauxpty"));
            this.context.getMatPropMap().put(row.get("id"), propMap);
        }
        // The assist map for these materials in the calculation org is passed through to the
        // effective-auxpty computation.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, this.context.getParam().getCalOrgId());
        // Caches the resolved auxpty per material/auxpty pair for this pass only.
        Map<String, Long> auxptyMap = new HashMap<>(10);
        for (DynamicObject useMaterial : materials) {
            // Targets without a set material still reach the setters, which return at once on a
            // null material id.
            if (!CadEmptyUtils.isEmpty(useMaterial.getLong("matversion"))) {
                setVersion(useMaterial, useMaterial.get("material"), this.context.getMatPropMap());
            }

            if (!CadEmptyUtils.isEmpty(useMaterial.getLong("auxpty"))) {
                setAuxpty(useMaterial, useMaterial.get("material"), useMaterial.getLong("auxpty"),
                        this.context.getMatPropMap(), auxptyMap, materialMap);
            }
        }
    }

    // 设置版本
    private void setVersion(DynamicObject row, Object materialId, Map<Object, Map<String, Boolean>> matPropMap) {
        if (materialId == null) {
            return;
        }
        // 计算属性
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }

        // The version is cleared to 0 when the material has versions disabled or no properties
        // were loaded for it; otherwise it is kept.
        if (matProp != null) {
            // 判断物料是否启用版本
            if (!matProp.get("isenablematerialversion")) {
                row.set("matversion", 0L);
            }
        } else {
            row.set("matversion", 0L);
        }
    }

    // 设置辅助属性
    private void setAuxpty(DynamicObject row, Object materialId, Long auxptyId,
            Map<Object, Map<String, Boolean>> matPropMap, Map<String, Long> auxptyMap, Map<Long, Boolean> materialMap) {
        if (materialId == null) {
            return;
        }

        // The cache key joins material and auxpty ids, e.g. material 100 with auxpty 200 gives
        // "100@200".
        String key = String.format("%s@%s", materialId, auxptyId);
        // A cached result is reused, skipping the material and auxpty loads below.
        if (auxptyMap.containsKey(key)) {
            row.set("auxpty", auxptyMap.get(key));
            return;
        }

        // 计算属性
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }

        if (matProp != null) {
            Long effectCostAuxpty = 0L;
            // 判断物料是否启用辅助属性
            if (!matProp.get("isuseauxpty")) {
                row.set("auxpty", 0L);
                auxptyMap.put(key, effectCostAuxpty);
            } else {
                // 物料对象
                DynamicObject matObj = CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                // 辅助属性对象
                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId, "bd_flexauxprop");
                // The effective cost auxpty is derived from the material, the loaded auxpty
                // object, the assist map and the configured calmethod, then cached and set.
                effectCostAuxpty = CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty, materialMap, collConfig.getString("calmethod"));
                auxptyMap.put(key, effectCostAuxpty);
                row.set("auxpty", effectCostAuxpty);
            }
        }
        else {
            // Without loaded properties auxpty is cleared, and nothing is cached, so the same pair
            // is checked again on its next row.
            row.set("auxpty", 0L);
        }
    }
}
