/*
 * Builds plan cost result bills (sca_plancostcalcresult) for order entries named by calculation
 * log rows, then records the outcome on those logs. planCostCalc collects the log rows into one
 * shared PlanCostCalcParam. generateCalcParams fills that param's lookup maps (component demands
 * and standard prices, outsourcing fees, route and process plan resource costs, cost dimensions,
 * existing results), and the per-order loop only reads from these maps, so it must run first. Each
 * order entry yields one header plus component, outsourcing-fee and resource lines. Then the logs
 * are written back, the entries' currently effective results are expired, and the new results are
 * saved; any exception marks the logs failed and is rethrown.
 */
package kd.macc.cad.business.calc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.PlanCostCalcParam;
import kd.macc.cad.common.dto.ProcessCalcDto;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 计划成本计算
 */
public class PlanCostCalcHelper {

    private final static Log logger = LogFactory.getLog(PlanCostCalcHelper.class);

    /**
     * Single public entry point. Each log row must carry orderentryid, accountcosttype, id and
     * org, plus releasedate, which is read later. isAuto only controls whether the operator and
     * operdate fields are stamped when the logs are written back.
     */
    public static void planCostCalc(String entityNum, List<DynamicObject> dynamicObjects, Boolean isAuto) {
        // Created before the try block so that the catch block can still reach the log ids when
        // writing the error status.
        PlanCostCalcParam param = new PlanCostCalcParam();
        try {
            // Log rows are keyed by order entry id in the log map, so if two rows share an entry,
            // the later row is the one used for cost type, org and release date.
            for (DynamicObject dynamicObject : dynamicObjects) {
                param.getEntryIds().add(dynamicObject.getLong("orderentryid"));
                param.getCostTypes().add(dynamicObject.getLong("accountcosttype"));
                param.getLogIds().add(dynamicObject.getLong("id"));
                param.getLogObjMap().put(dynamicObject.getLong("orderentryid"), dynamicObject);
                param.getOrgIds().add(dynamicObject.getLong("org"));
            }
            param.setAuto(isAuto);
            //查询生产订单分录信息
            DynamicObjectCollection orders = queryOrderData(entityNum, param.getEntryIds());
            //记录查询工序计划的工单信息、构建资源计算相关参数
            generateCalcParams(param, entityNum, orders);
            // orders holds only entries whose bill and plan status are both C. An entry dropped by
            // that filter gets no message in the entry log map, and writeBackCalcLog reports it as
            // deleted or not audited.
            logger.info("计算过程数据构建完成,开始进行计算==>{}",param);
            // Results are collected here and saved only after the logs are written back and the
            // old results are expired.
            List<DynamicObject> saveObjList = new ArrayList<>(20);
            for (DynamicObject order : orders) {
                StringJoiner logJoiner = new StringJoiner(";");
                // The alias entryId comes from the select list in queryOrderData. It is the key
                // into every per-entry map in param.
                long entryId = order.getLong("entryId");
                // Route id of the entry. For process-plan transaction types it is replaced below
                // by the process plan id.
                long process = order.getLong("process");
                // 订单数量除以产出率，产出率为0时按1处理
                BigDecimal yieldRate = order.getBigDecimal("yieldrate").compareTo(new BigDecimal("0.00")) == 0 ? new BigDecimal("1") : order.getBigDecimal("yieldrate");
                // Quantity used to scale resource cost, kept at 2 decimals with HALF_UP. Example:
                // qty 100 with yieldrate 0.8 gives 125.00. A yieldrate of 0, at any scale, is
                // compared with compareTo and replaced by 1, giving 100.00.
                BigDecimal rate = order.getBigDecimal("qty").divide(yieldRate, 2, RoundingMode.HALF_UP);
                // This is never null, because the orders were queried with the same entry ids that
                // came from the log rows.
                DynamicObject logObj = param.getLogObjMap().get(entryId);
                long costType = logObj.getLong("accountcosttype");
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
                // 构建物料清单
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                // 设置基础信息
                setBasicInfo(param, entityNum, dynamicObject, order, logObj);
                // 设置物料清单
                Long orgId = logObj.getLong("org");    // 需要成本组织
                // Component rows grouped by order entry in buildSubMaterial. Their qty is the
                // component demand quantity, not the bill-of-material usage.
                List<DynamicObject> stockList = param.getOrderSumMater().get(entryId);
                if (stockList != null && !stockList.isEmpty()) {
                    // 选配子件数量  全部选配子件
                    int sueModelCount = 0;
                    // Created only when the first component without a price is found. It collects
                    // component names between a fixed prefix and suffix message.
                    StringJoiner subJoiner = null;
                    for (DynamicObject obj : stockList) {
                        // 数量是子件需要量 不是物料清单用量
                        String sueModel = obj.getString("issuemode");
                        // Rows with issue mode C add no line. They are only counted, to detect an
                        // entry made up entirely of such rows.
                        if ("C".equals(sueModel)) {
                            sueModelCount++;
                            continue;
                        }
                        long materialId = obj.getLong("submaterial");
                        // When iscannegative is set, the demand is negated, so a qty of 5 becomes
                        // -5 and the line amount becomes negative too.
                        BigDecimal qty = obj.getBoolean("iscannegative") == false ? obj.getBigDecimal("qty") : obj.getBigDecimal("qty").negate();
                        DynamicObject entryObj = entry.addNew();
                        entryObj.set("calcbasis", "1"); // 材料数量
                        entryObj.set("submaterial", materialId);
                        entryObj.set("needqty", qty);
                        // The sub-element is looked up by cost org and component. If none is
                        // found, it falls back to the default material sub-element read at the end
                        // of buildSubMaterial.
                        String subElementKey = String.format("%s@%s", orgId, materialId);
                        entryObj.set("subelement", param.getSubMatElementMap().get(subElementKey) == null ? param.getSubElement() : param.getSubMatElementMap().get(subElementKey));
                        //2.取物料成本信息
                        BigDecimal standPrice = param.getStandPriceMap().get(materialId + "@" + logObj.getLong("accountcosttype") + "@" + getKeyColByOrder(param, costType, materialId,"PM", order,obj));
                        // The price key is component@costType@keycol, with keycol built from the
                        // component row's dimension values. When no price is found, the line keeps
                        // its quantity and sub-element but gets no price or amount, and the
                        // component name is added to the log.
                        if (standPrice == null) {
                            if (subJoiner == null) {
                                subJoiner = new StringJoiner("、",ResManager.loadKDString("当前工单对应的组件清单 ", "PlanCostCalcHelper_13", "macc-cad-business"),ResManager.loadKDString("未在物料成本信息中获取到价格。", "PlanCostCalcHelper_14", "macc-cad-business"));
                            }
                            subJoiner.add(param.getSubMaterNameMap().get(materialId));
                            continue;
                        }
                        entryObj.set("price", standPrice);
                        // The amount is the unrounded price times demand, for example 2.50 x 4 =
                        // 10.00.
                        entryObj.set("needamount", standPrice.multiply(qty));
                    }
                    if (subJoiner != null) {
                        logJoiner.add(subJoiner.toString());
                    }
                    // 全部为选配子件，本次不处理
                    if (sueModelCount == stockList.size()) {
                        // When every row has issue mode C, the entry is removed from entryIds and
                        // no result is saved. invalidPlanCostResultBill then leaves its old result
                        // effective, and because no log message is stored, the log gets the
                        // deleted or not audited text.
                        param.getEntryIds().remove(entryId);
                        continue;
                    }
                } else {
                    // An empty component list is only logged. The result is still built from
                    // outsourcing and resource lines.
                    logJoiner.add(ResManager.loadKDString("当前工单对应的组件清单为空。", "PlanCostCalcHelper_0", "macc-cad-business"));
                }
                // 委外加工费，金额按照工单数量*委外加工费
                if (param.isOmOrder()) {
                    // Outsourcing orders only. The fee key is product@costType@keycol, and with
                    // type OM the dimension values come from the order row itself. It must match
                    // the key format built in buildOmPrice.
                    long  id = order.getLong("masterid");
                     String key = id + "@" +costType+"@"+getKeyColByOrder(param,costType,id,"OM",order,null);
                     DynamicObject omDynamicObj =param.getOmPriceMap().get(key);
                     if (omDynamicObj == null){
                         logJoiner.add(ResManager.loadKDString("未获取到当前工单的委外加工费。","PlanCostCalcHelper_6",  "macc-cad-business"));
                     }else {
                         // Fee lines use the order qty, not the yield-adjusted rate. Example: qty
                         // 10 and price 3 give 30; each extra fee entry with amount 0.5 adds a
                         // line of 5.
                         BigDecimal qty = order.getBigDecimal("qty");
                         DynamicObject entryObj = entry.addNew();
                         entryObj.set("calcbasis", "0");
                         entryObj.set("submaterial",order.getLong("masterid"));
                         entryObj.set("needqty", qty);
                         entryObj.set("needamount", omDynamicObj.getBigDecimal("price").multiply(qty));
                         entryObj.set("subelement", omDynamicObj.getLong("subelement.id"));
                         entryObj.set("price", omDynamicObj.getBigDecimal("price"));
                         DynamicObjectCollection entryEntity = omDynamicObj.getDynamicObjectCollection("entryentity");
                         // Each extra fee entry becomes its own line, using the same product and
                         // qty as the main fee line but its own sub-element.
                         for (DynamicObject omEntryObj :entryEntity){
                             DynamicObject omEntry = entry.addNew();
                             omEntry.set("calcbasis", "0");
                             omEntry.set("submaterial", order.getLong("masterid"));
                             omEntry.set("needqty", qty);
                             omEntry.set("needamount", omEntryObj.getBigDecimal("amount").multiply(qty));
                             omEntry.set("subelement", omEntryObj.getLong("extsubelement.id"));
                             omEntry.set("price", omEntryObj.getBigDecimal("amount"));
                         }
                     }

                }


                //本层资源单价, 订单数量*标准资源用量
                boolean isProceDure = order.getBoolean("isprocedure");
                // For process-plan transaction types, the resource lookup uses the process plan
                // found in buildProcess instead of the route. Without a plan, process is set to 0.
                if (isProceDure){
                    Long gxId = param.getOrderGxIdMap().get(entryId);
                    if (gxId == null){
                        logger.info("当前工单未获取到对应的工序计划，不计算本层成本");
                        process = 0L;
                    }else {
                        process = gxId;
                    }
                }
                // Resource lines are added only when process is not empty according to
                // CadEmptyUtils.
                if (!CadEmptyUtils.isEmpty(process)) {
                    // The key process@costType@product@auxproperty matches the
                    // router@costtype@material@auxpty keys that buildProcess builds from the
                    // cad_calprocessroutecost rows.
                    String key = process + "@" + costType + "@" + order.getLong("masterid") + "@" + order.getLong("auxproperty");
                    List<ProcessCalcDto> list = param.getProcessMap().get(key);
                    // With no computed cost, a message is logged and placeholder lines are built
                    // from the summed resource usage stored by buildRouterIdResourceMap. These
                    // lines have no price, amount or sub-element.
                    if (list == null) {
                        if (isProceDure){
                            logJoiner.add(ResManager.loadKDString("当前工单工序计划对应的资源成本为空。", "PlanCostCalcHelper_7", "macc-cad-business"));
                        }else {
                            logJoiner.add(ResManager.loadKDString("当前工单工艺路线对应的资源成本为空。", "PlanCostCalcHelper_8", "macc-cad-business"));
                        }

                        Map<Long, BigDecimal> resMap = param.getRouterResMap().get(process);
                        if (resMap != null) {
                            // 取出现有资源 构造空资源
                            for (Map.Entry<Long, BigDecimal> resEntry : resMap.entrySet()) {
                                DynamicObject entryObj = entry.addNew();
                                entryObj.set("calcbasis", "0"); // 工序
                                entryObj.set("resource", resEntry.getKey());
                                entryObj.set("needqty", resEntry.getValue());
                            }
                        }
                    } else {
                        // Quantity is the per-unit resource usage times planqty, which is the base
                        // qty alias. Amount is the computed cost times rate. Example: usage 0.5
                        // with planqty 100 gives needqty 50; cost 2 with rate 125.00 gives
                        // needamount 250.00.
                        BigDecimal planQty = order.getBigDecimal("planqty");
                        for (ProcessCalcDto processCalcDto : list) {
                            DynamicObject entryObj = entry.addNew();
                            entryObj.set("calcbasis", "0");
                            entryObj.set("resource", processCalcDto.getResource());
                            entryObj.set("needqty", processCalcDto.getQty().multiply(planQty));
                            entryObj.set("needamount", processCalcDto.getCost().multiply(rate));
                            entryObj.set("subelement", processCalcDto.getSubElement());
                            entryObj.set("caltype", processCalcDto.getCalType());
                            entryObj.set("processseq", processCalcDto.getProcessSeq());
                            entryObj.set("operationno", processCalcDto.getOperationNo());
                            // A zero needqty zeroes the price and amount, records whether the plan
                            // quantity or the resource base quantity was zero, and skips the price
                            // division below, which would otherwise divide by zero.
                            if (entryObj.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) == 0) {
                                entryObj.set("price", BigDecimal.ZERO);
                                entryObj.set("needamount", BigDecimal.ZERO);
                                if (BigDecimal.ZERO.compareTo(planQty) == 0) {
                                    logJoiner.add(ResManager.loadKDString("当前工单对应的计划数量为0。", "PlanCostCalcHelper_9", "macc-cad-business"));
                                    continue;
                                } else {
                                    logJoiner.add(ResManager.loadKDString("当前工单对应的资源基本数量为0。", "PlanCostCalcHelper_10", "macc-cad-business"));
                                    continue;
                                }
                            }
                            // The 4 is the rounding mode HALF_UP, not a scale, so the quotient
                            // keeps the scale of the needamount value read back. Example: 250.00 /
                            // 50 gives 5.00.
                            entryObj.set("price", entryObj.getBigDecimal("needamount").divide(entryObj.getBigDecimal("needqty"), 4));
                        }
                    }
                }
                // The result is saved even when some lines lack prices. Missing data is reported
                // only through the log text.
                saveObjList.add(dynamicObject);
                // An empty string here means no problems were found, and writeBackCalcLog records
                // it as success.
                param.getEntryLogMap().put(entryId, logJoiner.toString());
            }
            writeBackCalcLog(param);      // 回写计算日志
            // This runs before the save, so the effective-date query cannot find and expire the
            // results being created in this run.
            invalidPlanCostResultBill(param);  // 失效原有计划成本计算单
            if (!saveObjList.isEmpty()) {
                SaveServiceHelper.save(saveObjList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Any failure in collecting, calculating or saving marks every log of this batch with
            // status 03 and the exception message. The exception is then rethrown to the caller.
            logger.info("计划成本计算过程发生异常 ==>{}",e);
            writeErrorLog(param, e.getMessage()); //修改日志状态
            throw e;
        }
    }

    /**
     * Builds the dimension key used for the standard price and outsourcing fee lookups. It always
     * starts from the material, then adds each dimension field configured for that material under
     * the cost type: from the order row when type is OM, otherwise from the component row. Fields
     * the row lacks are skipped. If a present field is empty, the literal "0" is returned instead
     * of a key. Without a dimension setup, the key is built from the material alone.
     */
    private static String getKeyColByOrder(PlanCostCalcParam param, long costType,long material,String type,DynamicObject order,DynamicObject subOrder) {
        Map<Long, DynamicObject> map = param.getCostDimensionMap().get(costType);
        Map<String,Object> keyColMap = new HashMap<>(10);
        keyColMap.put("material",material);
        if(map != null ){
            DynamicObject dynamicObject = map.get(material);
            if (dynamicObject != null) {
                Set<String> dimensionsFields = getDimensions(dynamicObject.getString("dimension"));
                for (String field : dimensionsFields) {
                    // The dimension setup names this field assist, while the order and component
                    // rows expose it as auxproperty.
                    if ("assist".equals(field)){
                        field = "auxproperty";
                    }
                    if ("OM".equals(type)){
                        if (order.containsProperty(field)){
                            if (CadEmptyUtils.isEmpty(order.getLong(field))) {
                                return "0";
                            }
                            keyColMap.put(field,order.getLong(field));
                        }
                    }else {
                        if (subOrder != null && subOrder.containsProperty(field)){
                            if (CadEmptyUtils.isEmpty(subOrder.getLong(field))) {
                                return "0";
                            }
                            keyColMap.put(field,subOrder.getLong(field));
                        }
                    }
                }
            }
        }
        // Unlike getKeyCol, this calls getCalcKey with the flag false.
        String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList<>(), false).getKeycol();
        logger.info("工单编号==>{}对应的维度字段集合为{},获取到对应的维度keyCol为==>{}",order.getString("billno"),keyColMap,keyCol);
        return keyCol;
    }

    /**
     * 设置基础信息(表头基础信息)
     */
    private static void setBasicInfo(PlanCostCalcParam param, String entityNum, DynamicObject dynamicObject, DynamicObject order, DynamicObject logObj) {
        // Fills the result header. Bill status is B. The effect date is the log's release date
        // when buildEntryExist found an earlier result for this entry, and the default effect date
        // otherwise. The expiry date is always the default.
        long entryId = order.getLong("entryId");
        dynamicObject.set("billno", order.getString("billno"));
        dynamicObject.set("org",logObj.getLong("org"));
        dynamicObject.set("manuorg", order.getLong("manuorg"));
        dynamicObject.set("costtype", logObj.getLong("accountcosttype"));
        dynamicObject.set("billstatus", "B");
        dynamicObject.set("billtype",entityNum);
        dynamicObject.set("calcdate", new Date());
        dynamicObject.set("effectdate",param.getEntryMap().get(entryId) == null ? DateUtils.getDefaultEffectDate() : logObj.getDate("releasedate"));
        dynamicObject.set("expdate", DateUtils.getDeFaultExpDate());
        dynamicObject.set("orderno", order.getString("billno"));
        dynamicObject.set("orderentryseq", order.getInt("seq"));
        dynamicObject.set("orderentryid", entryId);
        dynamicObject.set("material", order.getLong("masterid"));
        dynamicObject.set("processroute", order.getLong("process"));
        dynamicObject.set("configuredcode", order.getLong("configuredcode"));
        dynamicObject.set("tracknumber", order.getLong("tracknumber"));
        dynamicObject.set("planqty", order.getBigDecimal("planqty"));
        // The header key uses only product, configured code and track number, unlike the
        // line-level price keys, which use cost dimensions.
        Keycol keyCol = getKeyCol(order.getLong("masterid"), order.getLong("configuredcode"), order.getLong("tracknumber"));
        dynamicObject.set("keycol",keyCol.getKeycol());
        dynamicObject.set("keycolid",keyCol.getId());
    }

    /**
     * 获取成本计算纬度
     */
    private static Keycol getKeyCol(Long material, Long configuredCode, Long trackNumber) {
        // Configured code and track number are added only when not empty, so an order with neither
        // gets a key from the material alone.
        Map<String, Object> keyColMap = new HashMap<>(10);
        List<String> extColList = new ArrayList<>(10);
        keyColMap.put("material", material);
        if (!CadEmptyUtils.isEmpty(configuredCode)) {
            keyColMap.put("configuredcode", configuredCode);
        }
        if (!CadEmptyUtils.isEmpty(trackNumber)) {
            keyColMap.put("tracknumber", trackNumber);
        }
        return CalcKeyHelper.getCalcKey(keyColMap, extColList, true);
    }

    /**
     * 构建计算参数
     */
    private static void generateCalcParams(PlanCostCalcParam param, String entityNum, DynamicObjectCollection orders) {
        // Sorts the orders into two groups. Process-plan types add their entry id for the plan
        // lookup. The others add a non-empty route id plus a product@auxproperty string under that
        // route, for example "1001@0". Every product id is recorded. The builders below run in a
        // set order: buildDimension extends the sub-material set that buildSubMaterial fills.
        param.setEntityNum(entityNum);
        for (DynamicObject order : orders) {
            boolean isProceDure = order.getBoolean("isprocedure");
            if (isProceDure){
                param.getProceDureEntryIds().add(order.getLong("entryId"));
            }else if (!CadEmptyUtils.isEmpty(order.getLong("process"))) {
                param.getProcessIds().add(order.getLong("process"));
                param.getMatGroupCommonRouteMatInfoMap().computeIfAbsent(order.getLong("process"), p -> new HashSet<>()).add(order.getLong("masterid") + "@" + order.getLong("auxproperty"));
            }
            param.getMaterial().add(order.getLong("masterid"));
        }
        buildSubMaterial(param);
        buildOmPrice(param);
        buildProcess(param);
        buildDimension(param);
        buildEntryExist(param);
    }

    /**
     * Maps order entry id to an existing result id. setBasicInfo checks only whether a key is
     * present, to choose the effect date.
     */
    private static void buildEntryExist(PlanCostCalcParam param) {
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        DynamicObjectCollection objects = QueryServiceHelper.query("sca_plancostcalcresult", "orderentryid,id", new QFilter[]{filter});
        Map<Long, Long> entryMap = new HashMap<>();
        for (DynamicObject object : objects) {
            entryMap.put(object.getLong("orderentryid"), object.getLong("id"));
        }
        param.setEntryMap(entryMap);
    }

    /**
     * Adds the products to the component set so that dimension setups cover both the component
     * price keys and the outsourcing fee keys. For each account cost type, only the first entry
     * with costtypeattr 1 is used: its linked cost type supplies the material dimensions, which
     * are stored under the account cost type id, and only when at least one is found.
     */
    private static void buildDimension(PlanCostCalcParam param) {
        param.getSubMaterial().addAll(param.getMaterial());
        DynamicObject[] load = BusinessDataServiceHelper.load("cad_costtype", "id,costtypeentry.costtypeattr,costtypeentry.costtype,", new QFilter[]{new QFilter("id", "in", param.getCostTypes())});
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
            for (DynamicObject obj : entry) {
                // costtypeattr==1是模拟算法 否则是报告算法
                // 维度是针对具体物料不是BOm清单
                if (!"1".equals(obj.getString("costtypeattr"))) {
                    continue;
                }
                // 模拟成本类型id
                long simCostType = obj.getLong("costtype.id");
                Map<Long, DynamicObject> map = MatDimensionHelper.getDimensionByMatIds(simCostType, param.getSubMaterial());
                if (!map.isEmpty()) {
                    param.getCostDimensionMap().put(dynamicObject.getLong("id"), map);
                }
                break;
            }
        }
    }

    /**
     * 查询生产订单分录信息
     */
    private static DynamicObjectCollection queryOrderData(String entityNum, Set<Long> entryIds) {
        // Returns one row per order entry that matches the ids, with bill status C and entry plan
        // status C. Later code relies on the aliases entryId, masterid, process, qty, planqty,
        // yieldrate and isprocedure.
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        filter.and("billstatus", "=", "C");
        filter.and("treeentryentity.planstatus", "=", "C");
        return QueryServiceHelper.query(entityNum, "org.id as manuorg,billno,transactiontype.isprocedure as isprocedure,treeentryentity.seq as seq,treeentryentity.id as entryId,treeentryentity.producttype as productType,treeentryentity.material as material,treeentryentity.material.masterid as masterid,treeentryentity.processroute.id as process,treeentryentity.qty as qty,treeentryentity.baseqty as planqty,treeentryentity.yieldrate as yieldrate,treeentryentity.tracknumber as tracknumber,treeentryentity.configuredcode as configuredcode,treeentryentity.auxproperty as auxproperty", new QFilter[]{filter});
    }

    /**
     * 当前生效的计算结果单，如果能根据订单分录ID找到计算日志，将计算结果单的失效日期改为日志中的下达日期
     */
    private static void invalidPlanCostResultBill(PlanCostCalcParam param) {
        // Finds this bill type's results for the remaining entries that are effective now
        // (effectdate <= now < expdate). It sets their expiry date to the matching log's release
        // date. A result with no matching log is saved back unchanged.
        QFilter filter = new QFilter("billtype", "=", param.getEntityNum());
        filter.and("orderentryid", "in", param.getEntryIds());
        filter.and("effectdate", "<=", new Date());
        filter.and("expdate", ">", new Date());
        DynamicObject[] objects = BusinessDataServiceHelper.load("sca_plancostcalcresult", "orderentryid,expdate", new QFilter[]{filter});
        if (objects.length > 0) {
            for (DynamicObject object : objects) {
                DynamicObject dynamicObject = param.getLogObjMap().get(object.getLong("orderentryid"));
                if (dynamicObject != null) {
                    object.set("expdate", dynamicObject.getDate("releasedate"));
                }
            }
            SaveServiceHelper.update(objects);
            logger.info("本次共失效计算结果单==>{}条",objects.length);
        }
    }


    /**
     * Computes resource costs for every route and process plan involved, once per cost type, under
     * one task id. It then reads the results back and stores them in processMap, merged per
     * resource.
     */
    private static void buildProcess(PlanCostCalcParam param) {
        // Process plans are linked to order entries through mftentryseq. Only audited plans with
        // an operation status of D, E, F or G match. If an entry has several plans, the last one
        // read wins in orderGxIdMap.
        QFilter gxFilter = new QFilter("mftentryseq", "in", param.getProceDureEntryIds());
        gxFilter.and("oprentryentity.oprstatus", "in", Sets.newHashSet("D", "E", "F", "G"));
        gxFilter.and("billstatus", "=", "C");
        DynamicObjectCollection gxDynamicObjs = QueryServiceHelper.query(param.getGxEntity(), "id,mftentryseq as orderEntryId", new QFilter[]{gxFilter});
        Set<Long> gxIds = new HashSet<>(10);
        for (DynamicObject gxDynamicObj : gxDynamicObjs) {
            gxIds.add(gxDynamicObj.getLong("id"));
            param.getOrderGxIdMap().put(gxDynamicObj.getLong("orderEntryId"),gxDynamicObj.getLong("id"));
        }
        DynamicObject[] process = BusinessDataServiceHelper.load("pdm_route", BomRuleSettingStdCalcHelper.getRouteFields("pdm_route"), new QFilter[]{new QFilter("id", "in", param.getProcessIds())});
        // Prunes route operations in memory before the routes are handed to dealRoute and the cost
        // calculation.
        removeTdProcessSeqData(process, param.getProcessIds(), "pdm_route", new Date());
        DynamicObject[] workingPro = BusinessDataServiceHelper.load(param.getGxEntity(), BomRuleSettingStdCalcHelper.getGxRouteFields(), new QFilter[]{new QFilter("id", "in", gxIds)});
        removeTdProcessSeqData(workingPro, gxIds, param.getGxEntity(), new Date());
        // Process plan ids are merged in so that the outsourced price lookup and the final result
        // query by router also cover the process plans.
        param.getProcessIds().addAll(gxIds);        // 工序id合并到工艺路线中
        // One task id is shared by all cost types. The result query after the loop filters on it,
        // so rows from other runs are not picked up.
        long taskId = ID.genLongId();
        // 计算步骤
        for (Long  costType : param.getCostTypes()) {
                // A fresh calculator and parameter object are built for each cost type, with price
                // precision 10, the plan cost flag, today's calculation date and the shared task
                // id.
                ProcessRouteCost processRouteCost = new ProcessRouteCost();
                StandCostCalcParam standCostCalcParam = new StandCostCalcParam();
                standCostCalcParam.setPriceprecision(10);
                standCostCalcParam.setCostTypeId(costType.toString());
                standCostCalcParam.setPlanCost(true);
                standCostCalcParam.setCalcDate(new Date());
                standCostCalcParam.setTaskId(taskId);
                processRouteCost.setStandCostCalcParam(standCostCalcParam);
                DynamicObject costTypeObj = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(), "createorg");
                if (costTypeObj != null) {
                    standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(costTypeObj.getLong("createorg.id")));
                }
                // 先处理路线
                Map<Object, DynamicObject> glMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : process) {
                    // Routes of process type A are removed from the per-material map, so they are
                    // costed once without a material, like any type other than B or C below.
                    if ("A".equals(dynamicObject.getString("processtype"))) {
                        param.getMatGroupCommonRouteMatInfoMap().remove(dynamicObject.getLong("id"));
                    }
                    glMap.put(dynamicObject.getLong("id"), dynamicObject);
                }
                // 收集路线的加工资源
                Set<Long> resourceIds = BomRuleSettingStdCalcHelper.dealRoute(glMap, standCostCalcParam);
                // 处理工序
                Map<Object, DynamicObject> gxMap = new HashMap<>(16);
                // Starts from all route and plan ids and adds the routes that the process plans
                // reference. The set is used only for the outsourced price lookup in setResourceId
                // and is cleared right after.
                Set<Long> gxProcessIds = new HashSet<>(param.getProcessIds());
                for (DynamicObject dynamicObject : workingPro) {
                    gxMap.put(dynamicObject.getLong("id"), dynamicObject);
                    if (dynamicObject.get("processroute") != null) {
                        gxProcessIds.add(dynamicObject.getLong("processroute.id"));
                    }
                }
                Set<Long> gxResourceIds = BomRuleSettingStdCalcHelper.dealRoute(gxMap, standCostCalcParam);
                resourceIds.addAll(gxResourceIds);
                // 设置对应的自制资源ID和外协资源ID，设置在standCostCalcParam中
                setResourceId(resourceIds, gxProcessIds, standCostCalcParam);
                gxProcessIds.clear();
                logger.info("计划成本计算获取自制资源ID集合==>{}", standCostCalcParam.getInSourceObjIds());
                logger.info("计划成本计算获取外协资源ID集合==>{}", standCostCalcParam.getOutSourceObjIds());
                Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = processRouteCost.getResourceRateIdAndAttachCostMap();
                Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = processRouteCost.getResourceAndObjMap();
                Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = processRouteCost.getOutResourceAndObjMap();
                // 构建工艺路线
                Map<Long, Set<String>> matGroupCommonRouteMatInfoMap = param.getMatGroupCommonRouteMatInfoMap();
                for (DynamicObject processRoute : process) {
                    logger.info("当前工艺路线ID==>{}", processRoute.getLong("id"));
                    // 开始构造工艺路线bo
                    if ("B".equals(processRoute.getString("processtype")) || "C".equals(processRoute.getString("processtype"))) {
                        Set<String> matInfos = matGroupCommonRouteMatInfoMap.get(processRoute.getLong("id"));
                        if (!CadEmptyUtils.isEmpty(matInfos)) {
                            for (String matInfo : matInfos) {
                                String[] split = matInfo.split("@");
                                CostProcessRouteDyo costProcessRoute = processRouteCost.getCostProcessRoute(processRoute);
                                // 构造物料计算维度
                                Map<String, Object> values = new HashMap<>(5);
                                values.put("material", Long.valueOf(split[0]));
                                values.put("auxproperty", Long.valueOf(split[1]));
                                Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                                costProcessRoute.setMaterial(Long.valueOf(split[0]));
                                costProcessRoute.setAuxpty(Long.valueOf(split[1]));
                                costProcessRoute.setKeycol(calcKey.getKeycol());
                                processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                                buildRouterIdResourceMap(processRoute, costProcessRoute, param);
                            }
                        }
                    } else {
                        CostProcessRouteDyo costProcessRoute = processRouteCost.getCostProcessRoute(processRoute);
                        processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                        buildRouterIdResourceMap(processRoute, costProcessRoute, param);
                    }
                }
                // Each pruned process plan is converted with getCostProcessRouteByWork and costed
                // with the same resource maps, and its usage is stored under the plan id.
                for (DynamicObject dynamicObject : workingPro) {
                    logger.info("当前工序计划ID==>{}", dynamicObject.getLong("id"));
                    CostProcessRouteDyo costProcessRoute = BomRuleSettingStdCalcHelper.getCostProcessRouteByWork(dynamicObject);
                    processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                    buildRouterIdResourceMap(dynamicObject, costProcessRoute, param);
                }

        }

        // Reads back this task's cost rows for all routes and plans. Each row becomes a
        // ProcessCalcDto, grouped under router@costtype@material@auxpty.
        QFilter queryFilter = new QFilter("router", "in", param.getProcessIds());
        queryFilter.and("task", "=", taskId);
        DynamicObjectCollection result = QueryServiceHelper.query("cad_calprocessroutecost", "costtype,router,processseq,operationno,material,auxpty,resource,qty,price,cost,calcbasis,subelement",
                new QFilter[]{queryFilter});
        for (DynamicObject dynamicObject : result) {
            long router = dynamicObject.getLong("router");
            long costType = dynamicObject.getLong("costtype");
            ProcessCalcDto processCalcDto = new ProcessCalcDto();
            processCalcDto.setResource(dynamicObject.getLong("resource"));
            processCalcDto.setQty(dynamicObject.getBigDecimal("qty"));
            processCalcDto.setPrice(dynamicObject.getBigDecimal("price"));
            processCalcDto.setCost(dynamicObject.getBigDecimal("cost"));
            processCalcDto.setSubElement(dynamicObject.getLong("subelement"));
            processCalcDto.setCalType(dynamicObject.getString("calcbasis"));
            processCalcDto.setProcessSeq(dynamicObject.getString("processseq"));
            processCalcDto.setOperationNo(dynamicObject.getString("operationno"));
            String key = router + "@" + costType + "@" + dynamicObject.getLong("material") + "@" + dynamicObject.getLong("auxpty");
            param.getProcessMap().computeIfAbsent(key, r -> new ArrayList<>()).add(processCalcDto);
        }
        // 按照资源+子成本项目+工序序列+工序号汇总
        Map<String, List<ProcessCalcDto>> resultMap = new HashMap<>(16);
        Map<String, List<ProcessCalcDto>> processMap = param.getProcessMap();
        for (Map.Entry<String, List<ProcessCalcDto>> entry : processMap.entrySet()) {
            List<ProcessCalcDto> values = entry.getValue();
            Map<String, ProcessCalcDto> map = new HashMap<>();
            for (ProcessCalcDto value : values) {
                String key = value.getResource() + "@" + value.getSubElement() + "@" + value.getProcessSeq() + "@" + value.getOperationNo();
                if (map.get(key) == null) {
                    map.put(key, value);
                } else {
                    ProcessCalcDto processCalcDto = map.get(key);
                    processCalcDto.setCost(processCalcDto.getCost().add(value.getCost()));
                    processCalcDto.setPrice(processCalcDto.getPrice().add(value.getPrice()));
                    processCalcDto.setQty(processCalcDto.getQty().add(value.getQty()));
                    map.put(key, processCalcDto);
                }
            }
            List<ProcessCalcDto> list = new ArrayList<>(16);
            for (Map.Entry<String, ProcessCalcDto> dtoEntry : map.entrySet()) {
                list.add(dtoEntry.getValue());
            }
            resultMap.put(entry.getKey(), list);
        }
        param.setProcessMap(resultMap);

    }

    /**
     * 删除失效的工序
     */
    private static void removeTdProcessSeqData(DynamicObject[] process, Set<Long> gxIds, String gxEntity, Date calcDate) {
        // Removes operations from the loaded objects in place. For pdm_route, an operation is kept
        // only if its route has sequence type A or B, and only if its validity window covers
        // calcDate; missing dates also remove it. For sfc_manftech and om_mfttechnics, only the
        // type check applies. If the type query returns nothing, nothing is pruned. Other entity
        // names are left untouched.
        QFilter filter = new QFilter("id", "in", gxIds);
        if ("pdm_route".equals(gxEntity)) {
            // 只处理固定工序和变动工序
            QFilter typeFilter = new QFilter("entryentity.processseqtype", "in", new String[] {"A","B"});
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(gxEntity, "processentry.id processentryid", new QFilter[]{filter, typeFilter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "processentryid");
            for (DynamicObject cadRouter : process) {
                DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("processentry");
                if (CadEmptyUtils.isEmpty(processEntrys)){
                    continue;
                }
                Iterator<DynamicObject> iterator = processEntrys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject processEntry = iterator.next();
                    long id = processEntry.getLong("id");
                    // 类型是变动工序和固定工序，但是不存在 就去掉
                    if (!processEntryIds.contains(id)) {
                        iterator.remove();
                        continue;
                    }
                    Date entryValiddate = processEntry.getDate("entryvaliddate");
                    Date entryInvaliddate = processEntry.getDate("entryinvaliddate");
                    // Example: an operation whose invalid date is earlier than calcDate, or whose
                    // valid date is later, is removed. calcDate equal to either bound is kept.
                    if (entryValiddate == null || entryInvaliddate == null || entryValiddate.getTime() > calcDate.getTime() || entryInvaliddate.getTime() < calcDate.getTime()) {
                        iterator.remove();
                    }
                }
            }
        }else if ("sfc_manftech".equals(gxEntity) || "om_mfttechnics".equals(gxEntity)){
            QFilter typeFilter = new QFilter("proentryentity.processseqtype", "in", new String[] {"A","B"});
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(gxEntity, "oprentryentity.id oprentryentityid", new QFilter[]{filter, typeFilter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "oprentryentityid");
            for (DynamicObject cadRouter : process) {
                DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("oprentryentity");
                if (CadEmptyUtils.isEmpty(processEntrys)){
                    continue;
                }
                Iterator<DynamicObject> iterator = processEntrys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject processEntry = iterator.next();
                    long id = processEntry.getLong("id");
                    // 类型是变动工序和固定工序，但是不存在 就去掉
                    if (!processEntryIds.contains(id)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * For each cost type in proOrgCostTypeMap, adds the ids of effective in-house resource prices
     * for the collected resources, and of outsourced prices for the collected routes. The
     * calculator reads these ids from the parameter object.
     */
    private static void setResourceId(Set<Long> resourceIds, Set<Long> processIds, StandCostCalcParam standCostCalcParam) {
        for (Map.Entry<Long, Long> entry : standCostCalcParam.getProOrgCostTypeMap().entrySet()) {
            Long costType = entry.getValue();
            if (!CadEmptyUtils.isEmpty(resourceIds)) {
                standCostCalcParam.getInSourceObjIds().addAll(getInResourcePriceIds(costType, resourceIds, standCostCalcParam.getCalcDate()));
            }
            if (!CadEmptyUtils.isEmpty(processIds)) {
                standCostCalcParam.getOutSourceObjIds().addAll(getOutResourcePriceIds(costType, processIds, standCostCalcParam.getCalcDate()));
            }
        }
    }

    /**
     * 获取自制的资源
     */
    private static List<Long> getInResourcePriceIds(Long hsCostType, Set<Long> resourceIds, Date calcDate) {
        // Matches audited resource price rows of the given cost type for the resources, effective
        // on calcDate (effectdate <= calcDate < expdate), and returns their ids.
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype", "=", hsCostType));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("resource", "in", resourceIds));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(resourceObjs, "id");
    }

    /**
     * 获取外协的资源
     */
    private static List<Long> getOutResourcePriceIds(Long hsCostType, Set<Long> processIds, Date calcDate) {
        // Same filter as the in-house lookup, but matches on route instead of resource. Returns
        // the ids of the outsourced price rows.
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype", "=", hsCostType));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("route", "in", processIds));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getOutResourceObjs(qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(resourceObjs, "id");
    }

    /**
     * 放入资源id对应的 资源用量
     */
    private static void buildRouterIdResourceMap(DynamicObject dynamicObject, CostProcessRouteDyo costProcessRoute, PlanCostCalcParam param) {
        // Adds up each activity resource's base quantity over all operations of a costed route or
        // plan. Activity unit 8 is divided by 60 (scale 10, HALF_UP) and unit 10 is multiplied by
        // 60, so 90 becomes 1.5000000000 or 5400. The map replaces any earlier one under the same
        // id.
        Map<Long, BigDecimal> map = new HashMap<>(10);
        for (CostProcessRouteDyo.processEntryRow entryRow : costProcessRoute.getProcessEntryRows()) {
            List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = entryRow.getActEntryRows();
            for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
                BigDecimal qty = actEntryRow.getBaseQty();
                long activityUnit = actEntryRow.getActivityUnit();
                if (activityUnit == 8L){
                    qty = qty.divide(new BigDecimal("60"), 10, 4);
                }
                if (activityUnit == 10L){
                    qty = qty.multiply(new BigDecimal("60"));
                }
                map.merge(actEntryRow.getActResource(), qty, (a,b) -> b.add(a));
            }
        }
        param.getRouterResMap().put(dynamicObject.getLong("id"), map);
    }

    /**
     * 构建委外加工费数据
     */
    private static void buildOmPrice(PlanCostCalcParam param) {
        // Runs for outsourcing orders only. It loads audited fee rows effective now for the batch
        // cost types and products, keyed material@costtype@keycol. If two rows share a key, the
        // last one loaded wins.
        if (param.isOmOrder()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and("effectdate", "<=", new Date());
            filter.and("expdate", ">", new Date());
            filter.and("costtype", "in", param.getCostTypes());
            filter.and("material", "in", param.getMaterial());
            DynamicObject[] load = BusinessDataServiceHelper.load("cad_outsourceprice", "material.id as material,costtype.id as costtype,keycol,subelement,price,entryentity.extsubelement,entryentity.amount", new QFilter[]{filter});
            for (DynamicObject dynamicObject : load) {
                param.getOmPriceMap().put(dynamicObject.getString("material.id") + "@" + dynamicObject.getString("costtype.id") + "@" + dynamicObject.getString("keycol"), dynamicObject);
            }
        }
    }

    /**
     * 根据订单信息取订单表的子件清单信息
     */
    private static void buildSubMaterial(PlanCostCalcParam param) {
        // Loads audited component rows for the entries from the sub-stock entity. Only the
        // non-om_mftstock field list selects a constant 0 track number. Rows with an empty
        // component are dropped, and the rest are grouped by order entry.
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        filter.and("billstatus", "=", "C");
        String selectField = "orderno,productid,orderentryid.id as orderentryid,stockentry.materialid.masterid as submaterial,stockentry.demandqty qty,stockentry.entryconfiguredcode as configuredcode,0L as tracknumber,stockentry.childauxpropertyid as auxproperty,stockentry.issuemode as issuemode,stockentry.iscannegative as iscannegative";
        if ("om_mftstock".equals(param.getSubStockNum())) {
            selectField = "orderno,productid,orderentryid.id as orderentryid,stockentry.materialid.masterid as submaterial,stockentry.demandqty qty,stockentry.entryconfiguredcode as configuredcode,stockentry.childauxpropertyid as auxproperty,stockentry.issuemode as issuemode,stockentry.iscannegative as iscannegative";
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(param.getSubStockNum(), selectField, new QFilter[]{filter});
        for (DynamicObject dynamicObject : collection) {
            long subMaterial = dynamicObject.getLong("submaterial");
            if (CadEmptyUtils.isEmpty(subMaterial)) {
                continue;
            }
            param.getSubMaterial().add(subMaterial);
            param.getOrderSumMater().computeIfAbsent(dynamicObject.getLong("orderentryid"), t -> new ArrayList<>()).add(dynamicObject);
        }
        if (!param.getSubMaterial().isEmpty()) {
            // Component names are used only in the missing-price message.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_material", "id,name", new QFilter[]{new QFilter("id", "in", param.getSubMaterial())});
            Map<Long, String> subMaterNameMap = new HashMap<>(dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                subMaterNameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
            param.setSubMaterNameMap(subMaterNameMap);
            // 取标准价
            QFilter costInfoFilter = new QFilter("enable", "=", "1");
            costInfoFilter.and("effectdate", "<=", new Date());
            costInfoFilter.and("expdate", ">", new Date());
            costInfoFilter.and("material.id", "in", param.getSubMaterial());
            costInfoFilter.and("costtype", "in", param.getCostTypes());
            DynamicObjectCollection costInfoObj = QueryServiceHelper.query("cad_matcostinfo", "id,keycol,material.id as material,costtype.id as costtype,entryentity.standardcost as stdprice", new QFilter[]{costInfoFilter});
            for (DynamicObject dynamicObject : costInfoObj) {
                String mapKey = dynamicObject.getString("material") + "@" + dynamicObject.getString("costtype") + "@" + dynamicObject.getString("keycol");
                BigDecimal stdPrice = dynamicObject.getBigDecimal("stdprice");
                param.getStandPriceMap().merge(mapKey, stdPrice, BigDecimal::add);
            }
            // 取子件的元素
            for (Long orgId : param.getOrgIds()) {
                if (CadEmptyUtils.isEmpty(orgId)) {
                    continue;
                }
                // For each non-empty cost org, the second element of each component's default
                // sub-element array is stored under org@component. Its key format must match the
                // lookup in planCostCalc.
                Map<Long, Long[]> matEleMap = ElementHelper.getDefSubEles(orgId, param.getSubMaterial(), false);
                for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                    // 子件元素作为资源元素
                    param.getSubMatElementMap().put(orgId + "@" + entry.getKey(), entry.getValue()[1]);
                }
            }
        }
        // 取默认的材料元素
        QFilter qFilter = new QFilter("type", "=", "001");
        qFilter.and("defaultvalue", "=", true);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_subelement", "id", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            param.setSubElement(dynamicObject.getLong("id"));
        }
    }

    /**
     * 回写计算日志
     * 执行状态：执行成功-02
     * 最近执行时间：当前时间
     * 更新执行次数：原有次数+1
     * 执行结果：本次正常执行的数据得到的提示信息
     */
    private static void writeBackCalcLog(PlanCostCalcParam param) {
        // Sets every batch log to status 02, stamps the current time and adds 1 to trytimes. Only
        // manual runs record the current user and the operation date.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_plancostcalclog");
        DynamicObject[] load = BusinessDataServiceHelper.load(param.getLogIds().toArray(), mainEntityType);
        if (load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("status", "02");
                dynamicObject.set("lastexecdate", new Date());
                dynamicObject.set("trytimes", dynamicObject.getInt("trytimes") + 1);
                if (!param.getAuto()) {
                    dynamicObject.set("operator", RequestContext.get().getUserId());
                    dynamicObject.set("operdate", new Date());
                }
                // No stored message means the order never reached the result loop: it was filtered
                // out by status or skipped because all its components have issue mode C. A blank
                // message means success. Anything else is stored, cut to its first 2000
                // characters.
                String log = param.getEntryLogMap().get(dynamicObject.getLong("orderentryid"));
                if (log == null) {
                    dynamicObject.set("execlog", ResManager.loadKDString("当前工单已被删除或单据状态及计划状态不等于已审核或已下达，不生成计划成本计算结果单。", "PlanCostCalcHelper_11", "macc-cad-business"));
                } else if (log.trim().length() == 0) {
                    dynamicObject.set("execlog", ResManager.loadKDString("执行成功", "PlanCostCalcHelper_12", "macc-cad-business"));
                } else {
                    // 字段长度2000
                    dynamicObject.set("execlog", log.length() > 2000 ? log.substring(0, 2000) : log);
                }

            }
            logger.info("本次回写计划成本计算日志==>{}条",load.length);
            SaveServiceHelper.update(load);
        }
    }

    /**
     * Marks the same logs with status 03 and the error message, cut to 2000 characters. A null
     * message is stored as the literal text "null". Like the success path, it adds to trytimes and
     * stamps the operator only for manual runs.
     */
    private static void writeErrorLog(PlanCostCalcParam param, String errorMsg) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_plancostcalclog");
        DynamicObject[] load = BusinessDataServiceHelper.load(param.getLogIds().toArray(), mainEntityType);
        if (load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("status", "03");
                dynamicObject.set("lastexecdate", new Date());
                dynamicObject.set("trytimes", dynamicObject.getInt("trytimes") + 1);
                if (errorMsg == null) {
                    dynamicObject.set("execlog", "null");
                } else {
                    // 字段长度2000
                    dynamicObject.set("execlog", errorMsg.length() > 2000 ? errorMsg.substring(0, 2000) : errorMsg);
                }
                if (!param.getAuto()) {
                    dynamicObject.set("operator", RequestContext.get().getUserId());
                    dynamicObject.set("operdate", new Date());
                }
            }
            SaveServiceHelper.update(load);
        }
    }

    /**
     * Drops the first and last characters, then splits on commas into a set. For example,
     * ",material,assist," gives {material, assist}. The value must have at least two characters,
     * or substring throws.
     */
    private static Set<String> getDimensions(String dimension) {
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }
}
