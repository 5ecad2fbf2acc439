/*
 * Turns source business-bill rows into cost-object records and then adjusts the whole batch.
 * doTransfer runs once per source row: it either hands the row to a configured plugin or builds a
 * cad_costobject from the field-mapping entries. It stores the pair in the result's
 * source-to-target map. doTransferAfter reads that map. For the "sca" app it marks tracknumber and
 * configuredcode to be set to null in the noupdatecostfields JSON wherever the material's
 * inventory info on the matching inventory org matches a fixed strategy id. It then may switch
 * product type A to B, and finally normalises bomversion and auxpty from material flags before
 * replacing each material id with its loaded row.
 */
package kd.macc.cad.business.config.transfer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务单据转换成成本对象
 *
 */
public class CostObjectTransfer extends AbstractBillTransfer {

    /**
     * Shared by every instance; records the collected key set and the entry ids marked for
     * clearing.
     */
    private static Log logger = LogFactory.getLog(CostObjectTransfer.class);

    /**
     * Works on the map that doTransfer filled, whose keys are source rows and values are cost
     * objects; the key set and values are views of that same map, so edits to the objects remain
     * visible through the result.
     */
    @Override
    public void doTransferAfter(BillTransferResult result) {
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> probills = srcMap.keySet();
        Collection<DynamicObject> costobjects = srcMap.values();

        //输入：sbentry&tostrategy:空值不更新
        if ("sca".equals(context.getParam().getAppnum())) {
            Set<String> sbentryToTrackStSets = Sets.newHashSetWithExpectedSize(10);
            List<DynamicObject> list = new ArrayList<>(10);

            // Caches manufacturing org to inventory org so each repeated manuorg reuses the first
            // lookup; a null lookup result is fetched again because get cannot tell it from a
            // missing entry.
            Map<Long,Long> manuorgToStMap = Maps.newHashMapWithExpectedSize(10);
            for (DynamicObject costobjectDyn : costobjects) {
                if (costobjectDyn == null) {
                    continue;
                }
                Long trackNumber = costobjectDyn.getLong("tracknumber");
                Long configuredCode = costobjectDyn.getLong("configuredcode");
                // A cost object with neither a tracknumber nor a configuredcode has nothing to
                // clear, so it is left out.
                if (CadEmptyUtils.isEmpty(trackNumber) && CadEmptyUtils.isEmpty(configuredCode)) {
                    continue;
                }
                Long material = costobjectDyn.getLong("material");
                Long bizId = costobjectDyn.getLong("probill");
                Long manuorgId = costobjectDyn.getLong("manuorg");
                // All three parts of the key must be present, otherwise no key can be built.
                if (CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(bizId) || CadEmptyUtils.isEmpty(manuorgId)) {
                    continue;
                }
                Long stOrgId = manuorgToStMap.get(manuorgId);
                if (stOrgId == null) {
                    stOrgId = OrgHelper.getInvOrgIdByProduce(manuorgId);
                    manuorgToStMap.put(manuorgId, stOrgId);
                }
                // Without an inventory org for this manufacturing org there is no material
                // inventory info to check.
                if(CadEmptyUtils.isEmpty(stOrgId)){
                    continue;
                }
                //key:物料id，到单据分录id，到库存组织id
                sbentryToTrackStSets.add(String.format("%s@%s@%s",material,bizId,stOrgId));
                list.add(costobjectDyn);
            }
            // The two calls below read the same key set and may both mark one cost object; the
            // second merges its field into whatever JSON the first wrote.
            logger.info("CostObjectTransfer->doTransferAfter->sbentryToTrackStSets:{}", sbentryToTrackStSets);

            //单据是否启用了跟踪号
            this.setBillEnableTracknumber(list, sbentryToTrackStSets);
            //单据是否启用了配置号
            this.setBillEnableConfigcode(list, sbentryToTrackStSets);
        }


        //参数开启时，将产品性质为联产品(A)的改为副产品(B)
        setProductTypeJoinToSide(costobjects, probills);

        //处理辅助属性和物料版本，按照计算组织、物料、转换类型进行判断是否为有效维度
        dealAuxptyVeison(costobjects);
    }

    /**
     * The switch lives in the cad_bgparam row keyed isProductTJoinToSide; when that row is missing
     * the default "0" applies and nothing changes.
     */
    private void setProductTypeJoinToSide(Collection<DynamicObject> costobjects, Collection<DynamicObject> probills) {
        String val = "0";
        QFilter filter = new QFilter("key", "=", "isProductTJoinToSide");
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[] {filter});
        if (param != null) {
            val = param.getString("value");
        }
        // Any value other than "1", including null, leaves product types untouched.
        if (!"1".equals(val)) {
            return;
        }
        logger.info("成本对象引入时设置联产品为副产品处理");

        for (DynamicObject costobjectDyn : costobjects) {
            String productType = costobjectDyn.getString("producttype");
            if ("A".equals(productType)) {
                costobjectDyn.set("producttype", "B");
            }
        }

        // Source rows are changed as well, so the source and target keep the same product type.
        for (DynamicObject dyn : probills) {
            String productType = dyn.getString("producttype");
            if ("A".equals(productType)) {
                dyn.set("producttype", "B");
            }
        }
    }

    /**
     * 根据输入、输出维度“跟踪号”更新成本对象对应的物料是否启用跟踪号
     *
     * @param bills 成本对象单据列表
     * @param sbentryToTrackStSets 物料id@单据分录id@库存组织id 集合
     */
    private void setBillEnableTracknumber(List<DynamicObject> bills,Set<String> sbentryToTrackStSets){
        // With no keys there are no materials to query, so it returns before any lookup.
        if (sbentryToTrackStSets.isEmpty()) {
            return;
        }
        // Splits each key into two indexes. For example "100@200@300" and "100@201@300" give
        // "100@300" → [200, 201] and 300 → {100}.
        Map<String ,List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long,Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);
        for (String sbentryToTrackSt : sbentryToTrackStSets) {
            String[] arr = sbentryToTrackSt.split("@");
            // Keys built in doTransferAfter always have three numeric parts; the length check only
            // guards the index access.
            if(arr.length>=3){
                matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0],arr[2]),t->new ArrayList<>()).add(Long.valueOf(arr[1]));
                stToMaterials.computeIfAbsent(Long.valueOf(arr[2]),t->new HashSet<>(10)).add(Long.valueOf(arr[0]));
            }
        }
        //物料@库存组织 集合，即物料在该库存组织上不启用跟踪号
        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
        //根据库存组织和物料查询出不启用跟踪号的物料
        for (Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
            // Runs one query per inventory org, limited to that org's materials and to inventory
            // info whose manustrategy no-update dimension list holds this fixed id. The
            // configured-code pass uses a different id.
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1297144009797647360L);
            filter.and("masterid", "in",stentry.getValue());
            //对应的物料在该库存组织不启用跟踪号
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stentry.getKey(), filter, "createorg,masterid material");
            for (DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                // Rebuilt as "material@org" so it can be matched against the keys of
                // matTobizEntryIdMap.
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key);
            }
        }

        //获取到需要清理该值的成本对象单据分录内码集合
        Set<Long> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
        // A matched material@org marks every source entry id gathered under it. In the example
        // above, both 200 and 201 are marked.
        for(Map.Entry<String,List<Long>> entry : matTobizEntryIdMap.entrySet()){
            //物料在计算组织的库存组织中不启用跟踪号
            if(srcBillEntryKeys.contains(entry.getKey())){
                needClearEntryIds.addAll(entry.getValue());
            }
        }
        logger.info("跟踪号隔离维度处理，需要清理的业务单据分录id：{}", needClearEntryIds);

        // Cost objects are matched by their probill value, not by object identity, so every listed
        // cost object whose probill is a marked entry id is updated.
        for (DynamicObject bill : bills) {
            long srcBillEntryId = bill.getLong("probill");
            if (needClearEntryIds.contains(srcBillEntryId)) {
                String noupdatecostfields = bill.getString("noupdatecostfields");
                if (StringUtils.isEmpty(noupdatecostfields)) {
                    // First marker on this cost object, written directly as JSON with a single
                    // setnull field.
                    bill.set("noupdatecostfields", "{\"setnull\":[\"tracknumber\"]}");
                } else {
                    //合并之前的值
                    Set<String> nullFields = getNotUpdateFields(noupdatecostfields);
                    // Merges with the fields already listed. The set drops duplicates, so
                    // {"setnull":["configuredcode"]} becomes a list holding both names, and adding
                    // the same field again changes nothing.
                    nullFields.add("tracknumber");
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("setnull", nullFields);
                    bill.set("noupdatecostfields", jsonObj.toJSONString());
                }
            }
        }
    }

    /**
     * Returns a mutable set of the names in the "setnull" array; an empty string, a missing array
     * or an empty array all give an empty set that callers can add to.
     */
    private static Set<String> getNotUpdateFields(String noupdatecalfields){
        if(StringUtils.isEmpty(noupdatecalfields)){
            return new HashSet<>(10);
        }
        JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
        JSONArray arr = jsonObj.getJSONArray("setnull");
        if(arr==null || arr.isEmpty()){
            return new HashSet<>(10);
        }
        Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
        for(int i=0;i<arr.size();i++){
            nullFields.add(arr.getString(i));
        }
        return nullFields;
    }

    /**
     * 根据输入、输出维度“配置号”更新成本对象对应的物料是否启用配置号
     *
     * @param bills 成本对象单据列表
     * @param sbentryToTrackStSets 物料id@单据分录id@库存组织id 集合
     */
    private void setBillEnableConfigcode(List<DynamicObject> bills,Set<String> sbentryToTrackStSets){
        // Same steps as setBillEnableTracknumber, differing only in the fixed strategy id and the
        // field name configuredcode. Because it runs second, it merges into any tracknumber marker
        // already present.
        if (sbentryToTrackStSets.isEmpty()) {
            return;
        }
        Map<String ,List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long,Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);
        for (String sbentryToTrackSt : sbentryToTrackStSets) {
            String[] arr = sbentryToTrackSt.split("@");
            if(arr.length>=3){
                matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0],arr[2]),t->new ArrayList<>()).add(Long.valueOf(arr[1]));
                stToMaterials.computeIfAbsent(Long.valueOf(arr[2]),t->new HashSet<>(10)).add(Long.valueOf(arr[0]));
            }
        }
        //物料@库存组织 集合，即物料在该库存组织上不启用配置号
        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
        //根据库存组织和物料查询出不启用配置号的物料
        for (Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
            // Fixed id that selects inventory info for this pass, distinct from the one used in
            // the tracknumber pass.
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1721649779361985536L);
            filter.and("masterid", "in",stentry.getValue());
            //对应的物料在该库存组织不启用配置号
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stentry.getKey(), filter, "createorg,masterid material");
            for (DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key);
            }
        }

        //获取到需要清理该值的成本对象单据分录内码集合
        Set<Long> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
        for(Map.Entry<String,List<Long>> entry : matTobizEntryIdMap.entrySet()){
            //物料在计算组织的库存组织中不启用配置号
            if(srcBillEntryKeys.contains(entry.getKey())){
                needClearEntryIds.addAll(entry.getValue());
            }
        }
        logger.info("配置号隔离维度处理，需要清理的业务单据分录id：{}", needClearEntryIds);

        for (DynamicObject bill : bills) {
            long srcBillEntryId = bill.getLong("probill");
            if (needClearEntryIds.contains(srcBillEntryId)) {
                String noupdatecostfields = bill.getString("noupdatecostfields");
                if (StringUtils.isEmpty(noupdatecostfields)) {
                    // Starts a fresh marker when the tracknumber pass did not touch this cost
                    // object.
                    bill.set("noupdatecostfields", "{\"setnull\":[\"configuredcode\"]}");
                } else {
                    //合并之前的值
                    Set<String> nullFields = getNotUpdateFields(noupdatecostfields);
                    // Keeps any tracknumber entry from the earlier pass and adds configuredcode.
                    nullFields.add("configuredcode");
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("setnull", nullFields);
                    bill.set("noupdatecostfields", jsonObj.toJSONString());
                }
            }
        }
    }

    /**
     * Called once per source row. Without mapping entries no pair is stored, so this row yields no
     * cost object for doTransferAfter.
     */
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        if(CadEmptyUtils.isEmpty(fieldMappingEntryColl)){
            return;
        }
        String policyclass = collConfig.getString("plugin");
        // A configured plugin replaces the whole mapping loop; its result is stored as the target
        // unchanged.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig,
                    fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
        } else {
            // Finds the bookdate source field before the main loop, because the cost center lookup
            // needs it even when the costcenter entry comes earlier. It stays empty when no entry
            // maps bookdate.
            String sourceDateField = "";
            for (DynamicObject field : fieldMappingEntryColl) {
                String costField = field.getString("costfield");
                if ("bookdate".equals(costField)) {
                    sourceDateField = field.getString("sourcefield");
                    break;
                }
            }
            DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
            String sourceBillEntity = collConfig.getString("sourcebill.id");
            for (DynamicObject field : fieldMappingEntryColl) {
                String costField = field.getString("costfield");
                String sourceField = field.getString("sourcefield");
                String selectvalue = field.getString("selectvalue");
                // Values "0", "1" and "2" pick direct, formula and default values; any other value
                // leaves the cost field unset.
                switch (selectvalue) {
                    case "0":
                        // 取值方式：直取来源单据字段
                        if ("costcenter".equals(costField)) {
                            // 成本中心
                            // 生产工单或委外工单按工序时，按工序分录对应的工作中心取成本中心
                            if (("om_mftorder".equals(sourceBillEntity) || "pom_mftorder".equals(sourceBillEntity)) && bizBill.getBoolean("isprocedure")) {
                                // The map is held per collection config in the shared context.
                                Map<Long, Long> proEntryIdWorkCenterMap =
                                    context.getConfigProEntryIdWorkCenterMap().get(collConfig);
                                Long srcCostCenterSourceData = null;
                                if (!CadEmptyUtils.isEmpty(proEntryIdWorkCenterMap)) {
                                    srcCostCenterSourceData =
                                        proEntryIdWorkCenterMap.get(bizBill.getLong("entryId"));
                                    if (srcCostCenterSourceData == null) {
                                        // 按分录找不到时，按父节点查找
                                        srcCostCenterSourceData =
                                            proEntryIdWorkCenterMap.get(bizBill.getLong("pnodeId"));
                                    }
                                }
                                DynamicObject costCenter =
                                        CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                            context.getCostCenterSourceDataMap(), srcCostCenterSourceData, sourceDateField,  costCenterTypeAndSourceFieldMap);
                                costObject.set(costField, costCenter);
                            } else {
                                DynamicObject costCenter =
                                    CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                        context.getCostCenterSourceDataMap(), null, sourceDateField,
                                        costCenterTypeAndSourceFieldMap);
                                costObject.set(costField, costCenter);
                            }
                        } else if ("srcbillnumber".equals(costField)) {
                            // 输出维度“来源单据号”部分取值，需要带入源单分录号
                            costObject.set(costField, bizBill.get(sourceField));
                            // The source entry sequence goes into srcbillrow together with the
                            // bill number.
                            costObject.set("srcbillrow", bizBill.get("entryseq"));
                        } else if ("bomversion".equals(costField)) {
                            // BOM版本：来源字段为BOM时取单据上的bomversion
                            if(sourceField.contains("bomid")){
                                costObject.set(costField, bizBill.get("bomversion"));
                            } else {
                                costObject.set(costField, bizBill.get(sourceField));
                            }
                        } else {
                            costObject.set(costField, bizBill.get(sourceField));
                        }
                        break;
                    case "1":
                        // 取值方式：公式取值
                        String formulaStr = field.getString("formula");
                        if (CadEmptyUtils.isEmpty(formulaStr)) {
                            break;
                        }
                        // Fields referenced by this cost field's formula, prepared in
                        // formulaFieldMap and handed to the formula evaluator.
                        Set<String> formulaFields = formulaFieldMap.get(costField);
                        Object value = null;
                        try {
                            value =
                                CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                        } catch (Exception e) {
                            // A failing formula adds a message naming the cost field and the
                            // exception, then returns without storing the pair. The whole row is
                            // dropped, including fields already set.
                            Map<String, Object> msg = new HashMap<>(2);
                            msg.put("tip", String
                                .format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                                    "CostObjectTransfer_1", "macc-cad-business", new Object[0]), costField, e));
                            result.getErrorMsgList().add(msg);
                            return;
                        }
                        // A formula that yields null leaves the field unset rather than writing
                        // null.
                        if (value == null) {
                            break;
                        }
                        costObject.set(costField, value);
                        break;
                    case "2":
                        // 取值方式：默认值
                        if ("costcenter".equals(costField)) {
                            costObject.set(costField, field.get("sourcedata"));
                        } else {
                            costObject.set(costField, field.get("sourcedata_id"));
                        }
                        break;
                    default:
                        break;
                }
            }

            // When the source entity is itself project, track number or configured code base data,
            // its own id fills the matching field. This overwrites any mapped value because it
            // runs after the loop.
            if ("bd_project".equals(sourceBillEntity)) {
                costObject.set("projectnumber", bizBill.get("id"));
            }
            if ("bd_tracknumber".equals(sourceBillEntity)) {
                costObject.set("tracknumber", bizBill.get("id"));
            }
            if ("bd_configuredcode".equals(sourceBillEntity)) {
                costObject.set("configuredcode", bizBill.get("id"));
            }
            // For calmethod BIZTYPE_SP, probill is 0, so the cost object carries no source entry
            // id; otherwise it carries the row's entryId, which the sca step keys on.
            if (CostObjectEnum.BIZTYPE_SP.getValue().equals(collConfig.getString("calmethod"))) {
                costObject.set("probill", 0L);
            } else {
                costObject.set("probill", bizBill.get("entryId"));
            }
            // Every cost object built here gets billstatus "C", the source bill type and the
            // collection config id.
            costObject.set("billstatus", "C");
            costObject.set("srcbilltype", bizBill.getString("billtype"));
            costObject.set("collconfig", collConfig.getLong("id"));
            // Work orders from pom_mftorder are marked not outsourced. Those from om_mftorder
            // under BIZTYPE_RO are marked outsourced. Both copy isrework.
            if ("pom_mftorder".equals(sourceBillEntity)) {
                costObject.set("isoutsource", Boolean.FALSE);
                costObject.set("isrework", bizBill.getBoolean("isrework"));
            }
            if ("om_mftorder".equals(sourceBillEntity) && CostObjectEnum.BIZTYPE_RO.getValue()
                .equals(collConfig.getString("calmethod"))) {
                costObject.set("isoutsource", Boolean.TRUE);
                costObject.set("isrework", bizBill.getBoolean("isrework"));
            }
            // Keyed by the source row object, so a second put for the same row replaces the first
            // target.
            result.getSrcAndTargetBillsMap().put(bizBill, costObject);
        }
    }

    /**
     * Loads the version and auxpty flags for all distinct material ids in one query and caches
     * them in the context keyed by id. Each cost object is then adjusted, and the material id is
     * replaced last by the loaded row, because setVersion and setAuxpty need the id form.
     */
    public void dealAuxptyVeison(Collection<DynamicObject> costobjects) {
        Set<Long> materialIds = new HashSet<Long>(10);
        for (DynamicObject useMaterial : costobjects) {
            if (useMaterial == null || CadEmptyUtils.isEmpty(useMaterial.getLong("material"))) {
                continue;
            }
            materialIds.add(useMaterial.getLong("material"));
        }
        // With no material ids there is nothing to query or adjust.
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return;
        }

        QFilter idQf = new QFilter("id", "in", materialIds);
        DynamicObjectCollection matObj = QueryServiceHelper.query("bd_material",
                "id,masterid,number,name,modelnum,isenablematerialversion,isuseauxpty",
                new QFilter[] {idQf});

        Map<Long, DynamicObject> matObjMap = new HashMap<>(10);
        for (DynamicObject row : matObj) {
            Map<String, Boolean> propMap = new HashMap<>(2);
            propMap.put("isenablematerialversion", row.getBoolean("isenablematerialversion"));
            propMap.put("isuseauxpty", row.getBoolean("isuseauxpty"));
            context.getMatPropMap().put(row.get("id"), propMap);
            matObjMap.put(row.getLong("id"), row);
        }

        // Per-material map from the helper for the calculation org; it is passed unchanged to the
        // auxpty calculation.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, context.getParam().getCalOrgId());
        // Cache for the whole batch, keyed "material@auxpty", so equal pairs are computed once.
        Map<String, Long> auxptyMap = new HashMap<String, Long>(10);
        for (DynamicObject costobject : costobjects) {
            setVersion(costobject, costobject.get("material"), context.getMatPropMap());

            // Cost objects without an auxpty skip the auxpty step entirely.
            if (!CadEmptyUtils.isEmpty(costobject.getLong("auxpty"))) {
                setAuxpty(costobject, costobject.get("material"), costobject.getLong("auxpty"),
                    context.getMatPropMap(), auxptyMap, materialMap);
            }

            // Materials that the query did not return keep their id value.
            if (matObjMap.containsKey(costobject.getLong("material"))) {
                costobject.set("material", matObjMap.get(costobject.getLong("material")));
            }
        }
    }

    /**
     * Sets bomversion to 0 when the material has no cached flags or does not enable material
     * versions; otherwise the mapped value stays.
     */
    private void setVersion(DynamicObject row, Object materialId,
        Map<Object, Map<String, Boolean>> matPropMap) {
        if (materialId == null){
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)){
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null) {
            if (!matProp.get("isenablematerialversion")) {
                row.set("bomversion", 0l);
            }
        } else {
            row.set("bomversion", 0l);
        }
    }

    /**
     * A cache hit reuses the earlier result. For example, two cost objects with material 100 and
     * auxpty 7 compute "100@7" only once. When auxpty is not used, the result is 0 and is cached.
     * Otherwise the effective value comes from the helper, using the material, the cached auxpty
     * object, the assist map and calmethod. A material without flags gets 0, which is not cached.
     */
    private void setAuxpty(DynamicObject row, Object materialId, Long auxptyId,
        Map<Object, Map<String, Boolean>> matPropMap, Map<String, Long> auxptyMap,
        Map<Long, Boolean> materialMap) {
        if (materialId == null) {
            return;
        }
        String key = String.format("%s@%s", materialId, auxptyId);
        if (auxptyMap.containsKey(key)) {
            row.set("auxpty", auxptyMap.get(key));
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null) {
            Long effectCostAuxpty = 0l;
            if (!matProp.get("isuseauxpty")) {
                row.set("auxpty", 0l);
                auxptyMap.put(key, effectCostAuxpty);
            } else {
                DynamicObject matObj =
                    CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                DynamicObject auxpty =
                    BusinessDataServiceHelper.loadSingleFromCache(auxptyId, "bd_flexauxprop");
                effectCostAuxpty = CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty,
                    materialMap, this.collConfig.getString("calmethod"));
                auxptyMap.put(key, effectCostAuxpty);
                row.set("auxpty", effectCostAuxpty);
            }
        } else {
            row.set("auxpty", 0l);
        }
    }
}
