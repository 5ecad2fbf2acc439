package kd.macc.cad.business.price;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.Supplier;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;

/**
 * 采购物料统一取价
 */
public abstract class AbstractPurchasePrice {
    /**
     * Built from the runtime class, so log lines written by a subclass instance carry the subclass
     * name rather than this abstract class.
     */
    private final Log logger = LogFactory.getLog(this.getClass());
    private static final String LOG_SIGN = "+++++PurchasePrice";

    /**
     * Loaded from the rule by updateRuleParam; when true, pkgResultData falls back to the
     * material's standard cost for a quota supplier whose fetched price is zero.
     */
    protected boolean isManualspecified = false;     // 是否手动指定
    /**
     * Starts true and is overwritten from the rule by updateRuleParam, purOrderMsgByRules and
     * purContractMsgByRules; when false, quota suppliers and order or contract suppliers are
     * limited to relatedSupplierIds.
     */
    protected boolean isrelatedtransaction = true;    // 是否是关联交易
    /**
     * When false, doQuote reports every material as having no quota, and pkgResultData skips
     * re-spreading the quota ratios.
     */
    protected final boolean isQuota;                   // 是否启用配额比例
    /**
     * Replaced by updatePrecision with the cost type currency's price precision; it is the scale
     * for every unit price and amount that gets returned.
     */
    protected int priceprecision = 4;                // 价格精度，默认4位
    protected final String billIden;                   // 取价单据标识
    protected final String billEntryIden;              // 供应商分录标识
    /**
     * Zero means no book was found; both transformRate overloads then return prices without any
     * currency conversion.
     */
    protected long exrateTable;                      // 原币：汇率体系
    /**
     * Filled from the rule's source; pricingCall returns an empty list for cad_resourceout while
     * it is zero.
     */
    protected long sourceId = 0L;                    // 询价来源
    protected long sourceUnitId = 11L;               // 询价来源基本单位

    /**
     * Replaced with the result of getRelatedSupplierIds whenever related transactions are
     * excluded, before it is used as a supplier filter.
     */
    protected Set<Long> relatedSupplierIds = new HashSet<>(16);  // 关联供应商列表
    /**
     * Appended to by getPurOrg with every purchase organization the relation query returns;
     * invokeQuotaService tries them in turn, and the order and contract queries include them in
     * their org filters.
     */
    protected List<Long> purOrgIds = new ArrayList<>(10);        // 关联的采购组织

    /**
     * Set only for cad_resourceout: it maps each material to a set of "@"-joined route strings
     * with nine fields. It stays null for other bills, and pkgResultData uses that null to skip
     * the route checks.
     */
    private Map<Long, Set<String>> routeInfoMap;

    /**
     * Kept so that transformRate(Long, Row, BigDecimal) can name the rule in its error message.
     */
    protected long ruleId = 0L;
    /**
     * Filled in pricingCall before getMatToManuPrice runs, and the rule-based overload reads it:
     * value[0] is used as the element and value[1] as the subelement.
     */
    protected final Map<Long, Long[]> material2ElementArray = new HashMap<>(16);  // 物料和其“要素、子要素”的对应关系

    /**
     * 构造方法，定义本地变量
     *
     * @param billIden      取价单据标识
     * @param billEntryIden 供应商分录标识
     * @param isQuota       是否启用配额比例
     */
    public AbstractPurchasePrice(String billIden, String billEntryIden, boolean isQuota) {
        // billIden is also the entity created for each fetch request in buildFetchPriceParam, and
        // the entity queried for standard cost in the three-argument getMatToManuPrice.
        this.billIden = billIden;
        this.billEntryIden = billEntryIden;
        this.isQuota = isQuota;
    }

    /**
     * 取价操作入口
     *
     * @param entity    入口标识
     * @param orgId     取价组织
     * @param costTypeId 成本类型
     * @param ruleId 取价规则
     * @return List<PricePluginPojo>
     */
    public final List<PricePluginPojo> pricingCall(String entity, long orgId, long costTypeId, long ruleId) {
        // Stored first so that any later exchange-rate error raised during this run can name the
        // rule.
        this.ruleId = ruleId;
        logger.info("{} - {} 开始取价", LOG_SIGN, entity);
        List<PricePluginPojo> res = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        // 1.0 根据计价成本类型获取采购组织和生产组织 和币别
        Long purOrgId = getPurOrg(orgId, costTypeId);
        List<Long> proOrgIds = getProdOrg(orgId, costTypeId);
        // Falls back to currency id 1 when the cost type row is missing; the result drives the
        // price precision and the exchange-rate conversion target.
        Long currency = getCurrency(costTypeId);
        // 2.0 取币别的价格精度
        updatePrecision(currency);
        // 3.0 修改原币的 汇率体系
        updateExrateTable(orgId);

        // Sets isManualspecified, sourceId and isrelatedtransaction; the sourceId check just below
        // depends on it.
        updateRuleParam(ruleId);

        // A resource-out rule without a source stops here, before any material query or remote
        // call is made.
        if (CadEmptyUtils.isEmpty(sourceId) && billIden.equals("cad_resourceout")) {
            return res;
        }

        // A single timestamp is shared by the standard-cost validity filter and the quota business
        // date, so both see the same day.
        Date curDate = new Date();
        // 4.0 获取生产组织下的取价物料
        long curtime = System.currentTimeMillis();
        // The returned set is modified below by retainAll, so a subclass must hand back a set that
        // can be changed.
        Set<Long> purMatIds = getMaterials(proOrgIds);
        if("cad_resourceout".equals(billIden)){
            // Only materials that getRouteInfoMap found a single-process route for stay in the
            // set. When that map is empty, no material is left and the result is empty.
            routeInfoMap = getRouteInfoMap(orgId, costTypeId, proOrgIds, purMatIds);
            purMatIds.retainAll(routeInfoMap.keySet());
        }

        logger.info("{} - {} 第一步: 获取物料结束。用时：{} ", LOG_SIGN, entity, (System.currentTimeMillis() - curtime));
        logger.info("{} - {} 获取物料总数: {} ", LOG_SIGN, entity, purMatIds.size());

        //5.0 组装物料的要素子要素关系
        curtime = System.currentTimeMillis();
        // Has to run before getMatToManuPrice, because the rule-based overload reads
        // material2ElementArray and returns nothing when it is empty.
        material2ElementArray.putAll(ElementHelper.getDefSubEles(orgId, purMatIds));

        //6.0 获取物料本币标准成本
        Map<String, BigDecimal> matToManuPrice = null;
        // cad_purprices sums prices per cost element under the rule's element list; the other
        // bills read one price or amount column per material.
        if ("cad_purprices".equals(billIden)) {
            matToManuPrice = getMatToManuPrice(curDate, purMatIds, costTypeId, ruleId);
        } else {
            matToManuPrice = getMatToManuPrice(curDate, purMatIds, costTypeId);
        }
        logger.info("{} - {} 第二步: 查询物料成本信息标准成本结束。用时：{} ", LOG_SIGN, entity, (System.currentTimeMillis() - curtime));
        logger.info("{} - {} 缓存的物料成本信息总数: {} ", LOG_SIGN, entity, matToManuPrice.size());
        //7.0 接入配额服务
        curtime = System.currentTimeMillis();
        // The returned list holds entries with a quota first, then one entry with an empty
        // supplier list for each material no purchase organization had a quota for, so every
        // material is priced.
        List<Map<String, Object>> collectParams = invokeQuotaService(purOrgId, curDate, purMatIds);  // 无配额的物料以空分录加入
        logger.info("{} - {} 第三步: 调用配额接口结束。用时：{}，结果：{} ", LOG_SIGN, entity, System.currentTimeMillis() - curtime, collectParams.size());

        //8.0 采购取价接口：组装批量取价参数
        curtime = System.currentTimeMillis();
        // Shared by every request object built below, including the auxiliary-property copies, so
        // each gets an id that is unique across the whole request list.
        Set<Long> keyIds = new HashSet<>(16); // 记录已用的id，避免key重复
        List<DynamicObject> purPricesDOList = pkgFetchPriceParams(collectParams, ruleId, keyIds, purMatIds);
        logger.info("{} - {} 第四步: 组装采购取价接口参数结束。用时：{} ", LOG_SIGN, entity, System.currentTimeMillis() - curtime);

        //9.0 调用采购取价接口
        curtime = System.currentTimeMillis();
        // A copy held in an effectively final local, because matToManuPrice is reassigned above
        // and the lambda below needs a fixed reference.
        Map<String, BigDecimal> finalMatToManuPrice = matToManuPrice;
        // The request list is split into pages of at most 10000 objects. Each page is a separate
        // remote call, and its results are appended to res in page order.
        Lists.partition(purPricesDOList, 10000).forEach(list -> { //采购取价接口及封装一页结果数据
            Map<Long, List<DynamicObject>> billMaps = new HashMap<>(16);
            // The same purOrgId is the key of the request map and the key used to read this page's
            // results back.
            billMaps.put(purOrgId, list);
            Map<Long, Map<String, Object>> fetchPriceResult = FetchPriceHelper.integrationFetchPrice(billMaps, billIden, new HashMap<>());//key-key: id    value: supplier/unitprice/currency
            logger.info("integrationFetchPrice--》result：{}", fetchPriceResult == null ? 0 : fetchPriceResult.size());
            // A page with no results adds nothing to res and gives no error; later pages are still
            // processed.
            if (fetchPriceResult == null || fetchPriceResult.isEmpty()) {
                return;
            }
            Map<String, Object> featchPriceMap = fetchPriceResult.get(purOrgId);
            logger.info("integrationFetchPrice--》fetchPriceMap--》result：{}", featchPriceMap == null ? 0 : featchPriceMap.size());
            pkgResultData(res, currency, list, featchPriceMap, finalMatToManuPrice, ruleId);
        });
        logger.info("{} - {} 第五步: 调用取价接口结束。用时：{} ", LOG_SIGN, entity, System.currentTimeMillis() - curtime);
        logger.info("{} - {} 取价操作完成。总用时：{} ", LOG_SIGN, entity, System.currentTimeMillis() - startTime);
        return res;
    }

    /**
     * 根据计价成本类型计算采购组织
     *
     * @param orgId
     * @param costtypeId
     * @return purOrgId
     */
    public Long getPurOrg(long orgId, long costtypeId) {
        // -1 is a marker for "no purchase organization chosen yet"; the final fallbacks test for
        // it.
        Long returnPurOrgId = -1l;
        Long purOrgId;
        // With multi-factory enabled, the storage organization mapped to the accounting cost type
        // is the starting point; otherwise the accounting organization itself is.
        boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);  //判断核算主体使用多工厂
        if (isMulFactory) {//开启多工厂，根据核算组织、成本类型获取出存储组织；再从存储组织往上查采购组织
            QFilter costTypeQf = new QFilter("id", "=", costtypeId);
            // Only the cost type entry whose attribute is "0" carries the linked accounting cost
            // type read below.
            costTypeQf.and("costtypeentry.costtypeattr", "=", "0");
            DynamicObject cadCosttypeEntry = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype arrcosttype",
                    costTypeQf.toArray());
            if (cadCosttypeEntry == null) {
                throw new KDBizException(ResManager.loadKDString("取价的模型成本类型已不存在，请检查。", "AbstractPurchasePrice_6", "macc-cad-business"));
            }
            long arrcosttype = cadCosttypeEntry.getLong("arrcosttype");
            if (CadEmptyUtils.isEmpty(arrcosttype)) {
                throw new KDBizException(ResManager.loadKDString("取价的模拟成本类型未指定核算成本类型。", "AbstractPurchasePrice_1", "macc-cad-business"));
            }
            // The mapping row has to be active ("1") and valid today (effectdate <= now <
            // invaliddate); queryOne picks one row when several match.
            QFilter costTypeOrgQf = new QFilter("costtype", "=", arrcosttype);
            costTypeOrgQf.and("calorg", "=", orgId);
            costTypeOrgQf.and("bizstatus", "=", "1");
            costTypeOrgQf.and("effectdate", "<=", new Date());
            costTypeOrgQf.and("invaliddate", ">", new Date());
            DynamicObject calBdCosttypeorg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "calorg,storageorgunit,costtype",
                    costTypeOrgQf.toArray());
            if (calBdCosttypeorg == null) {
                throw new KDBizException(ResManager.loadKDString("取价组织开启了多工厂，未能根据核算成本类型，在组织与成本类型对应表找到库存组织。", "AbstractPurchasePrice_2", "macc-cad-business"));
            }
            long strOrgId = calBdCosttypeorg.getLong("storageorgunit");
            if (CadEmptyUtils.isEmpty(strOrgId)) {
                throw new KDBizException(ResManager.loadKDString("取价组织开启了多工厂，未能根据核算成本类型，在组织与成本类型对应表找到库存组织。", "AbstractPurchasePrice_2", "macc-cad-business"));
            }
            // A storage organization that itself has purchase function "02" takes precedence over
            // any organization from the relation list.
            boolean isPurchase = OrgUnitServiceHelper.checkOrgFunction(strOrgId, "02");//判断采购组织的范围
            if (isPurchase) {
                returnPurOrgId = strOrgId;
            }
            // Seeds the fallback with the accounting organization, so an empty relation list ends
            // with orgId rather than the storage organization.
            purOrgId = orgId;
            OrgRelationParam param = new OrgRelationParam();
            param.setNumber("org2purchase");
            param.setOrgId(strOrgId);
            param.setToViewType("02");
            param.setFromViewType("15");
            param.setDirectViewType("toorg");
            param.setIncludeSelf(false);
            Map<String, Object> relationMap = OrgUnitServiceHelper.getOrgRelation(param);
            List<Map<String, Object>> realtionInfo = (List<Map<String, Object>>) relationMap.get("data");
            // Every related organization is added to purOrgIds. The first one flagged isDefault is
            // chosen only if no purchase organization was set before it.
            for (Map<String, Object> stringObjectMap : realtionInfo) {
                purOrgId = (Long) stringObjectMap.get("orgId");
                purOrgIds.add(purOrgId);
                if (Boolean.TRUE.equals(stringObjectMap.get("isDefault"))) {
                    returnPurOrgId = returnPurOrgId == -1L ? purOrgId : returnPurOrgId;
                }
            }
            // Example: the storage org lacks "02" and the relations are A, B (default), C, giving
            // B. With no default the last one, C, is returned, and with no relations orgId is
            // returned.
            returnPurOrgId = returnPurOrgId == -1L ? purOrgId : returnPurOrgId;
        } else {
            //判断这个组织是否有采购职能
            boolean isPurchase = OrgUnitServiceHelper.checkOrgFunction(orgId, "02");
            // Without multi-factory, an accounting organization that has the purchase function is
            // its own purchase organization.
            if (isPurchase) {
                returnPurOrgId = orgId;
            }
            purOrgId = orgId;
            //从会计核算体系往下查采购组织
            OrgRelationParam param = new OrgRelationParam();
            // Queries the orgunit2accounting relation to find purchase organizations for this
            // accounting organization, excluding itself; the selection rules match the
            // multi-factory branch.
            param.setNumber("orgunit2accounting");
            param.setOrgId(orgId);
            param.setToViewType("10");
            param.setFromViewType("02");
            param.setDirectViewType("fromorg");
            param.setIncludeSelf(false);
            Map<String, Object> relationMap = OrgUnitServiceHelper.getOrgRelation(param);
            List<Map<String, Object>> realtionInfo = (List<Map<String, Object>>) relationMap.get("data");
            for (Map<String, Object> stringObjectMap : realtionInfo) {
                purOrgId = (Long) stringObjectMap.get("orgId");
                purOrgIds.add(purOrgId);
                if (Boolean.TRUE.equals(stringObjectMap.get("isDefault"))) {
                    returnPurOrgId = returnPurOrgId == -1L ? purOrgId : returnPurOrgId;
                }
            }
            // Same fallback as above: the first default, else the last listed organization, else
            // orgId.
            returnPurOrgId = returnPurOrgId == -1L ? purOrgId : returnPurOrgId;
        }
        return returnPurOrgId;
    }

    /**
     * 根据计价成本类型，获取生产组织列表
     * 主要根据核算成本类型
     *
     * @param orgId
     * @param costtypeId
     * @return
     */
    public List<Long> getProdOrg(long orgId, long costtypeId) {
        // Either branch returns a non-empty list or throws a KDBizException, so callers never get
        // an empty production org list.
        List<Long> prodOrgs = new ArrayList<>(10);
        boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        if (isMulFactory) {
            QFilter costTypeQf = new QFilter("id", "=", costtypeId);
            costTypeQf.and("costtypeentry.costtypeattr", "=", "0");
            DynamicObject cadCosttypeEntry = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype arrcosttype",
                    costTypeQf.toArray());
            if (cadCosttypeEntry == null) {
                throw new KDBizException(ResManager.loadKDString("模拟成本类型在系统中不存在，请检查。", "AbstractPurchasePrice_0", "macc-cad-business"));
            }
            long arrcosttype = cadCosttypeEntry.getLong("arrcosttype");
            if (CadEmptyUtils.isEmpty(arrcosttype)) {
                throw new KDBizException(ResManager.loadKDString("取价的模拟成本类型未指定核算成本类型。", "AbstractPurchasePrice_1", "macc-cad-business"));
            }
            QFilter costTypeOrgQf = new QFilter("costtype", "=", arrcosttype);
            costTypeOrgQf.and("calorg", "=", orgId);
            costTypeOrgQf.and("bizstatus", "=", "1");
            costTypeOrgQf.and("effectdate", "<=", new Date());
            costTypeOrgQf.and("invaliddate", ">", new Date());
            // Unlike getPurOrg, all matching mapping rows are read here, because every storage
            // organization may count.
            DynamicObjectCollection calBdCosttypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit,costtype",
                    costTypeOrgQf.toArray());
            if (CadEmptyUtils.isEmpty(calBdCosttypeOrgs)) {
                throw new KDBizException(ResManager.loadKDString("取价组织开启了多工厂，未能根据核算成本类型，在组织与成本类型对应表找到库存组织。", "AbstractPurchasePrice_2", "macc-cad-business"));
            }
            List<Long> invOrgs = new ArrayList<>(10);
            for (DynamicObject calBdCosttypeOrg : calBdCosttypeOrgs) {
                long storageOrgUnit = calBdCosttypeOrg.getLong("storageorgunit");
                if (!CadEmptyUtils.isEmpty(storageOrgUnit)) {
                    invOrgs.add(storageOrgUnit);
                }
            }
            if (CadEmptyUtils.isEmpty(invOrgs)) {
                throw new KDBizException(ResManager.loadKDString("取价组织开启了多工厂，未能根据核算成本类型，在组织与成本类型对应表找到库存组织。", "AbstractPurchasePrice_2", "macc-cad-business"));
            }
            // Keeps only the storage organizations that have production function "04"; the others
            // are ignored.
            for (Long invOrg : invOrgs) {
                boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(invOrg, "04");//判断库存组织是否有生产职能
                if (isProduce) {
                    prodOrgs.add(invOrg);
                }
            }
            if (CadEmptyUtils.isEmpty(prodOrgs)) {
                throw new KDBizException(ResManager.loadKDString("组织与成本类型对应表中，成本类型关联的库存组织没有生产职能。", "AbstractPurchasePrice_4", "macc-cad-business"));
            }
        } else {
            OrgRelationParam param = new OrgRelationParam();
            param.setNumber("Accounting_TO_Production_S");
            param.setOrgId(orgId);
            param.setToViewType("04");
            param.setFromViewType("10");
            param.setDirectViewType("toorg");
            // includeSelf is true, so an accounting organization that is itself a production
            // organization is part of the result.
            param.setIncludeSelf(true);
            List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (!CadEmptyUtils.isEmpty(bizRelationOrgIds)) {
                prodOrgs.addAll(bizRelationOrgIds);
            }
            if (CadEmptyUtils.isEmpty(prodOrgs)) {
                throw new KDBizException(ResManager.loadKDString("核算组织没有生产职能，且没有委托的默认生产组织。", "AbstractPurchasePrice_5", "macc-cad-business"));
            }
        }
        return prodOrgs;
    }

    /**
     * 获取物料列表：获取子类物料
     * 如果是采购相关的，只获取采购物料
     * 如果是生产的 那么生产与采购的都要获取
     * 如果是委外相关的，只获取委外物料
     *
     * @param prodOrgIds
     * @return
     */
    public abstract Set<Long> getMaterials(List<Long> prodOrgIds);


    /**
     * 根据成本类型获取币别
     *
     * @param costTypeId
     * @return
     */
    public Long getCurrency(long costTypeId) {
        // A missing cost type gives currency id 1 rather than an error.
        DynamicObject costTypeDo = QueryServiceHelper.queryOne("cad_costtype", "currency",
                new QFilter("id", "=", costTypeId).toArray());
        return costTypeDo == null ? 1L : costTypeDo.getLong("currency");
    }


    /**
     * 根据币别信息更新精度
     *
     * @param currency
     */
    public void updatePrecision(Long currency) {
        // Only priceprecision is copied into the field; amtprecision is selected but not read.
        DynamicObject currencyDO = QueryServiceHelper.queryOne("bd_currency", "amtprecision, priceprecision",
                new QFilter("id", "=", currency).toArray());
        priceprecision = currencyDO.getInt("priceprecision");
    }

    /**
     * 根据成本核算组织，查询账簿上的汇率体系
     * 此处查询多个，需要选择主账簿的
     *
     * @param orgId
     */
    public void updateExrateTable(long orgId) {
        // Books of the organization are read in number order, and only enabled ones count.
        QFilter orgFilter = new QFilter("calorg", "=", orgId);
        orgFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.exratetable.id exratetableid,ismainaccount", new QFilter[]{orgFilter}, "number asc");
        if (CadEmptyUtils.isEmpty(accountBooks)) {  // 账簿为空
            // No book means no exchange-rate table, which turns off currency conversion in both
            // transformRate overloads.
            exrateTable = 0L;
            return;
        }
        // The main book's table wins and ends the loop. Otherwise the first book's table is kept,
        // but only if exrateTable was zero on entry. Example: N1 (table 5) and N2 (table 7, main)
        // give 7; with no main book the result is 5.
        for (DynamicObject accountBook : accountBooks) {
            long exratetableid = accountBook.getLong("exratetableid");
            if (CadEmptyUtils.isEmpty(exrateTable)) {
                exrateTable = exratetableid;
            }
            boolean ismainaccount = accountBook.getBoolean("ismainaccount");
            if (ismainaccount) {
                exrateTable = exratetableid;
                return; // 主账簿必定唯一
            }
        }
    }

    /**
     * 获取手动指定和来源
     *
     * @param ruleId
     */
    private void updateRuleParam(long ruleId) {
        // When the rule is missing, the three fields keep their previous or default values.
        DynamicObject calcRuleDo = QueryServiceHelper.queryOne("cad_calcrule",
                "manualspecified,source,source.resourceunit.id sourceunit,isrelatedtransaction",
                new QFilter("id", "=", ruleId).toArray());
        if (calcRuleDo != null) {
            isManualspecified = calcRuleDo.getBoolean("manualspecified");
            sourceId = calcRuleDo.getLong("source");
            isrelatedtransaction = calcRuleDo.getBoolean("isrelatedtransaction");
        }
    }

    /**
     * 获取物料本币标准成本
     *
     * @param curDate
     * @param purMatIds
     * @param costTypeId 成本类型ID
     * @return
     */
    public Map<String, BigDecimal> getMatToManuPrice(Date curDate, Set<Long> purMatIds, long costTypeId) {
        // 物料对应的标准成本
        Map<String, BigDecimal> matToManuPrice = new HashMap<>(16);

        // The linked accounting cost type is read from the entry whose attribute is "0"; without
        // it an empty map is returned and no standard cost is available.
        QFilter qFilter = new QFilter("id", "=", costTypeId).and("costtypeentry.costtypeattr", "=", "0");
        DynamicObject costtype = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype", qFilter.toArray());
        if (costtype == null) return matToManuPrice;

        QFilter purPricesQF = new QFilter("costtype", "=", costtype.getLong("costtypeentry.costtype"));
        purPricesQF.and("material", "in", purMatIds);
        purPricesQF.and("effectdate", "<=", curDate);
        purPricesQF.and("expdate", ">", curDate);

        // cad_outsourceprice keeps its value in the price column; the other bills keep it in
        // amount.
        String amount = billIden.equals("cad_outsourceprice") ? "price" : "amount";
        DataSet purPricesDC = QueryServiceHelper.queryDataSet(this.getClass().getName(), billIden, "material, " + amount, purPricesQF.toArray(), null);
        while (purPricesDC.hasNext()) {
            Row row = purPricesDC.next();
            // Keys are material ids as strings, matching the purPrices.getString("material")
            // lookup in pkgResultData. When one material has several valid rows, the last one read
            // overwrites the rest.
            matToManuPrice.put(row.getString("material"), row.getBigDecimal(amount));
        }
        return matToManuPrice;
    }

    /**
     * 获取物料本币标准成本
     *
     * @param curDate
     * @param purMatIds
     * @param costTypeId 成本类型ID
     * @param ruleId 取价规则ID
     * @return
     */
    public Map<String, BigDecimal> getMatToManuPrice(Date curDate, Set<Long> purMatIds, long costTypeId, long ruleId) {
        // 物料对应的标准成本
        Map<String, BigDecimal> matToManuPrice = new HashMap<>(16);

        QFilter qFilter = new QFilter("id", "=", costTypeId).and("costtypeentry.costtypeattr", "=", "0");
        DynamicObject costtype = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype", qFilter.toArray());
        if (costtype == null) return matToManuPrice;

        // 依赖已缓存的物料要素子要素 material2ElementArray
        QFilter purPricesQF = new QFilter("costtype", "=", costtype.getLong("costtypeentry.costtype"));
        purPricesQF.and("material", "in", purMatIds);
        purPricesQF.and("effectdate", "<=", curDate);
        purPricesQF.and("expdate", ">", curDate);
        // Gives one row per cost entry line of each valid cad_purprices bill, carrying element,
        // subelement and price; with no rows the map stays empty.
        DataSet purPricesDataSet = QueryServiceHelper.queryDataSet("getMatToManuPrice#1","cad_purprices","material,entryentity.element element,entryentity.subelement subelement,entryentity.price price",purPricesQF.toArray(),null);
        if (purPricesDataSet.isEmpty()) return matToManuPrice;
        // 定义当前规则涉及的要素
        QFilter filter = new QFilter("id", "=", ruleId);
        DataSet priceRuleDataSet = QueryServiceHelper.queryDataSet("getMatToManuPrice#1","cad_calcrule","entryentity.element element,entryentity.pricelisttype pricelisttype",new QFilter[]{filter},null);
        // Only rule entries that have both an element and a price list type set define which
        // elements the rule covers.
        priceRuleDataSet = priceRuleDataSet.filter("element>0 and pricelisttype>0");
        // 如果当前规则涉及的要素为空，直接按物料汇总价格
        if(priceRuleDataSet.isEmpty()){
            // With no such entries, all of a material's line prices are summed. Example: lines of
            // 3.2 and 1.8 give 5.0.
            purPricesDataSet = purPricesDataSet.groupBy(new String[]{"material"}).sum("price").finish();
            while (purPricesDataSet.hasNext()) {
                Row row = purPricesDataSet.next();
                matToManuPrice.put(row.getString("material"), row.getBigDecimal("price"));
            }
            return matToManuPrice;
        }
        // 获取物料成本要素为空
        if(CadEmptyUtils.isEmpty(material2ElementArray)) return matToManuPrice;

        List<Object[]> defEleDatas = new ArrayList<>(10);
        for (Map.Entry<Long, Long[]> entry : material2ElementArray.entrySet()) {
            Long[] value = entry.getValue();
            // Each material adds two rows: its default element and subelement pair from the
            // mapping, and one fixed pair, so lines under either pair survive the join below.
            defEleDatas.add(new Object[]{entry.getKey(),value[0],value[1]});
            defEleDatas.add(new Object[]{entry.getKey(),773141433937984512L,773175492709890048L});   // 同时取固定要素子要素的价格
        }
        DataSet defEleDataSet = Algo.create("macc-cad-business").createDataSet(defEleDatas.iterator(),
                new RowMeta(new Field[]{
                        new Field("material", DataType.LongType),
                        new Field("element", DataType.LongType),
                        new Field("subelement", DataType.LongType)}));
        // 过滤出要素子要素 默认值的数据
        purPricesDataSet = purPricesDataSet.join(priceRuleDataSet,JoinType.INNER).on("element","element").select(purPricesDataSet.getRowMeta().getFieldNames(),new String[]{"pricelisttype"}).finish();
        // Keeps only lines whose material, element and subelement match one of the rows built
        // above.
        DataSet finishDataSet = purPricesDataSet.join(defEleDataSet,JoinType.INNER).on("material","material").on("element","element").on("subelement","subelement").select(purPricesDataSet.getRowMeta().getFieldNames()).finish();
        // After summing per material and element, the filter below leaves at most one row per
        // material.
        finishDataSet = finishDataSet.groupBy(new String[]{"material","element"}).sum("price").finish();
        // 只保留指定要素的价格
        finishDataSet = finishDataSet.filter("element == 773126985240072192");

        while (finishDataSet.hasNext()) {
            Row row = finishDataSet.next();
            matToManuPrice.put(row.getString("material"), row.getBigDecimal("price"));
        }
        return matToManuPrice;
    }

    /**
     * 配额接口调用
     */
    public List<Map<String, Object>> invokeQuotaService(Long purOrgId, Date curDate, Set<Long> purMatIds) {
        // Materials are tried with the main purchase organization first, and then with each
        // related organization, in list order, for those still without a quota.
        List<Map<String, Object>> collectParams = new ArrayList<>(purMatIds.size());
        Set<Long> noQuoteMaterials = doQuote(purOrgId, curDate, purMatIds, collectParams); // 先按取价采购组织计算
        for (Long orgId : purOrgIds) {
            noQuoteMaterials = doQuote(orgId, curDate, noQuoteMaterials, collectParams);// 再按关联采购组织计算
        }
        // 无配额的物料以空分录参与取价
        for (Long matId : noQuoteMaterials) {
            Map<String, Object> mapper = new HashMap<>(16);
            mapper.put("purchaseOrgId", purOrgId);
            mapper.put("materialId", matId);
            mapper.put("bizDate", DateUtils.formatDate(curDate, "yyyy-MM-dd"));
            mapper.put("srcBillId", 0L);
            mapper.put("srcBillEntryId", 0L);
            mapper.put("entry", new ArrayList<>());
            collectParams.add(mapper);
        }
        return collectParams;
    }

    /**
     * 根据采购组织执行查询配额，返回没有配额的物料
     */
    private Set<Long> doQuote(Long purOrgId, Date curDate, Set<Long> purMatIds, List<Map<String, Object>> collectParams) {
        // The same set object comes back, so with quotas off every material reaches the
        // empty-entry step in invokeQuotaService.
        if (!isQuota) return purMatIds;  // 不启用配额，认为没有物料有配额
        if (!isrelatedtransaction) {
            // Refreshed on every call, so the supplier filter below uses current data when related
            // transactions are excluded.
            relatedSupplierIds = getRelatedSupplierIds();
        }
        Set<Long> noQuoteMaterial = new HashSet<>(16);
        for (Long purMatId : purMatIds) {
            // 组装请求信息
            Map<String, Object> mapper = new HashMap<>(16);
            mapper.put("purchaseOrgId", purOrgId);
            mapper.put("materialId", purMatId);
            mapper.put("bizDate", DateUtils.formatDate(curDate, "yyyy-MM-dd"));
            mapper.put("srcBillId", 0L);
            mapper.put("srcBillEntryId", 0L);
            List<Map<String, Object>> entry = new ArrayList<>();
            // One remote call per material, so the run time of this step grows with the material
            // count.
            String jsonResult = doQuoteService(mapper);
            JSONObject result = JSON.parseObject(jsonResult);
            // Entries are only read from a successful response; otherwise the material ends up
            // with an empty entry and counts as having no quota.
            if (result.getBoolean("success")) {
                JSONArray datas = result.getJSONArray("data");  // 可能有多项，逐项解析
                for (int i = 0; i <= datas.size() - 1; i++) {
                    // Only entries with priorityLevel 1 are kept; entries with other levels are
                    // dropped.
                    if (datas.getJSONObject(i).getLong("priorityLevel").equals(1L)) {
                        Map<String, Object> ent = new HashMap<>(8);
                        Long supplierId = datas.getJSONObject(i).getLong("supplierId");
                        // When related transactions are excluded, a supplier outside
                        // relatedSupplierIds is skipped even though the quota lists it.
                        if(this.isrelatedtransaction || relatedSupplierIds.contains(supplierId)){
                            ent.put("supplierId",supplierId);
                            ent.put("quotaRate",datas.getJSONObject(i).getBigDecimal("quotaRate"));
                            entry.add(ent);
                        }
                    }
                }
            }
            mapper.put("entry", entry);
            // If no supplier was kept, the material goes back to the caller so the next purchase
            // organization can be tried; a quoted material is added to collectParams here.
            if (entry.isEmpty()) {
                noQuoteMaterial.add(purMatId);
            } else {
                collectParams.add(mapper);
            }
        }
        return noQuoteMaterial;
    }

    /**
     * 调用配额服务
     */
    private String doQuoteService(Map<String, Object> mapper) {
        // The request map is sent as a JSON string to the pm QuotaService of scmc, and the raw
        // JSON reply is returned for doQuote to parse.
        String jsonResult = (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "QuotaService", "invokeQuotaSchemaService", new Object[]{String.valueOf(new JSONObject(mapper))});
        return jsonResult;
    }

    /**
     * 采购取价接口：组装批量取价参数
     */
    public List<DynamicObject> pkgFetchPriceParams(List<Map<String, Object>> collectParams, long ruleId, Set<Long> keyIds, Set<Long> purMatIds) {
        List<DynamicObject> purPricesDOList = new ArrayList<>(collectParams.size());
        // Supplier ids are collected up front so bd_supplier can be loaded in one cache call
        // rather than once per entry.
        Set<Long> supplierIds = new HashSet<>(16);
        // 获取所有的供应商
        for (Map<String, Object> collectParam : collectParams) {
            if (collectParam.get("entry") != null) {
                List<Map<String, Object>> supplierEntrys = (List<Map<String, Object>>) collectParam.get("entry");
                for (Map<String, Object> supplierEntry : supplierEntrys) {
                    Long supplierId = (Long) supplierEntry.get("supplierId");
                    supplierIds.add(supplierId);
                }
            }
        }
        Map<Object, DynamicObject> supplierDOMap = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");
        // The full rule object is set on every request object as pricerule.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "cad_calcrule");

        //物料与影响价格的辅助属性的对应关系
        Map<Long, Set<Long>> matToAuxpty = new HashMap<>(16);
        // Finds materials that use auxiliary properties with at least one property that affects
        // price. The query is not limited to purMatIds; only the materials in collectParams are
        // looked up later.
        QFilter materialQF = new QFilter("material.isuseauxpty", "=","1");
        materialQF.and("material.auxptyentry.isaffectprice","=","1");
        DynamicObjectCollection cadPurprices = QueryServiceHelper.query("cad_purprices","material,auxpty",materialQF.toArray());
        for (DynamicObject cadPurprice : cadPurprices) {
            matToAuxpty
                    .computeIfAbsent(cadPurprice.getLong("material"), v -> new HashSet<>(8))
                    .add(cadPurprice.getLong("auxpty"));
        }

        // 构建采购取价接口的参数
        for (Map<String, Object> collectParam : collectParams) {
            // The material id is the preferred request id; buildFetchPriceParam moves it upward
            // when that id is already taken.
            long id = (long) collectParam.get("materialId");
            DynamicObject cadPurpricesDO = buildFetchPriceParam(keyIds, supplierDOMap, rule, collectParam, id, 0l);
            purPricesDOList.add(cadPurpricesDO);

            // Example: material 100 with price-affecting properties 7 and 8 gives a base request
            // with id 100 and two more that take the next free ids, such as 101 and 102.
            Set<Long> auxptySet = matToAuxpty.getOrDefault(id, Collections.emptySet());
            //批量取价，再按各辅助属性取价
            for (Long auxpty : auxptySet) {
                //构建辅助属性取数
                DynamicObject purpricesDO = buildFetchPriceParam(keyIds, supplierDOMap, rule, collectParam, id, auxpty);
                purPricesDOList.add(purpricesDO);
            }
        }
        return purPricesDOList;
    }

    public DynamicObject buildFetchPriceParam(Set<Long> keyIds, Map<Object, DynamicObject> supplierDOMap, DynamicObject rule, Map<String, Object> collectParam, long id, long auxptyId){
        DynamicObject cadPurpricesDO = BusinessDataServiceHelper.newDynamicObject(billIden);
        // Probes upward from the material id until keyIds accepts it. Because the set is shared, a
        // later material whose own id is already used also moves up.
        while (!keyIds.add(id)) {
            id++;
        }
        // This id is the first segment of every result key that pkgResultData reads back.
        cadPurpricesDO.set("id", id);
        cadPurpricesDO.set("material", collectParam.get("materialId"));
        cadPurpricesDO.set("pricerule", rule);
        cadPurpricesDO.set("createtime",new Date());
        cadPurpricesDO.set("auxpty",auxptyId);
        // 分录
        DynamicObjectCollection pursupentrys = cadPurpricesDO.getDynamicObjectCollection(billEntryIden);
        // invokeQuotaService always stores an entry list, possibly empty; an empty list leaves the
        // request without supplier entries.
        List<Map<String, Object>> supplierEntrys = (List<Map<String, Object>>) collectParam.get("entry");
        for (Map<String, Object> supplierEntry : supplierEntrys) {
            Long supplierId = (Long) supplierEntry.get("supplierId");
            DynamicObject pursupentry = pursupentrys.addNew();
            // The entry id is the supplier id, which becomes the second segment of the result key
            // in pkgResultData.
            pursupentry.set("id", supplierId);
            pursupentry.set("supplier", supplierDOMap.get(supplierId));
            pursupentry.set("quotaratio", supplierEntry.get("quotaRate"));
        }
        return cadPurpricesDO;
    }

    /**
     * 初始化取价插件pojo
     *
     * @param pricePluginPojo
     */
    public abstract void initPricePluginPojo(PricePluginPojo pricePluginPojo);

    /**
     * 根据采购取价接口的结果，组装供应商信息
     */
    public void pkgResultData(List<PricePluginPojo> res, long currency, List<DynamicObject> purPricesDOList, Map<String, Object> featchPriceMap, Map<String, BigDecimal> matToManuPrice, long ruleId) {
        // The size of featchPriceMap is logged, so a page reaching this point has to have a
        // non-null map.
        logger.info("purPricesDOList size:{},featchPriceMap size:{}", purPricesDOList.size(), featchPriceMap.size());
        for (DynamicObject purPrices : purPricesDOList) {
            PricePluginPojo pricePluginPojo = new PricePluginPojo();
            pricePluginPojo.setCurrency(currency);
            pricePluginPojo.setMaterialId(purPrices.getLong("material"));
            pricePluginPojo.setAuxptyId(0L);
            // For resource-out, a material without route info is skipped before the subclass
            // initializes it.
            if(routeInfoMap != null && !routeInfoMap.containsKey(pricePluginPojo.getMaterialId())){
                continue;
            }
            initPricePluginPojo(pricePluginPojo);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal entrySum = BigDecimal.ZERO;
            DynamicObjectCollection pursupentry = purPrices.getDynamicObjectCollection(billEntryIden);
            // Result keys look like id$$entryId$$seq$$ followed by a field name such as unitprice,
            // supplier or currency.
            String splitChar = "$$";
            List<Supplier> supplierList = new ArrayList<>();
            if (pursupentry.isEmpty()) {  // 数据源无配额信息
                // Example: request id 100 first looks up "100$$0$$0$$unitprice", and if that gives
                // zero it looks up "100$$unitprice".
                String keyId = jointKeyNoEnd(splitChar, purPrices.getString("id"), "0", "0");   // 无配额分录时按 id$$0$$0$$ 取价
                amount = featchPriceMap.get(keyId + "unitprice") == null ? BigDecimal.ZERO : (BigDecimal) featchPriceMap.get(keyId + "unitprice");
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    String key = jointKeyNoEnd(splitChar, purPrices.getString("id"));
                    amount = featchPriceMap.get(key + "unitprice") == null ? BigDecimal.ZERO : (BigDecimal) featchPriceMap.get(key + "unitprice");  // 再按 id$$ 取价
                }
                // Conversion uses the three-segment key; transformRate itself falls back to
                // "100$$" when no currency is stored under it.
                amount = transformRate(currency, featchPriceMap, keyId, amount);
                Long supplierId = (Long) featchPriceMap.get(keyId + "supplier");
                // The supplier is read only under the three-segment key. A missing supplier or a
                // zero converted price drops this material from the result.
                if (supplierId == null) continue;
                if (amount.compareTo(BigDecimal.ZERO) == 0) continue;
                // A material without quota is treated as one supplier with a 100% share, and
                // entrySum is set to match.
                Supplier supplier = new Supplier();   // 此配额比例设置为100%
                supplier.setSupplierId(supplierId);
                supplier.setQuoaratio(new BigDecimal(100));
                entrySum = new BigDecimal(100);
                supplier.setUnitPrice(amount.setScale(priceprecision, RoundingMode.HALF_UP));
                supplier.setManualPrice(false);
                supplierList.add(supplier);
            } else {   // 按配额分录逐个供应商取价
                for (DynamicObject entry : pursupentry) {
                    // The key is built from the entry id, which is the supplier id, and the
                    // entry's seq.
                    String key = jointKeyNoEnd(splitChar, purPrices.getString("id"), entry.getString("id"), entry.getString("seq"));
                    BigDecimal unitPrice = featchPriceMap.get(key + "unitprice") == null ? BigDecimal.ZERO : (BigDecimal) featchPriceMap.get(key + "unitprice");
                    unitPrice = transformRate(currency, featchPriceMap, key, unitPrice);
                    boolean manualPrice = false;
                    // 未取到价格且手动指定时，从物料标准成本中获取
                    if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && this.isManualspecified) {
                        unitPrice = matToManuPrice.get(purPrices.getString("material"));
                        manualPrice = true; // 价格采用标准成本，不做汇率转换
                    }
                    if (unitPrice == null) continue;
                    if (unitPrice.compareTo(BigDecimal.ZERO) == 0) continue;

                    // entrySum adds up the quota ratios of priced suppliers only, so suppliers
                    // without a price do not dilute the shares below.
                    entrySum = entrySum.add(entry.getBigDecimal("quotaratio"));
                    Supplier supplier = new Supplier();
                    supplier.setSupplierId(entry.getDynamicObject("supplier").getLong("id"));
                    supplier.setQuoaratio(entry.getBigDecimal("quotaratio"));
                    supplier.setUnitPrice(unitPrice.setScale(priceprecision, RoundingMode.HALF_UP));
                    supplier.setManualPrice(manualPrice);
                    supplierList.add(supplier);
                }
            }
            // 启用配额时，按取到价格的供应商配额合计重新分摊配额比例，最后一个供应商取余数
            if (this.isQuota) {
                BigDecimal quoaratioAdd = BigDecimal.ZERO;
                for (int i = 0; i < supplierList.size(); i++) {
                    Supplier supplier = supplierList.get(i);
                    BigDecimal quoaratio = supplier.getQuoaratio();
                    if (i == supplierList.size() - 1) {  // 集合的最后一个 供应商的 配额比例
                        supplier.setQuoaratio(new BigDecimal(100).subtract(quoaratioAdd));
                    } else {
                        BigDecimal num = new BigDecimal(100).divide(entrySum, 2, RoundingMode.HALF_UP);
                        BigDecimal multiply = quoaratio.multiply(num);
                        quoaratioAdd = quoaratioAdd.add(quoaratio.multiply(num));
                        supplier.setQuoaratio(multiply);
                    }
                }
            }
            pricePluginPojo.setSuppliers(supplierList);
            amount = BigDecimal.ZERO;
            if (!pricePluginPojo.getSuppliers().isEmpty()) {  // 按配额比例加权求和
                for (Supplier supplier : pricePluginPojo.getSuppliers()) {
                    // The weighted sum is computed at 10 decimals. Example: prices 10, 12 and 9
                    // with shares 50.10, 33.40 and 16.50 give 5.01 + 4.008 + 1.485 = 10.503, which
                    // is stored as 10.5030 at precision 4.
                    BigDecimal amountFactor = supplier.getUnitPrice().multiply(supplier.getQuoaratio()).divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
                    amount = amount.add(amountFactor);
                }
            }
            // A material whose weighted amount is zero, including one with no priced supplier, is
            // left out of the result.
            if (amount.compareTo(BigDecimal.ZERO) == 0) continue;    // 金额为0的不返回
            pricePluginPojo.setAmount(amount.setScale(priceprecision, RoundingMode.HALF_UP));

            // 委外取价按物料的每条加工路线展开
            if ("cad_resourceout".equals(billIden)){
                Set<String> routeInfos = routeInfoMap.get(pricePluginPojo.getMaterialId());
                for (String routeInfo : routeInfos) {
                    PricePluginPojo newPricePluginPojo = pricePluginPojo.copy();
                    //手动复制
                    String[] split = routeInfo.split("@");
                    newPricePluginPojo.setManuOrgId(Long.parseLong(split[0]));//manuorg
                    newPricePluginPojo.setRouteId(Long.parseLong(split[1]));//id
                    newPricePluginPojo.setProcessSeq(split[2]);//processseq
                    newPricePluginPojo.setOperationNo(split[3]);//operationno
                    newPricePluginPojo.setOperation(Long.parseLong(split[4]));//operation
                    newPricePluginPojo.setOperationDesc(split[5]);//operationdesc
                    newPricePluginPojo.setWorkStation(Long.parseLong(split[6]));//workstation
                    newPricePluginPojo.setPdmRouteId(Long.parseLong(split[7]));//sourceid
                    newPricePluginPojo.setSrcRoute(split[8]);
                    res.add(newPricePluginPojo);
                }
            }else{
                res.add(pricePluginPojo);
            }
        }
    }

    /**
     * 根据供应商的结算币别信息转化金额
     *
     * @param currency       核算币别
     * @param fetchPriceMap  取价结果
     * @param key
     * @param unitPrice
     * @return
     */
    public BigDecimal transformRate(long currency, Map<String, Object> fetchPriceMap, String key, BigDecimal unitPrice) {
        // When the full key has no currency, only the first segment is kept. Example:
        // "100$$55$$1$$" becomes "100$$".
        if (!fetchPriceMap.containsKey(key + "currency")) {
            key = key.substring(0, key.indexOf("$$") + 2);
        }
        Long featchCurrency = (Long) fetchPriceMap.get(key + "currency");
        // The price is converted only when a currency was returned, it differs from the costing
        // currency and an exchange-rate table exists. The rate is today's rate, and the result is
        // rounded later by the caller.
        if (featchCurrency != null && featchCurrency != currency && exrateTable > 0L) {
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exrateTable, featchCurrency, currency, new Date());
            unitPrice = unitPrice.multiply(rate);
        }
        return unitPrice;
    }

    /**
     * 按结算币别与核算币别的汇率折算金额，未维护汇率时报错
     *
     * @param currency 核算币别ID
     * @param row dataset行数据
     * @param amount 金额
     * @return
     */
    public BigDecimal transformRate(Long currency, Row row, BigDecimal amount) {
        // Meant for rows from the order or contract datasets, which carry settlecurrency; a row
        // with no currency difference is only rescaled.
        if (!row.getLong("settlecurrency").equals(currency) && exrateTable > 0L) {
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exrateTable, row.getLong("settlecurrency"), currency, new Date());
            if (rate == null) {
                // A missing rate stops pricing with a message that names the rule and both
                // currencies, loaded here only for that message.
                DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule", "id,name", new QFilter("id", "=", this.ruleId).toArray());
                DynamicObjectCollection currencies = QueryServiceHelper.query("bd_currency", "id,name", new QFilter("id", "in", Arrays.asList(row.getLong("settlecurrency"), currency)).toArray());
                Map<Long, String> currencyMap = currencies.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("name")));
                throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】取价失败。检测到原币【%2$s】与目标币【%3$s】之间未维护汇率，请先维护汇率，再进行取价操作。", "AbstractPurchasePrice_7", "macc-cad-business"), rule.getString("name"), currencyMap.get(row.getLong("settlecurrency")), currencyMap.get(currency)));
            }
            amount = amount.multiply(rate).setScale(priceprecision, BigDecimal.ROUND_HALF_UP);
        }
        // The returned amount always has priceprecision decimals with HALF_UP rounding, converted
        // or not.
        return amount.setScale(priceprecision, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 拼接各段，每段后都追加分隔符
     *
     * @param separate
     * @param strs
     * @return
     */
    public String jointKeyNoEnd(String separate, String... strs) {
        // Example: ("$$", "100", "0", "0") gives "100$$0$$0$$", and a single segment "100" gives
        // "100$$", the two key forms pkgResultData looks up.
        StringBuilder sb = new StringBuilder();
        for (String str : strs) {
            sb.append(str).append(separate);
        }
        return sb.toString();
    }

    /**
     * 用分隔符拼接各段，末尾不加分隔符，拼接后清空sb
     *
     * @param sb
     * @param separate
     * @param strs
     * @return
     */
    public String jointKey(StringBuilder sb, String separate, String... strs) {
        // Example: ("_", "a", "b") gives "a_b". Any text already in sb becomes part of the result,
        // and sb is emptied afterwards so the caller can reuse it.
        for (int i = 0; i < strs.length; i++) {
            if (i + 1 != strs.length) {
                sb.append(strs[i]).append(separate);
            } else {
                sb.append(strs[i]);
            }
        }
        String s = sb.toString();
        sb.setLength(0);
        return s;
    }

    /**
     * 按取价规则的取价天数查询采购订单信息
     * @param ruleId 取价规则
     */
    protected DataSet purOrderMsgByRules(long purOrgId, long ruleId, Set<Long> materials) {
        // The rule must exist, since its fields are read without a null check. Calling this method
        // also overwrites sourceId and isrelatedtransaction on the instance.
        DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule",
                "isrelatedtransaction,quoteday,source,source.resourceunit.id sourceunit",
                new QFilter("id", "=", ruleId).toArray());

        this.sourceId = rule.getLong("source");
        this.isrelatedtransaction = rule.getBoolean("isrelatedtransaction");

        QFilter supplierFilter = this.getSupplierFilter(this.isrelatedtransaction);
        // Orders of the main purchase organization and of every related one in purOrgIds are
        // included.
        QFilter purorgFilter = new QFilter("org", "=", purOrgId);
        if (!this.purOrgIds.isEmpty()) {
            purorgFilter = purorgFilter.or("org", "in", this.purOrgIds);
        }
        int dayNum = rule.getInt("quoteday");
        // biztime has to fall in the window from the begin bound, inclusive, up to the end bound,
        // exclusive; both bounds come from the same helper, called with quoteday and with -1.
        QFilter beginFilter = new QFilter("biztime", ">=", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), dayNum)); //开始时间
        QFilter endFilter = new QFilter("biztime", "<", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), -1));//结束时间
        // Only orders with status "C" count; the contract query below labels that status as
        // audited.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter matFilter = new QFilter("billentry.material.masterid", "in", materials);

        DataSet purOrders = QueryServiceHelper.queryDataSet("AbstractPurchasePrice#purOrderMsgByRules", "pm_purorderbill",
                "billno,org purorg_order,supplier,settlecurrency,billentry.material.masterid material,billentry.materialversion matversion,billentry.auxpty auxpty,"
                        + "billentry.baseqty qty,billentry.baseunit baseunit,billentry.price price,billentry.amount amount",
                new QFilter[]{purorgFilter, matFilter, beginFilter, endFilter, billStatusFilter, supplierFilter},
                null);
        // Lines are summed per supplier, material, auxiliary property and settlement currency, and
        // price is the total amount over the total quantity. Example: 10 units for 100 and 5 for
        // 60 give 15 units for 160, a price of 160/15; a zero quantity gives 0.
        purOrders = purOrders.groupBy(new String[]{"supplier", "material", "auxpty", "settlecurrency"}).sum("qty").sum("amount").finish();
        purOrders = purOrders.select("supplier,material,auxpty,settlecurrency,qty,amount," +
                "case when qty!=0 then amount/qty else 0 end price");
        // Sorted by material, auxiliary property and supplier, so one material's rows come back
        // together.
        return purOrders.orderBy(new String[]{"material", "auxpty", "supplier"});
    }

    /**
     * 采购合同：已审核、生效、未关闭、未冻结、未终止且在合同期内，只取配额中存在的物料和供应商
     * @param ruleId 取价规则
     */
    protected DataSet purContractMsgByRules(long purOrgId, long ruleId, Set<Long> materials) {
        // Like the order query, this method overwrites sourceId and isrelatedtransaction from the
        // rule, which must exist.
        DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule",
                "isrelatedtransaction,quoteday,source,source.resourceunit.id sourceunit",
                new QFilter("id", "=", ruleId).toArray());
        this.sourceId = rule.getLong("source");
        this.isrelatedtransaction = rule.getBoolean("isrelatedtransaction");

        QFilter supplierFilter = this.getSupplierFilter(this.isrelatedtransaction);
        QFilter purorgFilter = new QFilter("org", "=", purOrgId);
        if (!this.purOrgIds.isEmpty()) {
            purorgFilter = purorgFilter.or("org", "in", this.purOrgIds);
        }
        int dayNum = rule.getInt("quoteday");
        // The contract period has to overlap the quote window: it starts before the end bound and
        // ends on or after the start bound.
        QFilter beginTimeFilter = new QFilter("biztimebegin", "<", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), -1));  // 合同期内 且 分录时间
        QFilter endTimeFilter = new QFilter("biztimeend", ">=", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), dayNum));  // 合同期内 且 分录时间
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");  // 单据状态为：审核通过
        billStatusFilter.and("validstatus","=","B");      //生效
        billStatusFilter.and("closestatus","=","A");      //未关闭
        billStatusFilter.and("changestatus","!=","B");    //未变更、变更提交、变更中
        billStatusFilter.and("freezestatus","=","A");     //未冻结
        billStatusFilter.and("terminatestatus","=","A");  //未终止

        // 只取配额中也存在的物料和供应商
        QFilter purQFilter    = new QFilter("enable","=","1");
        purQFilter.and("status","=","C");
        purQFilter.and("entryentity.supplyrank","=",1);
        purQFilter.and("entryentity.effectdate","<", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), -1));
        purQFilter.and("entryentity.expirydate",">=",DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), dayNum));
        DataSet purquotaDs  = QueryServiceHelper.queryDataSet("getpurquota","pm_purquota","entryentity.material.masterid material," +
                "entryentity.supplier supplier,entryentity.quotarate quotarate",new QFilter[]{purorgFilter,purQFilter},null);

        Set<Long> filterMaterials = new HashSet<>(16);
        Set<Long> filterSupplier = new HashSet<>(16);
        // The dataset is copied before iterating, so purquotaDs can still be consumed by the join
        // below.
        purquotaDs.copy().forEach(s->{
            filterMaterials.add(s.getLong("material"));
            filterSupplier.add(s.getLong("supplier"));
        });
        // The caller's material set is narrowed in place to materials that have a quota row.
        materials.retainAll(filterMaterials);

        QFilter matFilter = new QFilter("billentry.material.masterid", "in", materials);
        // Suppliers are limited both by the related-transaction rule and by the quota suppliers.
        // Material and supplier are checked separately here and matched as a pair only in the
        // join.
        supplierFilter.and("supplier","in",filterSupplier);
        DataSet purContracts = QueryServiceHelper.queryDataSet("mm", "conm_purcontract",
                "org purorg_con,supplier,settlecurrency,billentry.material.masterid material,billentry.auxpty auxpty,"
                        + "billentry.baseqty qty,billentry.amount amount,biztimebegin",
                new QFilter[]{purorgFilter, matFilter, beginTimeFilter, endTimeFilter, billStatusFilter, supplierFilter},
                "biztimebegin DESC");//按生效开始时间排序，方便取最新
        // The groups are keyed like the order query, and price is again amount over quantity, or 0
        // when the quantity is zero.
        purContracts = purContracts.groupBy(new String[]{"supplier", "material", "auxpty", "settlecurrency"}).sum("qty").sum("amount").finish();
        purContracts = purContracts.select("supplier,material,auxpty,settlecurrency,qty,amount," +
                "case when qty!=0 then amount/qty else 0 end price");
        //获取配额比例
        purContracts = purContracts.join(purquotaDs,JoinType.LEFT).on("material", "material").on("supplier", "supplier").select(purContracts.getRowMeta().getFieldNames(), new String[]{"quotarate"}).finish();
        DataSet purContractDS = purContracts.orderBy(new String[]{"material", "auxpty", "supplier"});
        return purContractDS;
    }

    private QFilter getSupplierFilter(Boolean isrelatedtransaction) {
        // When related transactions are allowed, the filter only excludes supplier -1; otherwise
        // it limits suppliers to a freshly loaded relatedSupplierIds.
        if (isrelatedtransaction) {
            return new QFilter("supplier", "!=", -1L);
        }
        this.relatedSupplierIds = getRelatedSupplierIds();
        return new QFilter("supplier", "in", this.relatedSupplierIds);
    }

    /**
     * 查询非内部供应商
     */
    private Set<Long> getRelatedSupplierIds() {
        // Returns the ids of suppliers whose internal_company is 0, which the class describes as
        // non-internal suppliers.
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,internal_company",
                new QFilter[]{new QFilter("internal_company", "=", 0L)});
        return DynamicObjectHelper.getIdSet(suppliers,"id");
    }

    protected Boolean isStartBomRule(Long costTypeId){
        // True when an enabled BOM rule setting exists for this cost type or for cost type 0.
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.or(new QFilter("costtype","=",0L));
        QFilter enableFilter = new QFilter("enable","=",true);
        return QueryServiceHelper.exists("cad_bomrulesetting", new QFilter[]{filter,enableFilter});
    }

    protected Boolean isStartRouteRule(Long costTypeId){
        // True when an enabled route rule setting exists for this cost type or for cost type 0;
        // getRouteInfoMap and getRouteIds choose their source on this.
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.or(new QFilter("costtype","=",0L));
        QFilter enableFilter = new QFilter("enable","=",true);
        return QueryServiceHelper.exists("cad_routerulesetting", new QFilter[]{filter,enableFilter});
    }

    /**
     * 根据计价成本类型获取组织
     * @param org
     * @param costTypes
     * @return
     */
    protected List<Long> getInvOrgIds(Long org, List<Long> costTypes){
        // Returns the storage organizations of active mappings that are valid today for the given
        // cost types. When there are no cost types, or no storage organization is found, it falls
        // back to ImportServiceHelper.getUserHasPermOrgs with "05".
        List<Long> invOrgIds = null;
        if(!CadEmptyUtils.isEmpty(costTypes)){
            Date date = new Date();
            QFilter filter = new QFilter("bizstatus", "=", "1");
            filter.and("effectdate", "<=", date);
            filter.and("invaliddate", ">", date);
            filter.and("costtype", "in", costTypes);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", new QFilter[]{filter});
            invOrgIds = new ArrayList<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long invOrg = dynamicObject.getLong("storageorgunit");
                if(!CadEmptyUtils.isEmpty(invOrg)){
                    invOrgIds.add(invOrg);
                }
            }
            if(CadEmptyUtils.isEmpty(invOrgIds)){
                invOrgIds = ImportServiceHelper.getUserHasPermOrgs(org, "05");
            }
        }else{
            invOrgIds = ImportServiceHelper.getUserHasPermOrgs(org, "05");
        }
        return invOrgIds;
    }

    public Map<Long, Long> getEleDefaultSubEleMap(Long element, Long defaultSubElement) {
        // Always returns a one-entry map: the element and its default subelement from
        // cad_elementdetail, or the given element with the given default when no row has a default
        // subelement.
        Map<Long, Long> eleDefaultSubEleMap = new HashMap<>(16);
        QFilter defSubEleQf = new QFilter("element", "=", element);
        defSubEleQf.and(new QFilter("subelement.defaultvalue", "=", true));
        DynamicObject subEleRel = QueryServiceHelper.queryOne("cad_elementdetail", "element, subelement", new QFilter[]{defSubEleQf});
        if (subEleRel == null) {
            eleDefaultSubEleMap.put(element, defaultSubElement);
        } else {
            eleDefaultSubEleMap.put(subEleRel.getLong("element"), subEleRel.getLong("subelement"));
        }
        return eleDefaultSubEleMap;
    }

    protected Map<Long,Set<String>> getRouteInfoMap(Long orgId,Long costTypeId,List<Long> proOrgIds,Set<Long> materials){
        Map<Long,Set<String>> routeInfoMap = new HashMap<>(16);
        // srcRoute names the route entity chosen for this cost type; it is queried for route ids
        // and also stored as the last field of every route string.
        String srcRoute = PriceHelper.getPriceRouteEntity(costTypeId);
        Boolean startRouteRule = isStartRouteRule(costTypeId);  //是否启用路线规则设置
        List<Long> routeIds = getRouteIds(srcRoute, orgId, costTypeId, proOrgIds,materials,startRouteRule);
        DataSet wxRouteDataSet = BomRuleSettingStdCalcHelper.getWxRouteDataSet(srcRoute, routeIds);
        //routeIds存在多个工序
        DataSet copyWwDataSet = wxRouteDataSet.copy();
        // Counts the process entries per route; routes with more than one are dropped, so every
        // route left contributes exactly one process row.
        copyWwDataSet = copyWwDataSet.groupBy(new String[]{"id"}).count("processentryid").finish();
        copyWwDataSet = copyWwDataSet.filter("processentryid=1");//过滤多工序的
        List<Long> ids = new ArrayList<>(10);
        while (copyWwDataSet.hasNext()){
            Row row = copyWwDataSet.next();
            ids.add(row.getLong("id"));
        }
        // With no single-process route the map stays empty, and pricingCall then drops all
        // materials for resource-out.
        if(CadEmptyUtils.isEmpty(ids)){
            return routeInfoMap;
        }
        wxRouteDataSet = wxRouteDataSet.filter("id in ("+ StringUtils.join(ids.toArray(new Long[0]),",") +")");
        // Processtype 'A' rows carry their own material, and 'B' rows carry a material group that
        // is expanded into materials below.
        DataSet matWxRouteDataSet = wxRouteDataSet.filter("processtype='A'");//物料维度 外协路线
        DataSet matGroupWxRouteDataSet = wxRouteDataSet.filter("processtype='B'");//物料组维度 外协路线
        //物料维度  外协路线
        while (matWxRouteDataSet.hasNext()){
            Row row = matWxRouteDataSet.next();
            Long material = row.getLong("material");
            Long auxproperty = row.getLong("auxproperty");
            Long manuorg = row.getLong("manuorg");
            Long route = row.getLong("id");
            String processSeq = row.getString("processseq");
            String operationNo = row.getString("operationno");
            Long operation = row.getLong("operation");
            String operationDesc = row.getString("operationdesc");
            Long workstation = row.getLong("workstation");
            Long srcrouteid = row.getLong("sourceid");
            // Each material gathers a set of nine-field "@"-joined strings; identical strings for
            // the same material collapse into one.
            routeInfoMap.computeIfAbsent(material,p->{return new HashSet<>();})
                    .add(manuorg + "@" +
                            route + "@" +
                            processSeq + "@" +
                            operationNo + "@" +
                            operation + "@" +
                            operationDesc + "@" +
                            workstation + "@" +
                            srcrouteid + "@" +
                            srcRoute);
        }
        // 使用物料组维度，选择对应的工艺路线
        if(startRouteRule){
            // The group dataset is copied so it is not consumed here and can still be joined
            // afterwards.
            DataSet copyMatGroupWxRouteDataSet = matGroupWxRouteDataSet.copy();
            List<Long> matGroupIds = new ArrayList<>(10);
            while (copyMatGroupWxRouteDataSet.hasNext()){
                Row row = copyMatGroupWxRouteDataSet.next();
                matGroupIds.add(row.getLong("materialgroup"));
            }
            QFilter mftFilter = new QFilter("mftcontrolentry.materialcontrol.id","in",matGroupIds);
            QFilter status = new QFilter("status","=","C");
            QFilter enable = new QFilter("enable","=","1");
            DataSet materialMftInfoDataSet = QueryServiceHelper.queryDataSet("getRouteInfoMap","bd_materialmftinfo",
                    "masterid,0L auxpty,mftcontrolentry.materialcontrol materialcontrol",
                    new QFilter[]{mftFilter,status,enable},
                    null);
            matGroupWxRouteDataSet = matGroupWxRouteDataSet.join(materialMftInfoDataSet,JoinType.INNER).on("materialgroup", "materialcontrol").select(matGroupWxRouteDataSet.getRowMeta().getFieldNames(), new String[]{"masterid", "auxpty"}).finish();
        }else{
            // 未启用时，从模拟路线设置中取物料
            QFilter filter = new QFilter("costtype","=",costTypeId);
            filter.and(new QFilter("route","in",routeIds));
            filter.and(new QFilter("routertype","=","B"));
            filter.and("status","=","C");
            filter.and("enable","=","1");
            DataSet processRouteDataSet = QueryServiceHelper.queryDataSet("getRouteInfoMap","cad_routersetting","materialentry.material masterid,materialentry.auxpty auxpty,router",
                    new QFilter[]{filter},
                    null);
            matGroupWxRouteDataSet = matGroupWxRouteDataSet.join(processRouteDataSet,JoinType.INNER).on("id", "router").select(matGroupWxRouteDataSet.getRowMeta().getFieldNames(), new String[]{"masterid", "auxpty"}).finish();
        }
        // The group expansion is not limited to the input materials; pricingCall's retainAll keeps
        // only the materials it actually priced.
        while (matGroupWxRouteDataSet.hasNext()){
            Row row = matGroupWxRouteDataSet.next();
            Long material = row.getLong("masterid");
            Long auxproperty = row.getLong("auxpty");
            Long manuorg = row.getLong("manuorg");
            Long route = row.getLong("id");
            String processSeq = row.getString("processseq");
            String operationNo = row.getString("operationno");
            Long operation = row.getLong("operation");
            String operationDesc = row.getString("operationdesc");
            Long workstation = row.getLong("workstation");
            Long srcrouteid = row.getLong("sourceid");
            routeInfoMap.computeIfAbsent(material,p->{return new HashSet<>();})
                    .add(manuorg + "@" +
                            route + "@" +
                            processSeq + "@" +
                            operationNo + "@" +
                            operation + "@" +
                            operationDesc + "@" +
                            workstation + "@" +
                            srcrouteid + "@" +
                            srcRoute);
        }
        return routeInfoMap;
    }

    private List<Long> getRouteIds(String srcRoute, Long orgId, Long costTypeId, List<Long> proOrgIds, Set<Long> materials, boolean startRouteRule) {
        List<Long> routeIds = new ArrayList<>(10);
        // With the route rule on, routes come from srcRoute itself; otherwise from simulated route
        // settings of this cost type.
        if(startRouteRule){
            //取对应的物料路线
            List<QFilter> filterList = new ArrayList<>(10);
            // cad_router is filtered by the accounting organization's org control, and other route
            // entities by the production organizations.
            if("cad_router".equals(srcRoute)){
                filterList.add(MatBaseDataFilterHelper.getOrgCtrlQfilter(Collections.singletonList(orgId), srcRoute));
            }else{
                filterList.add(MatBaseDataFilterHelper.getOrgCtrlQfilter(proOrgIds, srcRoute));
            }
            QFilter matFilter = new QFilter("material","in",materials);
            matFilter.or(new QFilter("processtype","=","B"));//物料组
            filterList.add(matFilter);
            filterList.add(new QFilter("enable","=","1"));
            filterList.add(new QFilter("status","=","C"));
            // Keeps routes that have a process whose machining type is 1002 or 1003, which the
            // line's own comment calls purchased and outsourced.
            filterList.add(new QFilter("processentry.machiningtype","in",new String[]{"1002","1003"}));//工序类型为外购、委外
            if("cad_router".equals(srcRoute)){
                DataSet routeDataSet = QueryServiceHelper.queryDataSet("getRouteIds", srcRoute, "id,manuorg,number,material,processtype,sourceid,synctime,audittime",filterList.toArray(new QFilter[0]), null);
                routeDataSet = routeDataSet.distinct();
                // Synced routes (sourceid > 0) are reduced with maxP over audittime, giving one id
                // per sourceid. Unsynced routes are reduced the same way per manuorg, number,
                // material, processtype and sourceid.
                DataSet syncDataSet = routeDataSet.filter("sourceid>0");
                DataSet newDataSet = routeDataSet.filter("sourceid<=0");
                syncDataSet = syncDataSet.groupBy(new String[]{"sourceid"}).maxP("audittime", "id").finish();
                // The select leaves only sourceid and id, the two columns the grouped synced set
                // has, so the two sets can be combined by union.
                newDataSet = newDataSet.groupBy(new String[]{"manuorg", "number", "material","processtype","sourceid"}).maxP("audittime", "id").finish().select("sourceid,id");
                DataSet dataSet = syncDataSet.union(newDataSet);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    if (row == null) continue;
                    routeIds.add(row.getLong("id"));
                }
            }else{
                DataSet routeDataSet = QueryServiceHelper.queryDataSet("getRouteIds", srcRoute, "id",filterList.toArray(new QFilter[0]), null);
                routeDataSet = routeDataSet.distinct();
                while (routeDataSet.hasNext()) {
                    Row row = routeDataSet.next();
                    if (row == null) continue;
                    routeIds.add(row.getLong("id"));
                }
            }
        }else {
            // 取对应的模拟路线设置
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            QFilter matFilter = new QFilter("materialentry.material", "in", materials);
            matFilter.or(new QFilter("routertype","=","B"));
            // Takes the router of every audited, enabled simulated route setting for this cost
            // type that lists one of the materials or has routertype B.
            DynamicObjectCollection processRoutes = QueryServiceHelper.query("cad_routersetting", "router", new QFilter[]{filter, matFilter}, null);
            routeIds.addAll(DynamicObjectHelper.getIdList(processRoutes,"router"));
        }
        return routeIds;
    }
}
