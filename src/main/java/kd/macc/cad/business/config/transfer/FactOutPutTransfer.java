/*
 * Converts each source bill row into a completed output bill (cad_factnedoutputbill) with a newly
 * generated id, and after the transfer can change product types across all results. doTransfer
 * either hands the work to a configured plugin or applies the field mapping rows by source field,
 * formula or default value. For old users a cost center range check can drop a source row
 * entirely. Header values such as source links, organization, bill number and audit dates are set
 * after the mappings. doTransferAfter takes every target stored in the result map and passes them
 * to setProductTypeJoinToSide.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 完工产量来源单据转单组件
 **/
public class FactOutPutTransfer extends AbstractBillTransfer {

    private static Log logger = LogFactory.getLog(FactOutPutTransfer.class);

    /**
     * @MethodName doTransferAfter
     * @param: [result]
     * @return void
     * @Description 转单之后的处理事件，用于初始化一下额外多加的值（比如联产品处理为副产品）
     */
    @Override
    public void doTransferAfter(BillTransferResult result) {
        // The parent's post-processing runs first; the product type pass then sees every target
        // bill stored during doTransfer, including the ones built by a plugin.
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> factDyns = srcMap.values();
        // 处理联产品的加参
        setProductTypeJoinToSide(factDyns);
    }

    /**
     * @param factDyns 需要处理的完工产量集合
     * @MethodName setProductTypeJoinToSide
     * @return void
     * @Description 检查是否需要设置联产品为副产品
     */
    private void setProductTypeJoinToSide(Collection<DynamicObject> factDyns) {
        // The cad_bgparam entry keyed isProductTJoinToSide turns the pass on only when its value
        // is "1"; a missing entry keeps the default "0", and then nothing changes.
        String val = "0";
        QFilter filter = new QFilter("key", "=", "isProductTJoinToSide");
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
        if (param != null) {
            val = param.getString("value");
        }
        if (!"1".equals(val)) {
            return;
        }
        logger.info("完工产量归集引入时设置联产品为副产品处理");
        for (DynamicObject dyn : factDyns) {
            String productType = dyn.getString("producttype");
            // Only product type A is rewritten to B; other types are left as they are.
            if ("A".equals(productType)) {
                dyn.set("producttype", "B");
            }
        }
    }

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // A configured plugin builds the target bill itself and skips all the mapping below.
        String policyclass = collConfig.getString("plugin");
        if(!CadEmptyUtils.isEmpty(policyclass)){
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(
                bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }

        // The source field mapped to bookdate is looked up first because cost center resolution
        // needs it; it stays empty when no row maps bookdate.
        String sourceDateField = "";//来源日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        DynamicObject factOutPut = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
        factOutPut.set("id", ID.genLongId());
        // The source bill entity key drives both the cost center range lookup for old users and
        // the choice of which bills get srcauditdate.
        String sourceBillEntity = collConfig.getString("sourcebill.id");

        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            switch (selectvalue) {
                case "0"://来源单据字段
                    if(costField != null && costField.contains(".")){
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = factOutPut.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        // Entry fields always go into the first row of their entry, which is added
                        // on first use, so the bill carries one row per entry.
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        if("costobject".equals(entryField)){
                            // A null source id is replaced by 0L before the cached load. The cost
                            // object is linked only if it loads with billstatus C; otherwise the
                            // field is cleared.
                            Object costObjectId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                            DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
                                    EntityMetadataCache.getDataEntityType("cad_costobject"));
                            if(costObject != null && "C".equals(costObject.getString("billstatus"))){
                                row.set(entryField, costObject);
                                row.set(entryField + "_id", costObject.getLong("id"));
                            }else {
                                row.set(entryField, null);
                            }
                        }else {
                            row.set(entryField, bizBill.get(sourceField));
                        }
                    }else if("costcenter".equals(costField)){
                        // 成本中心
                        DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                context.getCostCenterSourceDataMap(), null, sourceDateField, costCenterTypeAndSourceFieldMap);
                        // For old users the resolved cost center must be in the id list for this
                        // source entity, and a null cost center passes. A cost center outside the
                        // list is logged and the method returns, so this source row produces no
                        // output bill.
                        Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                        Boolean isOldUser = context.isOldUser();
                        if(isOldUser){// 老用户，需要判断成本中心是否在源单类型的归集范围内
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            if(costCenter == null || (costCenter != null && ccsIds.contains(costCenter.getLong("id")))){
                                factOutPut.set(costField, costCenter);
                                factOutPut.set(costField + "_id", costCenter == null ? 0L : costCenter.getLong("id") );
                            }else {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
                                return;
                            }
                        }else{// 新用户，直接归集
                            factOutPut.set(costField, costCenter);
                            factOutPut.set(costField + "_id", costCenter == null ? 0L : costCenter.getLong("id") );
                        }
                    }else if("material".equals(costField)){
                        factOutPut.set(costField, bizBill.get(sourceField));
                        factOutPut.set(costField + "_id", bizBill.get(sourceField));
                    }else {
                        factOutPut.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1"://计算公式
                    String formulaStr = field.getString("formula");
                    if (CadEmptyUtils.isEmpty(formulaStr)) continue;
                    Set<String> formulaFields = formulaFieldMap.get(costField);
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        // A formula failure records a message with the field and the exception,
                        // and ends this source row without storing a target.
                        Map<String, Object> msg = new HashMap<>(2);
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                                "FactOutPutTransfer_1", "macc-cad-business"), costField, e));
                        result.getErrorMsgList().add(msg);
                        return;
                    }
                    // A null formula result leaves the field unset.
                    if (value == null) continue;
                    if(costField != null && costField.contains(".")){
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = factOutPut.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        row.set(entryField, value);
                    }else{
                        factOutPut.set(costField, value);
                    }
                    break;
                case "2"://默认值
                    if(costField != null && costField.contains(".")){
                        String entryEtity = costField.split("\\.")[0];
                        String entryField = costField.split("\\.")[1];
                        DynamicObjectCollection entryObjects = factOutPut.getDynamicObjectCollection(entryEtity);
                        DynamicObject row = null;
                        if(CadEmptyUtils.isEmpty(entryObjects)){
                            row = entryObjects.addNew();
                        }else{
                            row = entryObjects.get(0);
                        }
                        // A cost object default stores the configured object; other entry defaults
                        // store only sourcedata_id.
                        if("costobject".equals(entryField)){
                            row.set(entryField, field.get("sourcedata"));
                        }else {
                            row.set(entryField, field.get("sourcedata_id"));
                        }
                    }else if("costcenter".equals(costField)){
                        Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
                        Boolean isOldUser = context.isOldUser();
                        // The same range rule applies to a default cost center, and a null default
                        // passes. For example, a default with id 100 is set when the list is [100,
                        // 200], but with the list [200] the source row is skipped.
                        if(isOldUser){// 老用户，需要判断成本中心是否在源单类型的归集范围内
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            long costCenterId = field.getLong("sourcedata_id");
                            if(field.get("sourcedata") == null || (field.get("sourcedata") != null && ccsIds.contains(costCenterId)) ){
                                factOutPut.set(costField, field.get("sourcedata"));
                            }else {
                                logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
                                return;
                            }
                        }else{// 新用户，直接归集
                            factOutPut.set(costField, field.get("sourcedata"));
                        }
                    }else{
                        factOutPut.set(costField, field.get("sourcedata_id"));
                    }
                    break;
                default:
                    break;
            }
        }

        // Header values come after the mapping loop and overwrite any mapped values for the same
        // fields.
        factOutPut.set("appnum", context.getParam().getAppnum());
        factOutPut.set("sourcebill", bizBill.get("id"));
        factOutPut.set("sourcebillentry", bizBill.get("entryId"));
        factOutPut.set("org_id", context.getParam().getCalOrgId());
        factOutPut.set("org", context.getParam().getCalOrgId());
        factOutPut.set("billstatus", "C");
        factOutPut.set("collconfig",collConfig.getLong("id"));
        // The bill number joins billno, the entry sequence and the last five characters of the
        // entry id. For example, billno MI001, entryseq 2 and entryId 1234567890123 give
        // MI001-2-90123.
        factOutPut.set("billno", bizBill.getString("billno")
                .concat("-").concat(bizBill.getString("entryseq"))
                .concat("-").concat(bizBill.getString("entryId").substring(bizBill.getString("entryId").length() - 5)));
        if (bizBill.containsProperty("invOrg")) {
            factOutPut.set("invorg", bizBill.getLong("invOrg"));
        }
        factOutPut.set("srcbilltype", bizBill.getString("billtype"));
        // nsrcauditdate keeps any mapped value and falls back to the source audit date only when
        // nothing was mapped.
        if (factOutPut.get("nsrcauditdate") == null) {
            factOutPut.set("nsrcauditdate", bizBill.getDate("auditdate"));
        }
        factOutPut.set("completetype", "CONFIG");
        // 仅以下入库类源单按审核日期和记账日期设置源单审核日期
        if ("im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_mftreturnbill".equals(sourceBillEntity) ||
                "im_mdc_omcmplinbill".equals(sourceBillEntity) || "im_productinbill".equals(sourceBillEntity)) {
            // For these four source entities, srcauditdate comes from DateUtils.getPriceDate over
            // the audit date and the book date; for other sources this step does not set it.
            factOutPut.set("srcauditdate", DateUtils.getPriceDate(bizBill.getDate("auditdate"), bizBill.getDate("bookdate")));
        }
        // A pair is stored only when no early return above was taken; a skipped cost center or a
        // formula failure leaves this source row out of the result.
        result.getSrcAndTargetBillsMap().put(bizBill, factOutPut);
    }
}
