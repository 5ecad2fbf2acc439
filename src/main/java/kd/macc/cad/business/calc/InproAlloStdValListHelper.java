/*
 * Rebuilds the in-process allocation standard values (cad_inproallocstdval) for one org, cost
 * account and period. inproCal holds the calculate mutex for the cost account and deletes that
 * period's existing values. It then reads approved aca_proallocstd entries through
 * queryProAllocStd to map each cost center to its custom cost agent ids, and asks
 * MfgfeeAllocHelper for standard values of all those ids. Rows whose center and driver pair
 * appears in the map are turned into records, numbered and saved, and a count message is returned.
 * queryProAllocStd also fills the static costcenterCalMap, which is read while building the
 * records, so it must run first.
 */
package kd.macc.cad.business.calc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 自定义在产品分配标准
 */
public class InproAlloStdValListHelper {

    private static final Log LOGGER = LogFactory.getLog(InproAlloStdValListHelper.class);

    private static final String ORG = "org";
    private static final String COSTACCOUNT = "costAccount";
    private static final String PERIOD = "period";
    /**
     * Maps a cost center to its calc method. The map is static and shared by every call; entries
     * are only overwritten or, for key 0, removed, so values from earlier calls stay until
     * replaced.
     */
    private static Map<Long, String> costcenterCalMap = Collections.synchronizedMap(new HashMap<>());


    /**
	 * 自定义在产品分配标准计算 -》 在产品分配标准单据
	 *
	 * @param orgId         核算组织
	 * @param costAccountId 成本核算体系
	 * @param period        期间
	 */
	public static String inproCal(Long orgId, Long costAccountId, Long period, String sourcetype){
		LOGGER.info("自定义在产品分配标准-计算开始");

		String lockErrStr = null;
		StringBuilder msg = new StringBuilder();
		//加锁
        lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.CALCULATE, costAccountId);
		if (StringUtils.isNotEmpty(lockErrStr)){
            msg.append(lockErrStr);
            return msg.toString();
        }

		try {
			Long start = System.currentTimeMillis();

			//删除当期已有的在产品分配标准值
			deleteInPro(orgId,costAccountId,period);

			//查询自定义在产品分配标准单据的方法清单
			Map<Long,Set<Long>> costCenterMap = queryProAllocStd(orgId,costAccountId);
			// Collecting into a set first merges ids used by several cost centers, so each id is
			// passed to the value query once.
			Set<Long> costAgentSet = new HashSet<>();
			List<Long> costAgentList = new ArrayList<>();
			//汇总各成本中心涉及的方法
			costCenterMap.forEach((k,v) -> {
				costAgentSet.addAll(v);
			});
			costAgentList.addAll(costAgentSet);

			List<DynamicObject> inProList = new ArrayList<>();
			// With no custom cost agents, the old values are already deleted, and the message
			// reports zero records.
			if (costAgentList == null || costAgentList.isEmpty()){
				return genInfoMsg(inProList);
			}

			DataSet dataSet = null;
			//调用获取标准值方法
			MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
			//获得各个标准的标准值列表
			try {
				// Any failure is logged and rethrown unchecked; the finally block still releases
				// the mutex.
				dataSet = mfgfeeAllocHelper.getCostdriverStdVal(orgId, costAccountId, period, "aca", costAgentList, false);
			}catch (Exception e){
				LOGGER.error("自定义在产品分配标准值计算失败", e);
				throw new RuntimeException(e);
			}

			DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("cad_inproallocstdval");
			if (dataSet != null){
				// A row is kept only if its cost center's set holds its driver. With the map {C1:
				// {A, B}}, row (C1, A) is kept, (C2, A) is dropped because C2 has no entry, and
				// (C1, D) is dropped.
				dataSet.forEach(x->{
					//成本中心
					Long costcenter = x.getLong("costcenter");
					//成本动因
					Long costdriver = x.getLong("costdriver");
					//在产品分配标准对应成本中心下涉及到的方法
					Set<Long> costdriverIds = costCenterMap.get(costcenter);

					//动因id是在产品分配标准中的动因id
					if (costdriverIds == null || !costdriverIds.contains(costdriver)){
						return;
					}
					DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
					//产品
					Long costobject = x.getLong("costobject");
					//标准值
					BigDecimal value = x.getBigDecimal("value");

					dynamicObject.set("costdriver",costdriver);
					dynamicObject.set("costobject",costobject);
					dynamicObject.set("allocvalue",value);
					dynamicObject.set("costcenter",costcenter);
					// One method per cost center, taken from the shared map as last written by
					// queryProAllocStd.
					dynamicObject.set("calmethod",costcenterCalMap.get(costcenter));
					dynamicObject.set(ORG,orgId);
					dynamicObject.set(COSTACCOUNT, costAccountId);
					dynamicObject.set(PERIOD,period);
					dynamicObject.set("sourcetype", sourcetype);
					dynamicObject.set("creator", RequestContext.get().getCurrUserId());

					inProList.add(dynamicObject);
				});


				// One code-rule number is requested per record and assigned in list order, so the
				// array length must match the list size.
				if (!CadEmptyUtils.isEmpty(inProList)) {
					// 生成billno
					String[] numberArr = CodeRuleServiceHelper.getBatchNumber("cad_inproallocstdval", BusinessDataServiceHelper.newDynamicObject("cad_inproallocstdval"), "", inProList.size());
					int i = 0;
					for (DynamicObject dyn : inProList) {
						dyn.set("billno", numberArr[i++]);
					}
					DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_inproallocstdval");
					SaveServiceHelper.save(type, inProList.toArray());

				}
			}

			LOGGER.info("自定义在产品分配标准-计算结束，耗时：{}",(System.currentTimeMillis()-start));
			// The count comes from the built list, which stays empty when the value query returned
			// no dataset.
			return genInfoMsg(inProList);
		} finally {
			//解锁
			if (StringUtils.isEmpty(lockErrStr)) {
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALCULATE, costAccountId);
            }
		}
	}


	/**
	 * Fills the localized success template with the number of records; for example, 12 saved
	 * records give the template with 12 inserted.
	 */
	private static String genInfoMsg(List<DynamicObject> inProList) {
		int sucSize=0;
		int failSize=0;
		StringBuilder errMsg = new StringBuilder();
		StringBuilder infoMsg = new StringBuilder();

		if (sucSize > 0 || failSize == 0) {
			String info = String.format(ResManager.loadKDString("引入成功%s条数据。", "InproAlloStdValListHelper_0", "macc-cad-business", new Object[0]), inProList.size());
			infoMsg.append(info);
		}

		if (failSize > 0) {
			String info = String.format(ResManager.loadKDString("引入失败%s条数据。", "InproAlloStdValListHelper_1", "macc-cad-business", new Object[0]), inProList.size());
			infoMsg.append(info);
			infoMsg.append(errMsg);
		}

		return infoMsg.toString();
	}


	/**
	 * Removes every record for the org, cost account and period together, whatever its source
	 * type.
	 */
	private static void deleteInPro(Long org,Long costAccount,Long period) {
		// cad_inproallocstdval
		QFilter orgFilter = new QFilter(ORG,"=",org);
		QFilter costAccountFilter = new QFilter(COSTACCOUNT,"=",costAccount);
		QFilter periodFilter = new QFilter(PERIOD,"=",period);

		DeleteServiceHelper.delete("cad_inproallocstdval", new QFilter[]{orgFilter,costAccountFilter,periodFilter});
	}


	/**
	 * 查询自定义在产品分配标准单据的方法清单
	 *
	 * @param orgId
	 * @param costAccountId
	 * @return
	 */
	private static Map<Long,Set<Long>> queryProAllocStd(Long orgId, Long costAccountId) {
		// Only entries with effectstatus "1" and billstatus "C" take part.
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("costaccount",QCP.equals,costAccountId);
		filter.and("effectstatus", QCP.equals, "1");
		filter.and("billstatus", QCP.equals, "C");

		// Each row carries both entry fields (costdriver, costagent, calmethod) and sub-entry
		// fields (the detail columns), and the loop below checks the two groups independently.
		DataSet ds = QueryServiceHelper.queryDataSet("proallocstd",
				"aca_proallocstd",
				"costaccount," +
						"allocentry.costcenter costcenter," +
						"allocentry.costdriver costdriver," +
						"allocentry.costagent costagent," +
						"allocentry.calmethod calmethod," +
						"allocentry.productsubentry.costdriverdetail costdriverdetail," +
						"allocentry.productsubentry.costagentdetail costagentdetail," +
						"allocentry.productsubentry.calmethoddetail calmethoddetail",
				filter.toArray(), null);

		Set<Long> hasStdCostcenters = Sets.newHashSetWithExpectedSize(10);
		// <成本中心，方法>
		Map<Long, Set<Long>> customCostcenters = Maps.newHashMapWithExpectedSize(10);
		Long zero = 0L;
		for (Row row : ds) {
			Long costcenter = row.getLong("costcenter");
			String calmethod = row.getString("calmethod");
			// A missing cost center is stored under key 0, which stands for entries without their
			// own center and is resolved after the loop.
			if (costcenter == null) {
				costcenter = zero;
			}
			// Centers that pass the emptiness check count as having their own standard and are
			// excluded from the key-0 fallback below.
			if (!CadEmptyUtils.isEmpty(costcenter)){
				hasStdCostcenters.add(costcenter);
			}
			String costdriver = row.getString("costdriver");
			String costdriverdetail = row.getString("costdriverdetail");
			// An entry driver of "6" adds costagent with the entry calmethod, and a sub-entry
			// driver of "6" adds costagentdetail with calmethoddetail. Both can add to the same
			// center's set, and the calc method map keeps whichever was put last.
			if ("6".equals(costdriver)) {
				Long costagent = row.getLong("costagent");
				if (!CadEmptyUtils.isEmpty(costagent)) {
					customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<Long>()).add(costagent);
					costcenterCalMap.put(costcenter, calmethod);
				}
			}
			if ("6".equals(costdriverdetail)) {
				Long costagentdetail = row.getLong("costagentdetail");
				String calmethoddetail = row.getString("calmethoddetail");
				if (!CadEmptyUtils.isEmpty(costagentdetail)) {
					customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<Long>()).add(costagentdetail);
					costcenterCalMap.put(costcenter, calmethoddetail);
				}
			}
		}

		// 未指定成本中心的方法，分配给组织下其余未单独设置标准的成本中心
		if(customCostcenters.containsKey(zero)){
			List<Long> costCenterIds=CostCenterHelper.getCostCenterByOrg(orgId,new Long[]{4L});
			Set<Long> costValue=customCostcenters.remove(zero);
			String calmethod = costcenterCalMap.remove(zero);
			costCenterIds.removeAll(hasStdCostcenters);

			for(Long costcenter:costCenterIds){
				customCostcenters.put(costcenter, costValue);
				costcenterCalMap.put(costcenter, calmethod);
			}
		}

		// The returned keys are real cost center ids, since key 0 has been replaced by the centers
		// it stands for.
		return customCostcenters;
	}

}
