/*
 * Turns one source business record into a new cad_mfgfeebill manufacturing-fee object, then fills
 * in cost objects for payable-bill sources once the whole batch is built. doTransfer either hands
 * the record to a configured plugin or walks the field-mapping entries, using the inherited
 * collConfig, context, formulaFieldMap and costCenterTypeAndSourceFieldMap. Each cost field is
 * filled by copying a source field, decoding the assgrpValue flex-field JSON, evaluating a formula
 * or taking a fixed value. It then stamps system and traceability fields and stores the
 * source→target pair in the result map. doTransferAfter reads that map, so it depends on
 * doTransfer having filled it, and uses getMftorderEntryIdCostObjectMap to link approved
 * purchase-order lines to cost objects.
 */
package kd.macc.cad.business.config.transfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用归集处理
 */
public class MfgFeeTransfer extends AbstractBillTransfer {

    /**
     * Builds at most one target per source record. A formula failure adds an error message and
     * returns before anything is put in the result map, so that source gets no target.
     */
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // 制造费用 支持插件扩展
        String policyclass = collConfig.getString("plugin");
        // When a plugin class is configured, the plugin produces the target and none of the
        // mapping or system-field stamping below runs.
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }


        // The date field is found in a separate pass so it is known before any costcenter mapping
        // uses it, whatever the order of entries. It stays "" when no entry maps to bookdate.
        String sourceDateField = ""; // 源单所属日期字段
        // 1. 从字段映射 取日期字段
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            if ("bookdate".equals(costField)) {
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }



        // 取辅助核算字段缓存MAP key=来源数据实体_辅助核算维度字段标识 value=[实体标识.来源数据属性的依赖字段]
        Map<String, List<String>> flexFieldMap = context.getFlexFieldMap();
        // 取核算系统实体缓存MAP  key=本地字段标识 value=实体标识
        Map<String, String> fieldEntityMap = context.getFieldEntityMap();


        DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");

        String sourceBillEntity = collConfig.getString("sourcebill.id"); // 源数据主实体

        // 4. 辅助核算字段取值可能需要公用
        Map<String, List<DynamicObject>> costCenterSourceDataMap = context.getCostCenterSourceDataMap();


        //存放辅助核算值的Map,key:基础资料标识   value:基础资料ID/编码 的Map
        LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>(16);
        // Set when any mapping targets totalamount. The expense-amount fallback after the loop
        // then does not run.
        Boolean hasAmountField = false; // 是否有金额信息
        // 2. 获取目标字段赋值
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectValue = field.getString("selectvalue");
            if ("totalamount".equals(costField)) {
                hasAmountField = true;
            }
            // selectvalue must be non-null, because switching on a null String throws
            // NullPointerException.
            switch (selectValue) {
                case "0":   // 获取字段
                    // For the flex-field source the value comes from the record's assgrpValue
                    // JSON, not from sourceField. The map is cleared so values decoded for an
                    // earlier mapping are not reused.
                    if ("entries.assgrp".equals(sourceField)) { // 辅助核算字段信息字段时  只获取顶层的信息, 精确到账簿的
                        vAssgrpValueMap.clear();
                        String assgrpValue = bizBill.getString("assgrpValue");
                        // 1.找到辅助核算字段名称，找到对应的实体标识
                        if (!StringUtils.isEmpty(assgrpValue)) {
                            // The parsed map is read by getFlexFieldValue through the
                            // dependency-field list registered for the cost field's entity.
                            vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
                            String entityNum = fieldEntityMap.get(costField);
                            // 本地字段标识 ,源属性依赖字段
                            List<String> flexFields = flexFieldMap.get(entityNum);
                            // 找到业务数据源的值
                            long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields, vAssgrpValueMap);
                            // A cost center is resolved in two ways. A non-empty flex id is loaded
                            // directly. Otherwise the code falls back through work centre, then
                            // admin org, then org, stopping at the first hit.
                            if ("costcenter".equals(costField)) {
                                Date bizDate = bizBill.getDate(sourceDateField);
                                DynamicObject costCenter;
                                //存在成本中心基础资料，则直接按ID加载，否则按工单工作中心找成本中心
                                if (CadEmptyUtils.isEmpty(assgrpValueId)) {
                                    // 从工作中心找成本中心 TODO 可缓存
                                    flexFields = flexFieldMap.get("mpdm_workcentre");
                                    // Each fallback builds a key of the form entity@id. For
                                    // example, work centre id 1001 gives "mpdm_workcentre@1001".
                                    // The candidate list under that key is then narrowed by the
                                    // record's date.
                                    long workCenterId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields, vAssgrpValueMap);
                                    List<DynamicObject> costCenterSourceList = costCenterSourceDataMap.get("mpdm_workcentre@" + workCenterId);
                                    costCenter = CostConfigService.getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
                                    // Checked only after the work-centre lookup returns an empty
                                    // result.
                                    if (CadEmptyUtils.isEmpty(costCenter)) {  // 找不到则找车间
                                        flexFields = flexFieldMap.get("bos_adminorg");
                                        long adminOrgId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields, vAssgrpValueMap);
                                        costCenterSourceList = costCenterSourceDataMap.get("bos_adminorg@" + adminOrgId);
                                        costCenter = CostConfigService.getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
                                    }
                                    if (CadEmptyUtils.isEmpty(costCenter)) {  // 找不到则找工厂
                                        flexFields = flexFieldMap.get("bos_org");
                                        long adminOrgId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields, vAssgrpValueMap);
                                        costCenterSourceList = costCenterSourceDataMap.get("bos_org@" + adminOrgId);
                                        costCenter = CostConfigService.getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
                                    }
                                } else {
                                    costCenter = BusinessDataServiceHelper.loadSingleFromCache(assgrpValueId, "bos_costcenter");
                                }
                                // Set even when every fallback fails, so the field may end up
                                // empty.
                                mfgFeeBill.set(costField, costCenter);
                            } else if ("lot".equals(costField)) {
                                // The lot field stores the lot's number text, not its id. It is
                                // left unset when the flex id is empty, and gets "" when no bd_lot
                                // is found.
                                if (!CadEmptyUtils.isEmpty(assgrpValueId)) {
                                    DynamicObject bdLot = BusinessDataServiceHelper.loadSingleFromCache(assgrpValueId, "bd_lot", "number");
                                    mfgFeeBill.set(costField, bdLot == null ? "" : bdLot.getString("number"));
                                }
                            } else {
                                // Any other flex field stores the raw id decoded from the JSON.
                                mfgFeeBill.set(costField, assgrpValueId);
                            }
                        }
                    } else {   // 常规字段
                        if ("costcenter".equals(costField)) {
                            // A directly mapped cost center is resolved from the source field, the
                            // date field found earlier, and the cost-center type mapping.
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, costCenterSourceDataMap, null, sourceDateField, costCenterTypeAndSourceFieldMap);
                            mfgFeeBill.set(costField, costCenter);
                        } else {
                            mfgFeeBill.set(costField, bizBill.get(sourceField));
                        }
                    }
                    break;
                case "1":   // 公式
                    String formulaStr = field.getString("formula");
                    // An empty formula leaves the field unset and moves on to the next mapping.
                    if (CadEmptyUtils.isEmpty(formulaStr)) {
                        continue;
                    }
                    Set<String> formulaFields = formulaFieldMap.get(costField); // 对应的本地字段列表
                    Object value = null;
                    try {
                        value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
                    } catch (Exception e) {
                        Map<String, Object> msg = new HashMap<>(2);
                        // Reports which cost field failed, together with the exception text.
                        msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "MfgFeeTransfer_1", "macc-cad-business", new Object[0]), costField, e));
                        result.getErrorMsgList().add(msg);
                        // Returning here abandons the whole record, including every mapping not
                        // yet processed.
                        return;
                    }
                    // A null formula result leaves the field unset instead of clearing it.
                    if (value == null) {
                        continue;
                    }
                    mfgFeeBill.set(costField, value);
                    break;
                case "2":   // 取值
                    // A fixed value for costcenter is stored as the whole referenced object. Other
                    // fields take only its id.
                    if ("costcenter".equals(costField)) {
                        mfgFeeBill.set(costField, field.get("sourcedata"));
                    } else {
                        mfgFeeBill.set(costField, field.get("sourcedata_id"));
                    }
                    break;
                // An unrecognised selectvalue skips the entry.
                default:
                    continue;
            }
        }

        // Used only when no mapping supplied totalamount. If expenseitemamt is also empty,
        // totalamount stays unset.
        if(!hasAmountField){ // 没有制造费用金额
            String amountTypes = collConfig.getString("expenseitemamt");
            if(!CadEmptyUtils.isEmpty(amountTypes)){
                // Blank items are dropped. For example, "a,,b" yields the list [a, b], and
                // getVoucherDcAmount totals the record for those types.
                String[] amountTypeArr = amountTypes.split(",");
                List<String> amountTypeList = new ArrayList<>();
                for (String amountType : amountTypeArr){
                    if (!StringUtils.isEmpty(amountType)) {
                        amountTypeList.add(amountType);
                    }
                }
                BigDecimal voucherDcAmount = MfgfeeBillImportHelper.getVoucherDcAmount(bizBill, amountTypeList);
                mfgFeeBill.set("totalamount", voucherDcAmount);
            }
        }

        // The fields below are set after the mapping loop, so they overwrite any mapped value with
        // the same name.
        CollConifgParam collConifgParam = context.getParam();
        //制造费用信息重新推导
        // 核算系统,所属核算组织,费用账簿
        mfgFeeBill.set("appnum", collConifgParam.getAppnum());
        mfgFeeBill.set("billstatus", "A");
        mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
        mfgFeeBill.set("creator", RequestContext.get().getUserId());
        mfgFeeBill.set("createtime", new Date());
        mfgFeeBill.set("modifier", RequestContext.get().getUserId());
        mfgFeeBill.set("modifytime", new Date());
        mfgFeeBill.set("org", collConifgParam.getCalOrgId());
        long costAccountId = collConifgParam.getCostAccountId();
        mfgFeeBill.set("costaccount", costAccountId);
        // impschid and collconfig both hold the collection-config id.
        mfgFeeBill.set("impschid", collConfig.getLong("id"));
        mfgFeeBill.set("srcbillid", bizBill.getLong("id"));
        // billno is preferred over number. When the record has neither, srcbillnum is left unset.
        if (bizBill.containsProperty("billno")) {
            mfgFeeBill.set("srcbillnum", bizBill.getString("billno"));
        } else if (bizBill.containsProperty("number")) {
            mfgFeeBill.set("srcbillnum", bizBill.getString("number"));
        }


        // Only one line reference is filled. With voucherentry present, srcBillEntryId stays 0.
        // Otherwise subentryId wins over entryId, and voucherEntry stays "".
        long srcBillEntryId = 0L; //源单行号
        String voucherEntry = "";
        if (bizBill.containsProperty("voucherentry")) {
            voucherEntry = bizBill.getString("voucherentry");
        } else if (bizBill.containsProperty("subentryId")) {
            srcBillEntryId = bizBill.getLong("subentryId");
        } else if (bizBill.containsProperty("entryId")) {
            srcBillEntryId = bizBill.getLong("entryId");
        }

        if (bizBill.containsProperty("accountId")) {
            mfgFeeBill.set("account", bizBill.getLong("accountId"));
        }

        mfgFeeBill.set("voucherentry", voucherEntry);
        mfgFeeBill.set("srcbillentryid", srcBillEntryId);
        mfgFeeBill.set("srcbilltype", sourceBillEntity);
        mfgFeeBill.set("sourcetype", "CONFIG"); // 配置策略生成
        mfgFeeBill.set("collconfig", collConfig.getLong("id"));//归集策略
        // 委外加工费、委外运费需按外协类型分类
        String srcDataType = collConfig.getString("srcdatatype");
        // Only these two source data types set outsourcetype. Any other type leaves it unset.
        if ("processfee".equals(srcDataType)) {
            mfgFeeBill.set("outsourcetype", "A"); //外协加工
        } else if ("freightfee".equals(srcDataType)) {
            mfgFeeBill.set("outsourcetype", "B"); // 运费
        }

        // The source record is the key. doTransferAfter later pairs each target with its source
        // through this map.
        result.getSrcAndTargetBillsMap().put(bizBill, mfgFeeBill);
    }


    /**
     * 后置的目标单据值处理
     *
     * @param result
     */
    @Override
    protected void doTransferAfter(BillTransferResult result) {
        // Runs the base post-processing first, then works from the result map that doTransfer
        // filled.
        super.doTransferAfter(result);
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = result.getSrcAndTargetBillsMap();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return;
        }
        String billType = "";
        Long org = 0L;
        //  1。获取订单源单类型
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            if (CadEmptyUtils.isEmpty(billType)) {
                if (srcBill != null) {
                    billType = srcBill.getString("billtype");
                }
            }
            if (CadEmptyUtils.isEmpty(org)) {
                if (targetBill != null) {
                    org = targetBill.getLong("org");
                }
            }
            if (!CadEmptyUtils.isEmpty(billType) && !CadEmptyUtils.isEmpty(org)) {
                break;
            }
        }
        //  2。补偿订单成本对象
        if ("ap_finapbill".equals(billType) || "ap_busbill".equals(billType)) {
            // key=单据编码@单据体行号  value=在建工程单据体行号
            Map<String, Long> billNoSeqMftOrderEntryIdMap = new HashMap<>();
            // 返回现有的组织 和 在建工程单据体行号 关联成本对象
            Map<Long, DynamicObject> mftorderEntryIdCostObjectMap = getMftorderEntryIdCostObjectMap(org, srcAndTargetBillsMap, billNoSeqMftOrderEntryIdMap);
            // Matches each source by corebillno@corebillentryseq, the same key built from
            // purchase-order billno@seq. A matched line with no cost object gets null.
            for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
                DynamicObject srcBill = dynamicObjectEntry.getKey();
                DynamicObject targetBill = dynamicObjectEntry.getValue();
                String orderObjKey = srcBill.getString("corebillno") + "@" + srcBill.getString("corebillentryseq");
                if (billNoSeqMftOrderEntryIdMap.containsKey(orderObjKey)) {
                    Long mftOrderEntryId = billNoSeqMftOrderEntryIdMap.get(orderObjKey);
                    targetBill.set("costobject", mftorderEntryIdCostObjectMap.get(mftOrderEntryId));
                }
            }

        }
    }

    //todo 以后需要增加 按辅助属性的进行匹配
    private Map<Long, DynamicObject> getMftorderEntryIdCostObjectMap(Long org, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Long> billNoSeqMftOrderEntryIdMap) {
        // Fills billNoSeqMftOrderEntryIdMap as a side effect and returns cost-object rows keyed by
        // manufacturing-order entry id.
        Map<Long, DynamicObject> mftorderEntryIdCostObjectMap = new HashMap<>(50);
        Set<Long> srcBillIds = new HashSet<>(50);
        Set<Long> seqIds = new HashSet<>(50);
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            Object costobject = targetBill.get("costobject");
            // If any target already has a cost object, the method returns an empty map and leaves
            // the key map empty. As a result, doTransferAfter assigns nothing for the whole batch.
            if (costobject != null) {
                return mftorderEntryIdCostObjectMap;
            }
            // Collects the purchase-order header ids and entry ids referenced by the sources.
            srcBillIds.add(srcBill.getLong("corebillid"));
            seqIds.add(srcBill.getLong("corebillentryid"));
        }

        // TODO  可缓存表
        QFilter filter1 = new QFilter("id", "in", srcBillIds);
        // Both queries use the same approved-status filter (billstatus C), one on the purchase
        // order entity and one on the outsourcing purchase order entity.
        filter1.and("billentry.id", "in", seqIds);
        filter1.and("billstatus", "=", "C");
        DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill", "billno,billentry.seq as seq,billentry.mftorderentryseq as omseq,billentry.mftordernumber as ombillno,billentry.mftorderid ombillid,billentry.mftorderentryid ombillentryid", filter1.toArray());
        // TODO  可缓存表
        QFilter filter2 = new QFilter("id", "in", srcBillIds);
        filter2.and("billentry.id", "in", seqIds);
        filter2.and("billstatus", "=", "C");
        // Aliases differ from the first query, but both yield the billno@seq key and a
        // manufacturing-order entry id.
        DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill", "billno as billno,billentry.seq as seq,billentry.mftorderentryseq as pomseq,billentry.mftordernumber as pombillno,billentry.mftorderid pombillid,billentry.mftorderentryid pombillentryid", filter2.toArray());

        Set<Long> objSrcBillEntryIds = new HashSet<>(50);
        for (DynamicObject dynamicObject : omMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long omBillEntryId = dynamicObject.getLong("ombillentryid");
            billNoSeqMftOrderEntryIdMap.put(key, omBillEntryId);
            objSrcBillEntryIds.add(omBillEntryId);
        }

        for (DynamicObject dynamicObject : pomMftOrderDynamicObj) {
            String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
            long pomBillEntryId = dynamicObject.getLong("pombillentryid");
            // Rows from the second query overwrite first-query rows that share a billno@seq key.
            billNoSeqMftOrderEntryIdMap.put(key, pomBillEntryId);
            objSrcBillEntryIds.add(pomBillEntryId);
        }

        // TODO  可缓存表
        QFilter filter4 = new QFilter("billstatus", "=", "C");
        // Limits the search to approved cost objects of the batch org whose probill is one of the
        // collected manufacturing-order entries.
        filter4.and("org", "=", org);
        filter4.and("probill", "in", objSrcBillEntryIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject", "id,probill,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty,isoutsource", filter4.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                long proBillEntryId = dynamicObject.getLong("probill");
                // When several cost objects share one probill, the last row returned wins.
                mftorderEntryIdCostObjectMap.put(proBillEntryId, dynamicObject);
            }
        }
        return mftorderEntryIdCostObjectMap;
    }

}
