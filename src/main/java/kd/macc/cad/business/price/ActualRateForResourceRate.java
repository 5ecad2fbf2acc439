/*
 * Builds resource rate pricing results from allocated manufacturing fee rows. It reads finished
 * allocation rows for the cost type's accounting organizations and the calculation rule's period
 * range. Each cost driver is expanded into the resources it is linked to, either directly or
 * through resource types, and the work center mapped to each cost center is attached. Rows are
 * then split by subelement type: one AlgoX reduction turns the rate rows into rate results, and
 * another turns type 003 rows into additional costs. Both outputs are merged by work center and
 * resource into PricePluginPojo objects, and a tip is put into the caller's map when one resource
 * carries several subelements in the same dimensions.
 */
package kd.macc.cad.business.price;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.ResourceRateImportActualFeeFunction;
import kd.macc.cad.algox.function.ResourceRateImportActualFunction;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.price.AdditionalCost;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ActualRateForResourceRate extends AbstractPurchasePrice implements PurEventPlugin {

    public ActualRateForResourceRate() {
        super("cad_resourcerate", "outsupentry", false);
    }

    /**
     * The cost type, rule and app number decide which allocation rows are read. The map receives a
     * message under the key tip when duplicates are found. The returned list holds at most one
     * pojo per work center and resource pair.
     */
    public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId,
                                                   String appNum, Map<String, Object> map) {
        // Stores the rule in the inherited field before any query runs.
        this.ruleId = ruleId;
        DataSet dataSet = getResultDataSet(costTypeId, ruleId, appNum);
        // The copy keeps the full dataset available for the second filter. Rows matched by
        // resource and rows matched by resource type are expanded to resources in different ways.
        DataSet resourceDs = dataSet.copy().filter("match ='resource'");
        resourceDs = unionResourceDs(resourceDs);
        DataSet resourceTypeDs = dataSet.filter("match ='resourcetype'");
        resourceTypeDs = unionResourceTypeDs(resourceTypeDs);

        // Both expansion branches end with the same columns, including resource and resourcename,
        // so they can be unioned.
        DataSet result = resourceDs.union(resourceTypeDs);

        // getWorkCenter drops rows without a resource and fills workcenter with '0' when no
        // mapping exists at all. The following filter therefore removes both null and zero work
        // centers before pricing.
        result = getWorkCenter(result);
        result = result.filter("workcenter is not null and workcenter>0");

        // Subelement types 001, 002, 004 and 005 go to the rate calculation, and type 003 goes to
        // the fee calculation whose results become additional costs. Rows of any other type take
        // part in neither.
        DataSet resDataSet = result.filter("subelementtype in ('001','002','004','005')");
        DataSet mfgDataSet = result.filter("subelementtype = '003'");

        // Groups by every dimension except subelement and counts distinct subelements. For
        // example, a resource with subelements 11 and 12 under the same cost center and work
        // center gets count 2 and is reported. Grouping again by resource and name lists each
        // reported resource once.
        DataSet countDataSet = resDataSet.copy().groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter",
                "element", "resource", "resourcename", "costdriver", "name", "match"}).countDistinct(new String[]{"subelement"}, "count").finish();
        countDataSet = countDataSet.filter("count>1");
        countDataSet = countDataSet.groupBy(new String[]{"resource", "resourcename"}).finish();
        String msg = "";
        while (countDataSet.hasNext()) {
            Row row = countDataSet.next();
            String resourcename = row.getString("resourcename");
            // Rows without a name are left out, so a tip is only produced when at least one named
            // resource qualifies.
            if (CadEmptyUtils.isEmpty(resourcename)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(msg)) {
                msg = resourcename;
            } else {
                msg += "、" + resourcename;
            }
        }
        if (!CadEmptyUtils.isEmpty(msg)) {
            // The message does not stop processing; it is handed back through the map while the
            // rows are still priced.
            String tip = String.format(ResManager.loadKDString("资源【%s】存在相同维度的数据。", "ActualRateForResourceRate_0", "macc-cad-business", new Object[0]), msg);
            map.put("tip",tip);
        }
        // Each group of the listed dimensions is reduced with ResourceRateImportActualFunction.
        // The output id is taken before commit so the result can be read back once the job
        // finishes, waiting up to 60 minutes.
        JobSession session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource");
        Input input = new DataSetInput(resDataSet);
        DataSetX dataSetX = session.fromInput(input);
        ResourceRateImportActualFunction func = new ResourceRateImportActualFunction(resDataSet.getRowMeta(), costTypeId, new ArrayList<>());
        DataSetX mainDs = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter",
                "element", "subelement", "subelementtype", "resource"}).reduceGroup(func);
        DataSetOutput resultSet = new DataSetOutput(func.getResultRowMeta());
        String billDataId = resultSet.getId();
        mainDs.output(resultSet);
        session.commit(60, TimeUnit.MINUTES);
        DataSet billDtaSet = session.readDataSet(billDataId);

        // A second, separate session does the same for the type 003 rows with the fee function.
        session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource_mfg");
        Input mfgInput = new DataSetInput(mfgDataSet);
        DataSetX mfgDataSetX = session.fromInput(mfgInput);
        ResourceRateImportActualFeeFunction mfgFunc = new ResourceRateImportActualFeeFunction(mfgDataSet.getRowMeta(), costTypeId);
        mfgDataSetX = mfgDataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter",
                "element", "subelement", "subelementtype", "resource"}).reduceGroup(mfgFunc);
        DataSetOutput mfgResultSet = new DataSetOutput(mfgFunc.getResultRowMeta());
        String entryBillDataId = mfgResultSet.getId();
        mfgDataSetX.output(mfgResultSet);
        session.commit(60, TimeUnit.MINUTES);
        DataSet entryBillDtaSet = session.readDataSet(entryBillDataId);

        // Results are keyed by work center and resource; for example, work center 100 and resource
        // 200 give 100@200. A later rate row with the same key replaces the earlier pojo, so one
        // rate row per pair remains.
        Map<String, PricePluginPojo> resultMap = new HashMap<>(16);
        while (billDtaSet.hasNext()) {
            Row row = billDtaSet.next();

            Long workCenterId = row.getLong("workcenter");
            Long resourceId = row.getLong("resource");
            String resStr = workCenterId + "@" + resourceId;
            PricePluginPojo pricePluginPojo = new PricePluginPojo();
            pricePluginPojo.setResourceId(row.getLong("resource"));
            pricePluginPojo.setCurrency(row.getLong("currency"));
            pricePluginPojo.setWorkCenterId(row.getLong("workcenter"));
            pricePluginPojo.setElementId(row.getLong("element"));
            pricePluginPojo.setSubElementId(row.getLong("subelement"));
            // Calculation basis, resource unit and data source are fixed for every pojo built
            // here; the quantity is the actual rate from the reduction.
            pricePluginPojo.setCalcBasis("001");
            pricePluginPojo.setResourceUnit(9L);
            pricePluginPojo.setQty(row.getBigDecimal("actualrate"));
            pricePluginPojo.setDataSrc("rate");
            resultMap.put(resStr, pricePluginPojo);
        }

        while (entryBillDtaSet.hasNext()) {
            Row row = entryBillDtaSet.next();

            Long workCenterId = row.getLong("workcenter");
            Long resourceId = row.getLong("resource");
            String resStr = workCenterId + "@" + resourceId;
            // Fee rows are only attached to a pair that already has a rate pojo; fee rows for
            // other pairs are dropped.
            if (!resultMap.containsKey(resStr)) {
                continue;
            }
            PricePluginPojo pricePluginPojo = resultMap.get(resStr);
            // Each fee row adds one additional cost with its own element, subelement and amount,
            // so a pair can collect several.
            AdditionalCost additionalCost = new AdditionalCost();
            additionalCost.setElement(row.getLong("attaelement"));
            additionalCost.setSubElement(row.getLong("attasubelement"));
            additionalCost.setAmount(row.getBigDecimal("attaqty"));
            pricePluginPojo.getAdditionalCosts().add(additionalCost);
        }

        return new ArrayList<>(resultMap.values());
    }

    /**
     * Expands rows whose cost driver is linked directly to resources. Each cost driver's
     * multi-valued resource field yields one lookup row per resource, and the left join repeats
     * the source row once per resource. A cost driver without resources keeps one row with a null
     * resource, which getWorkCenter later removes.
     */
    private static DataSet unionResourceDs(DataSet resourceDs) {
        // A copy is iterated so the original dataset can still be joined below.
        Iterator<Row> iterator = resourceDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costdriver", "id,resource", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection resource = dynamicObject.getDynamicObjectCollection("resource");
            for (DynamicObject res : resource) {
                Object[] rowData = new Object[3];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = res.getDynamicObject("fbasedataid").getLong("id");
                rowData[2] = res.getDynamicObject("fbasedataid").getString("name");
                dataList.add(rowData);
            }
        }
        // With no lookup rows the join is skipped, but null resource and resourcename columns are
        // still added so the result can be unioned with the resource type branch.
        if (!dataList.isEmpty()) {
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs").createDataSet(dataList.iterator(), rowMeta);
            return resourceDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceDs.getRowMeta().getFieldNames(), new String[]{"resource", "resourcename"})
                    .finish();
        }
        return resourceDs.addNullField("resource").addNullField("resourcename");
    }

    /**
     * Schema of the lookup datasets built by both expansion methods; its column order matches the
     * three-element arrays they fill.
     */
    private static RowMeta getRowMeta() {
        Field[] fields = new Field[]{
                new Field("costdriver", DataType.LongType),
                new Field("resource", DataType.LongType),
                new Field("resourcename", DataType.StringType)
        };
        return new RowMeta(fields);
    }

    /**
     * Expands rows whose cost driver names resource types. For each cost driver it finds the
     * organizations related to its creating organization, then queries enabled resources
     * controlled for those organizations whose entry class type is in the mapped list. Cost
     * drivers with no related organizations contribute no lookup rows and keep a null resource
     * after the left join.
     */
    private static DataSet unionResourceTypeDs(DataSet resourceTypeDs) {
        Iterator<Row> iterator = resourceTypeDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costdriver", "id,resourcetype,createorg", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", dynamicObject.getLong("createorg"), false);
            if (productOrgs.isEmpty()) {
                continue;
            }
            String resourceType = dynamicObject.getString("resourcetype");
            QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<Long>(productOrgs), "mpdm_resources");
            filter.and("enable", "=", true);
            // getItemClassType turns the stored resource type codes into the entity names compared
            // with the resources' entry class type.
            filter.and("resourcesentryentity.itemclasstype", "in", getItemClassType(resourceType));
            DynamicObjectCollection obj = QueryServiceHelper.query("mpdm_resources", "id,name",
                    new QFilter[]{filter});
            for (DynamicObject object : obj) {
                Object[] rowData = new Object[3];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = object.getLong("id");
                rowData[2] = object.getString("name");
                dataList.add(rowData);
            }
        }
        if (!dataList.isEmpty()) {
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs").createDataSet(dataList.iterator(), rowMeta);
            // Grouping by all three columns removes repeated cost driver and resource triples.
            // This covers a resource matching through several entries, so the join does not
            // duplicate source rows for it.
            ds = ds.groupBy(new String[]{"costdriver", "resource", "resourcename"}).finish();
            return resourceTypeDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceTypeDs.getRowMeta().getFieldNames(), new String[]{"resource", "resourcename"})
                    .finish();
        }
        return resourceTypeDs.addNullField("resource").addNullField("resourcename");
    }

    /**
     * Drops the first and last characters of the stored value, splits the rest on commas and maps
     * codes A to E to resource entity names; other codes are ignored. For example, ',A,D,' becomes
     * 'A,D' and yields mpdm_equipment and mpdm_mould. The value needs at least two characters for
     * the substring call.
     */
    private static List<String> getItemClassType(String resourceType) {
        List<String> result = new ArrayList<>(10);
        resourceType = resourceType.substring(1, resourceType.length() - 1);
        String[] split = resourceType.split(",");
        List<String> list = new ArrayList<>(10);
        for (String item : split) {
            list.add(item);
        }
        for (String sourKey : list) {
            if ("A".equals(sourKey)) {
                result.add("mpdm_equipment");
            }
            if ("B".equals(sourKey)) {
                result.add("mpdm_toolsresource");
            }
            if ("C".equals(sourKey)) {
                result.add("mpdm_toolequip");
            }
            if ("D".equals(sourKey)) {
                result.add("mpdm_mould");
            }
            if ("E".equals(sourKey)) {
                result.add("mpdm_manuperson");
            }
        }
        return result;
    }

    /**
     * Loads allocation rows matching the organization, period and status filter. It checks two
     * consistency rules and returns actual rates summed per dimension set, including period.
     */
    private DataSet getResultDataSet(Long costType, Long ruleId, String appNum) {
        QFilter filter = getOrgFilterByCstType(costType, ruleId, appNum);
        if (filter == null) {
            // Without a usable filter, the query is still restricted by id equal to zero instead
            // of running with no condition.
            filter = new QFilter("id", "=", 0L);
        }
        String selectFiled = "org,costaccount,period,manuorg,currency,benefcostcenter as costcenter,element,subelement,subelement.type subelementtype,allocexpenseitem,actualrate,"
                + "costdriver,costdriver.name as name,costdriver.matchpattern match";
        DataSet dataSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource",
                "cad_mfgfeeallocco", selectFiled, new QFilter[]{filter}, null);
        // Only rows with an allocated expense item take part in the first check; the copy leaves
        // dataSet intact for grouping.
        DataSet notCombindDataSet = dataSet.copy().filter("allocexpenseitem>0");

        // Each cost center and expense item pair must map to one subelement. For example, cost
        // center 5 with item 7 seen first with subelement 11 and later with 12 throws. A later
        // null subelement never throws, but a first null is kept as the reference, so any non-null
        // subelement after it throws.
        Map<String, Long> costSubElementMap = new HashMap<>(256);
        while (notCombindDataSet.hasNext()) {
            Row row = notCombindDataSet.next();
            Long costCenter = row.getLong("costcenter");
            Long allocExpenseItem = row.getLong("allocexpenseitem");
            Long subElement = row.getLong("subelement");
            String costDataKey = String.format("%s@%s", costCenter, allocExpenseItem);
            if (costSubElementMap.containsKey(costDataKey)) {
                Long subElementId = costSubElementMap.get(costDataKey);
                if (subElement != null && !subElement.equals(subElementId)) {
                    throw new KDBizException(ResManager.loadKDString("失败。当使用取数规则为：实际费率平均价，同一费用项目对应的成本子要素应该相同。",
                            "ActualRateForResourceRate_1", "macc-cad-business", new Object[0]));
                }
            } else {
                costSubElementMap.put(costDataKey, subElement);
            }
        }
        costSubElementMap.clear();

        // Sums actual rates over rows with the same dimensions. Period stays a grouping key, so
        // each period keeps its own row.
        dataSet = dataSet.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency", "costcenter",
                "element", "subelement", "subelementtype", "costdriver", "name", "match"}).sum("actualrate").finish();


        // After grouping, each cost center and subelement pair must use one cost driver. The same
        // null handling as the first check applies, and a mismatch throws.
        DataSet copyDatSet = dataSet.copy();
        Map<String, Long> costDriverMap = new HashMap<>(256);
        while (copyDatSet.hasNext()) {
            Row row = copyDatSet.next();
            Long costCenter = row.getLong("costcenter");
            Long subElement = row.getLong("subelement");
            Long costDriver = row.getLong("costdriver");
            String costDriverKey = String.format("%s@%s", costCenter, subElement);
            if (costDriverMap.containsKey(costDriverKey)) {
                Long costDriverId = costDriverMap.get(costDriverKey);
                if (costDriver != null && !costDriver.equals(costDriverId)) {
                    throw new KDBizException(ResManager.loadKDString("失败。当使用取数规则为：实际费率平均价，同一成本子要素对应的分配标准应该相同。",
                            "ActualRateForResourceRate_2", "macc-cad-business", new Object[0]));
                }
            } else {
                costDriverMap.put(costDriverKey, costDriver);
            }
        }
        costDriverMap.clear();

        return dataSet;
    }

    @Override
    public Set<Long> getMaterials(List<Long> proOrgIds) {
        return null;
    }

    @Override
    public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {

    }

    /**
     * For app sca, one condition is built per active cost type organization (organization, cost
     * account, optionally manufacturing organization, and periods), and these are combined with
     * OR. An organization whose period filter cannot be built is skipped, and null is returned
     * when none remain. Other apps filter on the cost type's creating organization and its cost
     * account, with the period filter optional. Both paths then add conditions on allocation
     * status, app number and linked resources.
     */
    private static QFilter getOrgFilterByCstType(Long costType, Long ruleId, String appId) {
        QFilter filter = null;
        if ("sca".equals(appId)) {
            DynamicObjectCollection costTypeOrg = getCostTypeOrg(costType);
            if (costTypeOrg == null || CadEmptyUtils.isEmpty(costTypeOrg)) {
                return filter;
            }
            for (DynamicObject dyo : costTypeOrg) {
                long calOrg = dyo.getLong("calorg");
                QFilter f = new QFilter("org", "=", calOrg);
                long costAccountId = dyo.getLong("costaccount");
                f.and("costaccount", "=", costAccountId);
                // The manufacturing organization condition is added only when the organization
                // runs several factories and the storage organization passes the function check.
                if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                    long storagOrg = dyo.getLong("storageorgunit");
                    boolean produce = OrgUnitServiceHelper.checkOrgFunction(storagOrg, "04");
                    if (produce) {
                        f.and("manuorg", "=", storagOrg);
                    }
                }
                QFilter timeFilter = getFilterByCalcRule(costAccountId, ruleId);
                if (timeFilter == null) {
                    continue;
                }
                f.and(timeFilter);
                if (filter == null) {
                    filter = f;
                } else {
                    filter.or(f);
                }
            }
            if (filter == null) {
                return filter;
            }
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource", "=", true);
        } else {
            DynamicObject createOrg = CostTypeHelper.getCostType(costType, "createorg.id");
            if (createOrg == null) {
                return filter;
            }
            filter = new QFilter("org", "=", createOrg.getLong("createorg.id"));
            // The cost account is looked up by the creating organization with a fixed app code.
            Long costAccountId = CostAccountHelper.getCostAccountByOrg(createOrg.getLong("createorg.id"), "aca");
            filter.and("costaccount", "=", costAccountId);
            QFilter timeFilter = getFilterByCalcRule(costAccountId, ruleId);
            if (timeFilter != null) {
                filter.and(timeFilter);
            }
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource", "=", true);

        }
        return filter;
    }

    /**
     * Turns the rule's start and end settings into a period id filter, relative to the current
     * system year and the cost account's current period. Null is returned when the rule is
     * missing, the account id is zero, any setting is empty, the current period is not found, or
     * either end period cannot be resolved.
     */
    private static QFilter getFilterByCalcRule(Long costAccountId, Long ruleId) {
        QFilter filter = new QFilter("id", "=", ruleId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcrule", "startyears,startpricetime,endyears,endpricetime", new QFilter[]{filter});
        if (dynamicObject == null || costAccountId == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);//年份
        if (CadEmptyUtils.isEmpty(dynamicObject.getString("startyears")) || CadEmptyUtils.isEmpty(dynamicObject.getString("endyears")) || CadEmptyUtils.isEmpty(dynamicObject.getString("startpricetime")) || CadEmptyUtils.isEmpty(dynamicObject.getString("endpricetime"))) {
            return null;
        }
        int startYears = Integer.parseInt(dynamicObject.getString("startyears"));
        int endYears = Integer.parseInt(dynamicObject.getString("endyears"));
        int startMonth = Integer.parseInt(dynamicObject.getString("startpricetime"));
        int endMonth = Integer.parseInt(dynamicObject.getString("endpricetime"));
        DynamicObject accountPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (accountPeriod == null) {
            return null;
        }
        DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(accountPeriod.getLong("id"), "bd_period");
        if (currentPeriod == null) {
            return null;
        }
        Object periodTypeId = currentPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter f = new QFilter("periodtype.id", "=", periodTypeId);
        // Year codes: 1 means the current calendar year, 2 the year before, and any other value
        // two years back. If the year is Y, code 3 gives Y-2.
        if (startYears == 1) {
            startYears = year;
        } else if (startYears == 2) {
            startYears = year - 1;
        } else {
            startYears = year - 2;
        }
        if (endYears == 1) {
            endYears = year;
        } else if (endYears == 2) {
            endYears = year - 1;
        } else {
            endYears = year - 2;
        }
        DynamicObject startPeriod;
        // Month code 13 takes the period before the current one and 14 takes the current period,
        // both ignoring the year code. Other values are a period number looked up in the resolved
        // year within the current period's type. For example, start 2/3 and end 1/14 span period 3
        // of last year through the current period.
        if (startMonth == 13) {
            startPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
        } else {
            if (startMonth == 14) {
                startPeriod = currentPeriod;
            } else {
                QFilter f1 = new QFilter("periodyear", "=", startYears);
                f1.and("periodnumber", "=", startMonth);
                startPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate", new QFilter[]{f, f1});
            }
        }
        DynamicObject endPeriod;
        if (endMonth == 13) {
            endPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
        } else {
            if (endMonth == 14) {
                endPeriod = currentPeriod;
            } else {
                QFilter f1 = new QFilter("periodyear", "=", endYears);
                f1.and("periodnumber", "=", endMonth);
                endPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate", new QFilter[]{f, f1});
            }
        }
        // Both ends must resolve; otherwise null is returned, which the sca branch treats as a
        // reason to skip the organization.
        if (startPeriod != null && endPeriod != null) {
            List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
            QFilter timeFilter = new QFilter("period", "in", startToEndPeriodIds);
            return timeFilter;
        }
        return null;
    }

    /**
     * Description : 获取成本类型下生效的核算组织
     */
    private static DynamicObjectCollection getCostTypeOrg(long costType) {
        // Collects the cost types listed in entries whose attribute is '0'. Returns organization
        // rows with business status 1 that are effective at the current server time, with the
        // effect date inclusive and the invalid date exclusive. Returns null when no entry
        // matches.
        QFilter costFilter = new QFilter("id", "=", costType);
        costFilter.and("costtypeentry.costtypeattr", "=", "0");
        List<Long> costTypeList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype",
                "costtypeentry.costtype as costtypeId", new QFilter[]{costFilter});
        if (dynamicObjects.isEmpty()) {
            return null;
        }
        dynamicObjects.forEach(
                r -> costTypeList.add(r.getLong("costtypeId")));
        Date date = TimeServiceHelper.now();
        // 过滤生效 的核算组织
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "in", costTypeList),
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date),
                new QFilter("invaliddate", ">", date)};
        return QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount,storageorgunit", filters);
    }


    /**
     * Description : 获取成本中心对应的工作中心
     */
    private static DataSet getWorkCenter(DataSet result) {
        // Rows without a resource are dropped first. Cost center mappings of work center type that
        // are effective now are joined. A cost center mapped to several work centers repeats its
        // rows once per work center, and an unmapped cost center gets a null work center.
        result = result.filter("resource is not null");
        Iterator<Row> iterator = result.copy().iterator();
        List<Long> costCenterIds = new ArrayList<>(20);
        while (iterator.hasNext()) {
            Row next = iterator.next();
            costCenterIds.add(next.getLong("costcenter"));
        }
        Date now = new Date();
        QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
        ccFilter.and("effectdate", "<=", now);
        ccFilter.and("expdate", ">", now);
        ccFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
        DataSet wsDs = QueryServiceHelper.queryDataSet("ResourceRateAutoService_getWorkCenter", "bos_costcentersourcemap", "costcenter,entryentity.sourcedata as workcenter",
                new QFilter[]{ccFilter}, null);
        if (!wsDs.isEmpty()) {
            result = result.leftJoin(wsDs).on("costcenter", "costcenter").
                    select(result.getRowMeta().getFieldNames(), new String[]{"workcenter"}).finish();
        } else {
            // With no mapping at all, every row gets the string '0' so the column still exists;
            // the caller's workcenter>0 filter then removes these rows.
            result = result.addField("'0'", "workcenter");
        }
        return result;
    }
}
