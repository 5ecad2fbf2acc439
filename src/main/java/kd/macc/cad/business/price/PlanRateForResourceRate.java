/*
 * Builds resource-rate price entries for a cost type and calculation rule from plan rates.
 * pricingPluginCall finds the plan scheme bound to the rule, then getResultDataSet reads and sums
 * cad_resourcplanrate rows limited by getOrgFilterByCstType, which takes its org list from
 * getCostTypeOrg and its per-org period range from getFilterByCalcRule. getWorkCenter attaches
 * work centers through the cost-center source map. Resource rows and manufacturing-fee rows are
 * then aggregated in two separate AlgoX sessions. Resource results become one PricePluginPojo per
 * work center and resource, and fee results are attached to those pojos as additional costs.
 */
package kd.macc.cad.business.price;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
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
import kd.macc.cad.algox.function.ResourceRateImportPlanFeeFunction;
import kd.macc.cad.algox.function.ResourceRateImportPlanFunction;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.price.AdditionalCost;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanRateForResourceRate extends AbstractPurchasePrice implements PurEventPlugin {
	public PlanRateForResourceRate() {
		super("cad_resourcerate", "outsupentry", false);
	}

	@Override
	public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId,
			String appNum, Map<String, Object> map) {
		// Stored in the inherited field before any lookup, so the rest of the call runs against
		// this rule.
		this.ruleId = ruleId;
		Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(Long.valueOf(costTypeId), "sca");
		// Only the first cost account of the "sca" set is used; an empty set makes get() throw
		// NoSuchElementException.
		Long costAccountId = costAccountIds.stream().findFirst().get();

		QFilter qFilter = new QFilter("org", "=", Long.valueOf(orgId));
		qFilter.and(new QFilter("costaccount", "=", costAccountId));
		qFilter.and(new QFilter("mulcalcrule.fbasedataid", "=", Long.valueOf(ruleId)));

		DynamicObject planScheme = BusinessDataServiceHelper.loadSingle("cad_planscheme", qFilter.toArray());
		// A missing plan scheme stops pricing with a business exception that names the rule,
		// instead of returning an empty list.
		if (planScheme == null) {
			DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule", "id,name",
					new QFilter("id", "=", Long.valueOf(ruleId)).toArray());
			String errorMsg = String.format(ResManager.loadKDString(
					"【%1$s】取价失败。计划方案设置中不存在绑定该取价规则的计划方案。", "PlanRateForResourceRate_1", "macc-cad-business",
					new Object[0]), new Object[] { rule.getString("name") });
			throw new KDBizException(errorMsg);
		}
		DataSet result = getResultDataSet(Long.valueOf(costTypeId), Long.valueOf(ruleId), planScheme.getLong("id"),
				appNum);
		result = getWorkCenter(result);
		// 过滤掉没有工作中心的数据
		result = result.filter("workcenter is not null and workcenter>0");
        // 将资源数据集合费用数据集分隔开，分别做聚合处理
        DataSet resDataSet = result.filter("subelementtype in ('001','002','004','005')");
        DataSet mfgDataSet = result.filter("subelementtype = '003'");
		//判断相同工作中心资源下有不同的费用子要素导入了相同的资源，若有，提示
		DataSet countDataSet = resDataSet.copy().groupBy(new String[]{"org","costaccount","manuorg","currency","costcenter","workcenter","element","resource","resourcename"})
				.countDistinct(new String[]{"subelement"}, "count")
				.finish();
		countDataSet = countDataSet.filter("count>1");
		// Regrouping by resource removes duplicates, so a resource that clashes at several work
		// centers is named only once in the message.
		countDataSet = countDataSet.groupBy(new String[]{"resource","resourcename"}).finish();
		String msg = "";
		while (countDataSet.hasNext()){
			Row row = countDataSet.next();
			String resourcename = row.getString("resourcename");
			// Rows without a resource name add nothing to the message.
			if(CadEmptyUtils.isEmpty(resourcename)){
				continue;
			}

			if (CadEmptyUtils.isEmpty(msg))
				msg = resourcename;
			else
				msg = msg + "、" + resourcename;
		}

		if(!CadEmptyUtils.isEmpty(msg)){
			String tip = String.format(ResManager.loadKDString("资源【%s】存在相同维度的数据。",
					"PlanRateForResourceRate_0",
					"macc-cad-business", new Object[0]), msg);
			// The clash is only reported through the caller's map under "tip"; pricing still goes
			// on with all rows.
			map.put("tip", tip);
		}

		JobSession session = AlgoX.createSession("ResourceRateAutoService_autoImportPlanRate");
		Input input = new DataSetInput(resDataSet);
		DataSetX dataSetX = session.fromInput(input);
		ResourceRateImportPlanFunction func = new ResourceRateImportPlanFunction(resDataSet.getRowMeta(),
				costTypeId, new ArrayList<>());
		// The reduce function receives each group of rows sharing these ten dimensions, subelement
		// included, and emits rows in its own result row meta.
		DataSetX mainDs = dataSetX
				.groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter",
						"element", "subelement", "subelementtype", "resource"})
				.reduceGroup(func);
		// The output has to be registered before commit. Its id is then used to read back the
		// committed results from the same session.
		DataSetOutput resultSet = new DataSetOutput(func.getResultRowMeta());
		String billDataId = resultSet.getId();
		mainDs.output(resultSet);
		// Blocks for up to 60 minutes until the job finishes; the fee session below runs only
		// after this one.
		session.commit(60, TimeUnit.MINUTES);
		DataSet billDtaSet = session.readDataSet(billDataId);

		// 制造费用聚合

		session = AlgoX.createSession("ResourceRateAutoService_autoImportPlanFee");
		Input mfgInput = new DataSetInput(mfgDataSet);
		DataSetX mfgDataSetX = session.fromInput(mfgInput);
		ResourceRateImportPlanFeeFunction mfgFunc = new ResourceRateImportPlanFeeFunction(mfgDataSet.getRowMeta(),
				costTypeId);
		mfgDataSetX = mfgDataSetX
				.groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter",
						"element", "subelement", "subelementtype", "resource"})
				.reduceGroup(mfgFunc);
		DataSetOutput mfgResultSet = new DataSetOutput(mfgFunc.getResultRowMeta());
		String entryBillDataId = mfgResultSet.getId();
		mfgDataSetX.output(mfgResultSet);
		session.commit(60, TimeUnit.MINUTES);
		DataSet entryBillDtaSet = session.readDataSet(entryBillDataId);

		// Keyed by work center and resource, e.g. "5@7". A later result row with the same key
		// replaces the earlier pojo.
		Map<String, PricePluginPojo> resultMap = new HashMap(16);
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
			// Every resource entry gets these same fixed calculation basis, unit, and data source
			// values, and takes its quantity from the aggregated planrate.
			pricePluginPojo.setCalcBasis("001");
			pricePluginPojo.setResourceUnit(9L);
			pricePluginPojo.setQty(row.getBigDecimal("planrate"));
			pricePluginPojo.setDataSrc("rate");
			resultMap.put(resStr, pricePluginPojo);
		}
        while (entryBillDtaSet.hasNext()) {
            Row row = entryBillDtaSet.next();
            Long workCenterId = row.getLong("workcenter");
            Long resourceId = row.getLong("resource");
            String resStr = workCenterId + "@" + resourceId;
            // Fee rows whose work center and resource have no resource entry are skipped, so a fee
            // never creates an entry of its own.
            if (!resultMap.containsKey(resStr)) {
                continue;
            }
            PricePluginPojo pricePluginPojo = resultMap.get(resStr);

            // Each fee row adds one more additional cost to the matching pojo, so several fee rows
            // can attach to one resource entry.
            AdditionalCost additionalCost = new AdditionalCost();
            additionalCost.setElement(row.getLong("attaelement"));
            additionalCost.setSubElement(row.getLong("attasubelement"));
            additionalCost.setAmount(row.getBigDecimal("attaqty"));
            pricePluginPojo.getAdditionalCosts().add(additionalCost);
        }
		return new ArrayList(resultMap.values());
	}

	/**
	 * Reads plan-rate rows for the scheme and sums planrate over the grouping dimensions. The
	 * multi-value resource field gives one row per selected resource.
	 */
	private DataSet getResultDataSet(Long costType, Long ruleId, Long schemeId, String appNum) {
		QFilter filter = getOrgFilterByCstType(costType, ruleId, appNum);
		if (null != filter) {
			filter.and(new QFilter("planscheme", "=", schemeId));
		} else {
			filter = new QFilter("planscheme", "=", schemeId);
		}
		String selectFiled = "org,costaccount,period,manuorg,currency,costcenter,element,subelement,subelement.type subelementtype,expenseitem allocexpenseitem,planrate,mulresource.fbasedataid resource,mulresource.fbasedataid.name resourcename";
		DataSet dataSet
				= QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource_plan", "cad_resourcplanrate", selectFiled, new QFilter[]{filter}, null);

		// The selected allocexpenseitem column is not a grouping key, so it is not in the returned
		// rows.
		dataSet = dataSet.groupBy(new String[]{"org", "costaccount", "period","manuorg", "currency", "costcenter",
				"element", "subelement", "subelementtype", "resource","resourcename"})
				.sum("planrate").finish();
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
	 * ORs together one filter per active cost-type org, each made of org, cost account, an
	 * optional manuorg and a period range. It returns null if there are no orgs or no org has a
	 * usable period range.
	 */
	private static QFilter getOrgFilterByCstType(Long costType, Long ruleId, String appId) {
		QFilter filter = null;
		DynamicObjectCollection costTypeOrg = getCostTypeOrg(costType.longValue());

		if ((costTypeOrg == null) || (CadEmptyUtils.isEmpty(costTypeOrg))) {
			return null;
		}
		for (DynamicObject dyo : costTypeOrg) {
			long calOrg = dyo.getLong("calorg");
			QFilter f = new QFilter("org", "=", Long.valueOf(calOrg));
			long costAccountId = dyo.getLong("costaccount");
			f.and("costaccount", "=", Long.valueOf(costAccountId));

			// The manuorg condition is added only when the org has multiple factories enabled and
			// the storage org passes the "04" function check.
			if (OrgHelper.isOrgEnableMultiFactory(Long.valueOf(calOrg))) {
				long storagOrg = dyo.getLong("storageorgunit");
				boolean produce = OrgUnitServiceHelper.checkOrgFunction(storagOrg, "04");
				if (produce) {
					f.and("manuorg", "=", Long.valueOf(storagOrg));
				}
			}
			QFilter timeFilter = getFilterByCalcRule(Long.valueOf(costAccountId), ruleId);
			// An org whose rule gives no period range is left out of the combined filter
			// completely.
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
		return filter;
	}

	/**
	 * Turns the rule's start and end year and month codes into a "period in" filter. It returns
	 * null if the rule, the cost account, any code, the current period, or either end period is
	 * missing. Codes that are not numeric make parseInt throw.
	 */
	private static QFilter getFilterByCalcRule(Long costAccountId, Long ruleId) {
		QFilter filter = new QFilter("id", "=", ruleId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcrule", "startyears,startpricetime,endyears,endpricetime",
				new QFilter[]{filter});

		if ((dynamicObject == null) || (costAccountId.longValue() == 0L)) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		// The year comes from the system calendar, not from the accounting period.
		int year = calendar.get(1);

		if ((CadEmptyUtils.isEmpty(dynamicObject.getString("startyears"))) ||
				(CadEmptyUtils.isEmpty(dynamicObject.getString("endyears"))) ||
				(CadEmptyUtils.isEmpty(dynamicObject.getString("startpricetime"))) ||
				(CadEmptyUtils.isEmpty(dynamicObject.getString("endpricetime")))) {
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
		DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(Long.valueOf(accountPeriod.getLong("id")), "bd_period");
		if (currentPeriod == null) {
			return null;
		}

		// Start and end periods are looked up within the current period's period type.
		Object periodTypeId = currentPeriod.getDynamicObject("periodtype").getPkValue();

		QFilter qFilter = new QFilter("periodtype.id", "=", periodTypeId);

		// With calendar year Y, codes map as 1 to Y, 2 to Y-1, 3 to Y-2, 21 to Y+1 and 22 to Y+2.
		// Any other value is used as a literal year.
		if (startYears == 1) {
			startYears = year;
		} else if (startYears == 2) {
			startYears = year - 1;
		} else if (startYears == 3) {
			startYears = year - 2;

		} else if (startYears == 21) {
			startYears = year + 1;
		} else if (startYears == 22) {
			startYears = year + 2;
		}

		if (endYears == 1) {
			endYears = year;
		} else if (endYears == 2) {
			endYears = year - 1;
		} else if (endYears == 3) {
			endYears = year - 2;
		} else if (endYears == 21) {
			endYears = year + 1;
		} else if (endYears == 22) {
			endYears = year + 2;
		}
		DynamicObject startPeriod;
		// Month code 13 takes the period before the current one and 14 takes the current period,
		// both ignoring the year code. Any other value is looked up as a period number within the
		// resolved year.
		if (startMonth == 13) {
			startPeriod = PeriodHelper.getPreviousPeriod(Long.valueOf(currentPeriod.getLong("id")));
		} else {
			if (startMonth == 14) {
				startPeriod = currentPeriod;
			} else {
				QFilter startQFilter = new QFilter("periodyear", "=", Integer.valueOf(startYears));
				startQFilter.and("periodnumber", "=", Integer.valueOf(startMonth));
				startPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate",
						new QFilter[]{qFilter, startQFilter});
			}
		}

		DynamicObject endPeriod;
		if (endMonth == 13) {
			endPeriod = PeriodHelper.getPreviousPeriod(Long.valueOf(currentPeriod.getLong("id")));
		} else {
			if (endMonth == 14) {
				endPeriod = currentPeriod;
			} else {
				QFilter endQFilter = new QFilter("periodyear", "=", Integer.valueOf(endYears));
				endQFilter.and("periodnumber", "=", Integer.valueOf(endMonth));
				endPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate",
						new QFilter[]{qFilter, endQFilter});
			}
		}

		if ((startPeriod == null) || (endPeriod == null)) {
			return null;
		}

		// Period ids from start through end are gathered by the helper. If start comes after end,
		// what the helper returns decides whether any rows match.
		List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);

		QFilter timeFilter = new QFilter("period", "in", startToEndPeriodIds);

		return timeFilter;
	}


	/**
	 * Collects the cost types listed in this cost type's entries with attribute "0". It then
	 * returns the cal_bd_costtypeorg rows for them that are in business status "1" and in effect
	 * now. It returns null when no entry matches.
	 */
	private static DynamicObjectCollection getCostTypeOrg(long costType) {
		QFilter costFilter = new QFilter("id", "=", Long.valueOf(costType));
		costFilter.and("costtypeentry.costtypeattr", "=", "0");

		List<Long> costTypeList = new ArrayList(16);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtypeId",
				new QFilter[]{costFilter});
		if (dynamicObjects.isEmpty()) {
			return null;
		}
		dynamicObjects.forEach(r -> costTypeList.add(r.getLong("costtypeId")));

		Date date = TimeServiceHelper.now();

		QFilter[] filters = {new QFilter("costtype", "in", costTypeList),
				new QFilter("bizstatus", "=", "1"),
				new QFilter("effectdate", "<=", date),
				new QFilter("invaliddate", ">", date)};

		return QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount,storageorgunit", filters);
	}

	private static DataSet getWorkCenter(DataSet result) {
		// Rows without a resource are dropped here, before any work center is looked up.
		result = result.filter("resource is not null");
		// The cost center ids are read from a copy, so that result can still be used in the join
		// below.
		Iterator<Row> iterator = result.copy().iterator();
		List<Long> costCenterIds = new ArrayList(20);
		while (iterator.hasNext()) {
			Row next = iterator.next();
			costCenterIds.add(next.getLong("costcenter"));
		}

		Date now = new Date();
		// Only cost-center mappings valid at this moment and sourced from mpdm_workcentre are
		// used.
		QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
		ccFilter.and("effectdate", "<=", now);
		ccFilter.and("expdate", ">", now);
		ccFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");

		DataSet wsDs = QueryServiceHelper
				.queryDataSet("ResourceRateAutoService_getWorkCenter", "bos_costcentersourcemap",
						"costcenter,entryentity.sourcedata as workcenter"
						, new QFilter[]{ccFilter}, null);

		if (!wsDs.isEmpty()) {
			// A cost center mapped to several work centers yields one row for each. Unmatched rows
			// keep a null workcenter.
			result = result.leftJoin(wsDs).on("costcenter", "costcenter")
					.select(result.getRowMeta().getFieldNames(), new String[]{"workcenter"}).finish();
		} else {
			// With no mappings at all, a constant zero workcenter column is added so that the
			// field still exists for the caller's filter.
			result = result.addField("'0'", "workcenter");
		}
		return result;
	}
}
