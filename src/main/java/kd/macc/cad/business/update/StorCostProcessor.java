/*
 * Builds the storage-cost rows of a cost-update confirmation bill and pushes price changes to the
 * inventory-costing service CalCostUpdateService (fi/cal). getMaterialQty asks the service for
 * stock quantities of the bill's keycol dimensions, and getStorMatInfos groups them by cost center
 * and by warehouse under a seven-part material key. genStorageCostInfo prices those quantities at
 * the old and new prices. updateStorCost matches the stock keys to the bill's entries and sends
 * only the changed prices through updateCost. Several private methods read the cost type from
 * updateBill's targetcosttype, so the public multi-type methods set it to each attached type in
 * turn and then restore it.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Holds no state besides the logger; every method works on the bills passed in, and the public
 * multi-type methods change updateBill's targetcosttype while they run.
 */
public class StorCostProcessor {

	private Log logger = LogFactory.getLog(StorCostProcessor.class);

	/**
	 * 加载库存页签
	 *
	 * @param updateBill      成本更新单
	 * @param establishedBill 成本更新确认单
	 */
	public void genStorageCostInfo(DynamicObject updateBill, DynamicObject establishedBill) {
		logger.info("加载库存页签");
		// Both entry collections are emptied first, so the main target cost type and every
		// attached one append into collections holding no rows from an earlier load.
		DynamicObjectCollection storageDataColl = establishedBill.getDynamicObjectCollection("acctentry");
		storageDataColl.clear();
		DynamicObjectCollection acctDataColl = establishedBill.getDynamicObjectCollection("storagecostentry");
		acctDataColl.clear();
		// The private overload fills the first collection with rows per accounting org and cost
		// center, and the second with rows per warehouse.
		genStorageCostInfo(updateBill, establishedBill, storageDataColl, acctDataColl);

		// targetcosttype is swapped for each attached type because the private overload and
		// getMaterialQty read the cost type id from updateBill; the original value is put back
		// after the loop.
		DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
		DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
		for (DynamicObject attachTargetCostType : attachTargetCostTypes){
			updateBill.set("targetcosttype",attachTargetCostType.getDynamicObject("fbasedataid"));
			genStorageCostInfo(updateBill, establishedBill, storageDataColl, acctDataColl);
		}
		updateBill.set("targetcosttype", originalTargetCostType);
		// Rows were filled with ids only, through the _id properties, so referenced objects are
		// loaded once after every cost type has been processed.
		BusinessDataServiceHelper.loadRefence(storageDataColl.toArray(new DynamicObject[0]), storageDataColl.getDynamicObjectType());
		BusinessDataServiceHelper.loadRefence(acctDataColl.toArray(new DynamicObject[0]), acctDataColl.getDynamicObjectType());
	}

	/**
	 * Appends rows for the cost type currently in updateBill.targetcosttype; adds nothing when the
	 * service reports no stock or the bill has no entries for that cost type.
	 */
	private void genStorageCostInfo(DynamicObject updateBill, DynamicObject establishedBill, DynamicObjectCollection storageDataColl, DynamicObjectCollection acctDataColl) {
		List<Map<String, Map<String, BigDecimal>>> storageDatas = getStorMatInfos(updateBill, establishedBill);
		if (CadEmptyUtils.isEmpty(storageDatas)) {
			logger.info("storageDatas 为空");
			return;
		}
		// Every cost amount below is rounded half up to this scale, taken from the source cost
		// type's currency.
		int amtprecision = establishedBill.getInt("srccosttype.currency.amtprecision");
		// 过滤目标成本类型对应的物料
		DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
		List<DynamicObject> matCostInfos = new ArrayList<>(entrys.size());
		for (DynamicObject entry : entrys) {
			// 记录本次需要更新的物料维度
			if (targetCostTypeId.equals(entry.getLong("costtype.id"))) {
				matCostInfos.add(entry);
			}
		}
		if (CadEmptyUtils.isEmpty(matCostInfos)) {
			return;
		}
		// keycolid_id : Map<element@subelement,oldprice@newprice>
		Map<Long, Map<String, String>> matCostInfosMap = new HashMap<>();

		// 一个维度下存在一个物料的多个要素
		for (DynamicObject matCostInfo : matCostInfos) {
			Long keyColId = matCostInfo.getLong("keycolid.id");
			// Stock rows are joined to entries by keycol id, so an entry without one can never
			// match and is only logged.
			if (CadEmptyUtils.isEmpty(keyColId)) {
				logger.info(String.format("确认单物料=%s，子要素=%s存在keycolid为空", matCostInfo.getString("material.id"), matCostInfo.getString("subelement.id")));
				continue;
			}
			// stringConvert maps a null or empty id to "0", so the key always has two parts;
			// element 101 with no subelement gives "101@0".
			String elementKey = stringConvert(matCostInfo.getString("element.id")) + "@" + stringConvert(matCostInfo.getString("subelement.id"));
			String oldprice = matCostInfo.getString("oldprice");
			String newprice = matCostInfo.getString("newprice");

			if (!matCostInfosMap.containsKey(keyColId)) {
				Map<String, String> matElementsCostInfosMap = new HashMap<>();
				matElementsCostInfosMap.put(elementKey, oldprice + "@" + newprice);
				matCostInfosMap.put(keyColId, matElementsCostInfosMap);
			} else {
				Map<String, String> matElementsCostInfosMap = matCostInfosMap.get(keyColId);
				String val = matElementsCostInfosMap.get(elementKey);
				if (val == null) {
					matElementsCostInfosMap.put(elementKey, oldprice + "@" + newprice);
				} else {
					String[] vals = val.split("@");
					// A stored value that does not split into exactly two parts is logged, and
					// this entry is skipped, leaving the stored value unchanged.
					if (vals.length != 2) {
						logger.info(String.format("新旧单价异常 %s", String.join(",", vals)));
						continue;
					}
					BigDecimal oldPrice = new BigDecimal(oldprice).add(new BigDecimal(vals[0]));
					BigDecimal newPrice = new BigDecimal(newprice).add(new BigDecimal(vals[1]));

					matElementsCostInfosMap.put(elementKey, oldPrice + "@" + newPrice);
				}
			}
		}

		// seq numbers the cost-center rows from 0 in HashMap iteration order; each call for
		// another cost type starts again from 0.
		int seq = 0;
		// Index 0 is keyed by accounting org@cost center, and its inner keys are the seven-part
		// material keys with their quantities.
		Map<String, Map<String, BigDecimal>> acctDatas = storageDatas.get(0);
		for (String costAccountKey : acctDatas.keySet()) {
			String[] costAccountKeyStrs = costAccountKey.split("@");// 核算组织@成本中心
			Map<String, BigDecimal> matQtyInfos = storageDatas.get(0).get(costAccountKey);
			for (Entry<String, BigDecimal> entrySet : matQtyInfos.entrySet()) {
				String[] matKeyStrs = entrySet.getKey().split("@");// 物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号
				// getKeyColId resolves the seven-part stock key back to a keycol id, which is how
				// stock quantities are joined to the entries collected above.
				Long keyColId = getKeyColId(matKeyStrs);
				logger.info(String.format("entrySet.getKey()：%s，keycolId=%s", entrySet.getKey(), keyColId));
				BigDecimal qty = entrySet.getValue();

				Map<String, String> matElementCostinfos = matCostInfosMap.get(keyColId);
				// Stock of a dimension that has no entry for this cost type on the bill produces
				// no rows.
				if (matElementCostinfos == null) {
					continue;
				}

				// One row is written per element@subelement pair, so a stock line whose keycol has
				// three elements yields three rows with the same quantity.
				for (Entry<String, String> entry : matElementCostinfos.entrySet()) {
					String[] matElementKeyStrs = entry.getKey().split("@");// 要素@子要素
					String[] prices = entry.getValue().split("@");
					BigDecimal oldprice = new BigDecimal(prices[0]);
					BigDecimal newprice = new BigDecimal(prices[1]);

					DynamicObject storageDataEntity = storageDataColl.addNew();
					storageDataEntity.set("seq", seq++);
					storageDataEntity.set("acctaccountorg_id", Long.valueOf(costAccountKeyStrs[0]));// 核算组织
					storageDataEntity.set("acctcostaccount_id", Long.valueOf(costAccountKeyStrs[1]));// 成本中心
					storageDataEntity.set("acctmaterial_id", Long.valueOf(matKeyStrs[0]));// 物料
					storageDataEntity.set("acctmatversion_id", Long.valueOf(matKeyStrs[1]));// 物料版本
					storageDataEntity.set("acctauxprop_id", Long.valueOf(matKeyStrs[2]));// 辅助属性
					storageDataEntity.set("acctkeycolid_id", keyColId);// 补充维度
					storageDataEntity.set("acctelement_id", Long.valueOf(matElementKeyStrs[0]));// 要素
					storageDataEntity.set("acctsubelement_id", Long.valueOf(matElementKeyStrs[1]));// 子要素
					storageDataEntity.set("acctnewprice", newprice);// 新单价
					storageDataEntity.set("acctoldprice", oldprice);// 旧单价
					storageDataEntity.set("acctqty", qty);// 数量

					// Each cost is rounded before the difference is taken: qty 10, new price
					// 1.2345, old price 1.2 and precision 2 give 12.35 and 12.00, so the diff is
					// 0.35.
					BigDecimal acctnewcost = qty.multiply(newprice).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);// 新成本
					BigDecimal acctoldcost = qty.multiply(oldprice).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);// 旧成本
					storageDataEntity.set("acctnewcost", acctnewcost);
					storageDataEntity.set("acctoldcost", acctoldcost);
					storageDataEntity.set("acctdiffcost", acctnewcost.subtract(acctoldcost)); // 差额

				}
			}
		}

		// Index 1 holds the same quantities split further by warehouse; this loop mirrors the one
		// above but writes to the second collection with its own counter seq2.
		Map<String, Map<String, BigDecimal>> warehouseDatas = storageDatas.get(1);
		// 核算组织@成本中心@仓库 物料明细数量
		int seq2 = 0;
		for (String costAccountKey : warehouseDatas.keySet()) {
			String[] costAccountKeyStrs = costAccountKey.split("@");// 核算组织@成本中心@仓库
			Map<String, BigDecimal> matQtyInfos = storageDatas.get(1).get(costAccountKey);
			for (Entry<String, BigDecimal> entry : matQtyInfos.entrySet()) {
				String[] matKeyStrs = entry.getKey().split("@");// 物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号
				Long keyColId = getKeyColId(matKeyStrs);
				BigDecimal qty = entry.getValue();

				Map<String, String> matElementCostinfos = matCostInfosMap.get(keyColId);
				if (matElementCostinfos == null) {
					continue;
				}

				for (Entry<String, String> entrySet : matElementCostinfos.entrySet()) {
					String[] matElementKeyStrs = entrySet.getKey().split("@");// 要素@子要素
					String[] prices = entrySet.getValue().split("@");
					BigDecimal oldprice = new BigDecimal(prices[0]);
					BigDecimal newprice = new BigDecimal(prices[1]);

					DynamicObject storageDataEntity = acctDataColl.addNew();
					storageDataEntity.set("seq", seq2++);
					storageDataEntity.set("accountorg_id", Long.valueOf(costAccountKeyStrs[0]));
					storageDataEntity.set("costaccount_id", Long.valueOf(costAccountKeyStrs[1]));
					storageDataEntity.set("warehouse_id", Long.valueOf(costAccountKeyStrs[2]));
					storageDataEntity.set("stormaterial_id", Long.valueOf(matKeyStrs[0]));// 物料
					storageDataEntity.set("stormatverisoin_id", Long.valueOf(matKeyStrs[1]));// 物料版本
					storageDataEntity.set("storauxprop_id", Long.valueOf(matKeyStrs[2]));// 辅助属性
					storageDataEntity.set("storkeycolid_id", keyColId);
					storageDataEntity.set("storelement_id", Long.valueOf(matElementKeyStrs[0]));
					storageDataEntity.set("storsubelement_id", Long.valueOf(matElementKeyStrs[1]));
					storageDataEntity.set("stornewprice", newprice);
					storageDataEntity.set("storoldprice", oldprice);
					storageDataEntity.set("qty", qty);

					// Warehouse rows are rounded one by one, so their costs can differ by rounding
					// from the cost-center row for the same material.
					BigDecimal newcost = qty.multiply(newprice).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
					BigDecimal oldcost = qty.multiply(oldprice).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
					storageDataEntity.set("newcost", newcost);
					storageDataEntity.set("oldcost", oldcost);
					storageDataEntity.set("diffcost", newcost.subtract(oldcost));
				}
			}
		}
	}

	/**
	 * 按目标成本类型及附加目标成本类型更新存货核算成本
	 *
	 * @param updateBill
	 * @param establishedBill
	 * @return 目标成本类型的更新结果
	 */
	public Tuple<Boolean, String> updateStorCostByMul(DynamicObject updateBill, DynamicObject establishedBill) {
		// The returned tuple comes from this first call for the bill's own target cost type; the
		// calls for attached types below do not change it.
		Tuple<Boolean, String> result = updateStorCost(updateBill, establishedBill);
		// Uses the same swap-and-restore of targetcosttype as genStorageCostInfo, so each
		// updateStorCost call reads the attached type's id.
		DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
		DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
		for (DynamicObject attachTargetCostType : attachTargetCostTypes){
			updateBill.set("targetcosttype",attachTargetCostType.getDynamicObject("fbasedataid"));
			updateStorCost(updateBill, establishedBill);
		}
		updateBill.set("targetcosttype", originalTargetCostType);
		return result;
	}

	/**
	 * Collects the price changes for the current target cost type and sends them through
	 * updateCost; returns (TRUE, null) on success or when there is no stock, otherwise the failure
	 * tuple from isSuccess.
	 */
	private Tuple<Boolean, String> updateStorCost(DynamicObject updateBill, DynamicObject establishedBill) {
		// 所有物料信息
		Map<String, Set<Map<String, Object>>> matCostInfoMap = new HashMap<>();
		// 过滤目标成本类型对应的物料
		Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
		DynamicObjectCollection matCostInfos = establishedBill.getDynamicObjectCollection("costupdateentry");
		List<DynamicObject> entrys = new ArrayList<>(matCostInfos.size());
		for (DynamicObject matCostInfo : matCostInfos) {
			if (targetCostTypeId.equals(matCostInfo.getLong("costtype.id"))) {
				entrys.add(matCostInfo);
			}
		}

		List<Long> keyColIds = new ArrayList<>(entrys.size());
		// getAuxptyAndKeyCol fills keyColIds as a side effect and returns, per material id,
		// whether the material uses aux properties none of which affect price.
		Map<Long, Boolean> matAuxptyInfo = getAuxptyAndKeyCol(entrys, keyColIds);
		logger.info(String.format("更新核算成本到存货核算系统 keycolids:%s", keyColIds));
		// 根据补充维度获取项目、跟踪号、配置编码、批号
		Map<Long, Map<String, Object>> dimensions = getDimensionByKeyColIds(keyColIds);

		for (DynamicObject entry : entrys) {
			Map<String, Object> matcostInfosMap = new HashMap<>();
			matcostInfosMap.put("materialid", entry.getLong("material.id"));// 物料
			// A null id becomes 0, so every map sent to the service carries a number for each
			// dimension.
			matcostInfosMap.put("matverisoinid", entry.getString("matversion.id") == null ? 0L : entry.getLong("matversion.id"));// 物料版本
			matcostInfosMap.put("auxpropid", entry.getString("auxprop.id") == null ? 0L : entry.getLong("auxprop.id"));// 辅助属性
			matcostInfosMap.put("elementid", entry.getString("element.id") == null ? 0L : entry.getLong("element.id"));// 要素
			matcostInfosMap.put("subelementid", entry.getString("subelement.id") == null ? 0L : entry.getLong("subelement.id"));// 子要素
			matcostInfosMap.put("oldprice", entry.getBigDecimal("oldprice"));// 旧单价
			matcostInfosMap.put("newprice", entry.getBigDecimal("newprice"));// 新单价

			Long keyColId = entry.getLong("keycolid.id");
			// getOrDefault gives an empty map for an unknown keycol, so the dimension.get calls
			// below read null and fall back to "0".
			Map<String, Object> dimension = dimensions.getOrDefault(keyColId, new HashMap<>());
			if(!CadEmptyUtils.isEmpty(dimension)){
				matcostInfosMap.putAll(dimension);
			}
			// The key must equal the one getStorMatInfos builds from service results; material 5
			// with no version, aux property, dimensions or lot gives "5@0@0@0@0@0@ ".
			StringBuilder matKey = new StringBuilder();// 物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号
			matKey.append(entry.getString("material.id")).append("@");
			matKey.append(entry.getString("matversion.id") == null ? "0" : entry.getString("matversion.id")).append("@");
			matKey.append(entry.getString("auxprop.id") == null ? "0" : entry.getString("auxprop.id")).append("@");
			matKey.append(dimension.get("configuredcode") == null ? "0" : dimension.get("configuredcode")).append("@");
			matKey.append(dimension.get("tracknumber") == null ? "0" : dimension.get("tracknumber")).append("@");
			matKey.append(dimension.get("project") == null ? "0" : dimension.get("project")).append("@");
			// The single space for an empty lot keeps the last part non-empty, so split("@") still
			// yields seven parts; an empty trailing part would be dropped.
			matKey.append(dimension.get("lot") == null || CadEmptyUtils.isEmpty(dimension.get("lot").toString()) ? " " : dimension.get("lot"));

			String matKeyStr = matKey.toString();
			// Several entries, one per element and subelement, share a material key, so each key
			// maps to a set of entry maps.
			if (!matCostInfoMap.containsKey(matKeyStr)) {
				Set<Map<String, Object>> matcostInfosSet = new HashSet<>();
				matcostInfosSet.add(matcostInfosMap);
				matCostInfoMap.put(matKeyStr, matcostInfosSet);
			} else {
				Set<Map<String, Object>> matcostInfosSet = matCostInfoMap.get(matKeyStr);
				matcostInfosSet.add(matcostInfosMap);
			}
		}
		if (!matCostInfoMap.isEmpty()) {
			logger.info(String.format("更新核算成本到存货核算系统 matCostInfoMap.keyset:%s", matCostInfoMap.keySet()));
		}
		// 需要更新的数据
		Set<Map<String, Object>> costAllMatCostInfoSet = new HashSet<>();
		// 物料库存信息
		List<Map<String, Map<String, BigDecimal>>> storageDatas = getStorMatInfos(updateBill, establishedBill);
		if (CadEmptyUtils.isEmpty(storageDatas)) {
			return new Tuple<Boolean, String>(Boolean.TRUE, null);
		}
		// Quantities are merged across accounting orgs and cost centers, so each seven-part stock
		// key appears once below wherever it is held.
		Map<String, Map<String, BigDecimal>> storageData = storageDatas.get(0);
		// 核算组织@成本中心
		// <物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号,数量 >
		Map<String, BigDecimal> matTotalQtyInfosMap = new HashMap<>(16);
		for (Entry<String, Map<String, BigDecimal>> entry : storageData.entrySet()) {
			Map<String, BigDecimal> matQtyInfos = entry.getValue();
			for (Entry<String, BigDecimal> entrySet : matQtyInfos.entrySet()) {
				BigDecimal qty = entrySet.getValue();
				String key = entrySet.getKey();

				if (!matTotalQtyInfosMap.containsKey(key)) {
					matTotalQtyInfosMap.put(key, qty);
				} else {
					matTotalQtyInfosMap.put(key, matTotalQtyInfosMap.get(key).add(qty));
				}
			}
		}

		// 物料主数据需要更新的信息map
		for (String matKey : matTotalQtyInfosMap.keySet()) {
			// With no exact match, a second match that ignores the aux property is tried only for
			// materials whose aux properties all leave price unaffected; a null from getMatKey
			// means no such fallback.
			Set<Map<String, Object>> matCostInfosSet = matCostInfoMap.get(matKey);
			if (matCostInfosSet == null) {
				String newMatKey = getMatKey(matKey, matAuxptyInfo);
				if(StringUtils.isEmpty(newMatKey)){
					continue;
				}
				// Returns the first entry set whose key agrees on every part except index 2; when
				// several aux variants exist, which one comes first follows HashMap order.
				matCostInfosSet = getMatCostInfosIgnoreAux(matCostInfoMap, matKey);
				if (matCostInfosSet == null) {
					continue;
				}
			}

			for (Map<String, Object> currMatCostInfoMap : matCostInfosSet) {
				BigDecimal oldPrice = new BigDecimal(currMatCostInfoMap.get("oldprice").toString());
				BigDecimal newPrice = new BigDecimal(currMatCostInfoMap.get("newprice").toString());
				// Only real price changes are sent; an entry whose old and new prices compare
				// equal, such as 1.50 and 1.5, is left out.
				if (oldPrice.compareTo(newPrice) != 0) {
					// For aux-insensitive materials the stock's aux property replaces the entry's,
					// so the change targets the variant held in stock; for other materials
					// getAuxptyId gives null and the entry keeps its own.
					Long auxptyId = getAuxptyId(matKey, matAuxptyInfo);
					if (auxptyId != null) {
						currMatCostInfoMap.put("auxpropid", auxptyId);
					}
					currMatCostInfoMap.put("oldprice", oldPrice);
					currMatCostInfoMap.put("newprice", newPrice);
					currMatCostInfoMap.put("updatebillid", updateBill.getLong("id"));// 成本更新单id
					currMatCostInfoMap.put("effectdate", establishedBill.getDate("effecttime"));// 成本更新确认单生效日期
					costAllMatCostInfoSet.add(currMatCostInfoMap);
				}
			}
		}
		logger.info(String.format("更新核算成本到存货核算系统 costAllMatCostInfoSet:%s", costAllMatCostInfoSet));
		// updateCalCost returns null when the call throws, and isSuccess turns that into a failure
		// tuple.
		Object result = updateCalCost(updateBill, costAllMatCostInfoSet);

		Tuple<Boolean, String> statu = isSuccess("updateCost", result);
		if (Boolean.FALSE.equals(statu.item1)) {
			return statu;
		} else {
			return new Tuple<Boolean, String>(Boolean.TRUE, null);
		}
	}

	/**
	 * Passes the cost type id and the change set to CalCostUpdateService.updateCost as positional
	 * arguments; an exception is logged and yields null.
	 */
	private Object updateCalCost(DynamicObject updateBill, Set<Map<String, Object>> costAllMatCostInfoSet) {
		// 获取调用微服务需要的参数
		Long costTypeId = updateBill.getLong("targetcosttype.id");// 成本类型的id

		Object[] calcParam = new Object[]{costTypeId, costAllMatCostInfoSet};
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService", "updateCost",
					calcParam);
		} catch (Exception ex) {
			logger.error(ex);
		}
		return result;
	}

	/**
	 * 调用CalCostUpdateService微服务-->停止同步业务单据
	 *
	 * @param updatebill
	 * @param establishedBill
	 * @param effectTime
	 */
	public ThreeTuple<Boolean, Date, String> stopSyncBizBill(DynamicObject updatebill, DynamicObject establishedBill, Date effectTime) {
		// 获取调用微服务需要的参数
		Long costTypeId = updatebill.getLong("targetcosttype.id");// 成本类型的id
		DynamicObjectCollection costUpdateEntrys = establishedBill.getDynamicObjectCollection("costupdateentry"); // 成本更新信息
		Set<Long> matIds = new HashSet<>(costUpdateEntrys.size());
		costUpdateEntrys.forEach(p -> matIds.add(p.getLong("material.id")));

		// Only materials that already have a cad_matcostinfo record for this cost type matter;
		// with none, success is returned with the given effect time and the service is not called.
		QFilter[] filters = new QFilter[]{new QFilter("costtype", "=", costTypeId), new QFilter("material", "in", matIds)};
		DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_matcostinfo", "material", filters);
		if (matCostInfos.isEmpty()) {
			// 不存在就表示可以直接提交
			return new ThreeTuple<Boolean, Date, String>(Boolean.TRUE, effectTime, null);
		}

		// matIds is reused and now holds only the materials found by the query.
		matIds.clear();
		matCostInfos.forEach(p -> matIds.add(p.getLong("material")));

		Object[] calcParam = new Object[]{costTypeId, matIds};
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService", "stopSyncBizBill",
					calcParam);
		} catch (Exception ex) {
			logger.error(ex);
		}
		if (result == null) {
			return new ThreeTuple<Boolean, Date, String>(Boolean.FALSE, null, "stopSyncBizBill result = null");
		}
		// The reply map carries result ("1" on success), msg, and time as a millisecond timestamp
		// in string form.
		Map<String, Object> resultMap = (Map<String, Object>) result;
		writeResultLog("stopSyncBizBill", resultMap);
		String msg = (String) resultMap.get("msg");

		String strTime = (String) resultMap.get("time");
		if (strTime == null) {
			return new ThreeTuple<Boolean, Date, String>(Boolean.FALSE, null, msg);
		}
		// A non-numeric time string makes Long.valueOf throw, and that exception is not caught in
		// this method.
		Long time = Long.valueOf(strTime);
		Date dateTime = null;
		if (time != null) {
			Date date = new Date(time);
			// Pattern "S" formats the milliseconds, 0 to 999, and the format/parse round trip
			// drops them; 10:15:30.734 becomes 10:15:30 with s = 734, and because s >= 500 that
			// value is then passed to DateUtils.getLastSecond with -1.
			DateFormat simpleDateFormat = new SimpleDateFormat("S");
			int s = Integer.parseInt(simpleDateFormat.format(date));
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				dateTime = dateFormat.parse(dateFormat.format(date));
				if (s >= 500) {
					dateTime = DateUtils.getLastSecond(dateTime, -1);
				}
			} catch (ParseException e) {
				logger.error("stopSyncBizBill时间转换出错：" + e.getMessage());
			}
		}
		// Success needs both result "1" and a parsed time; a parse failure falls through to FALSE
		// with the service's msg.
		if ("1".equals(resultMap.get("result")) && dateTime != null) {
			return new ThreeTuple<Boolean, Date, String>(Boolean.TRUE, dateTime, null);
		} else {
			return new ThreeTuple<Boolean, Date, String>(Boolean.FALSE, null, msg);
		}
	}

	/**
	 * 开放同步业务单据
	 *
	 * @param establishedBill
	 * @param failKeycolIds
	 */
	public Tuple<Boolean, String> startSyncBizBill(DynamicObject establishedBill, Set<Long> failKeycolIds) {
		Set<Long> matIds = new HashSet<>(10);
		// Materials of the failed keycols are looked up in cad_keycol and sent with the bill's own
		// materials; a null or empty failKeycolIds sends only the bill's materials.
		if (!CadEmptyUtils.isEmpty(failKeycolIds)) {
			QFilter filter = new QFilter("id", "in", failKeycolIds);
			DataSet keycolDataSet = QueryServiceHelper.queryDataSet("startSyncBizBill", "cad_keycol", "material",
					new QFilter[]{filter}, null);
			while (keycolDataSet.hasNext()) {
				Row row = keycolDataSet.next();
				if (row == null) {
					continue;
				}
				Long material = row.getLong("material");
				matIds.add(material);
			}
		}

		// getCalcParam reads the cost type from establishedBill's targetcosttype, not from an
		// update bill.
		Object[] calcParam = getCalcParam(establishedBill, matIds);
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService", "startSyncBizBill",
					calcParam);
		} catch (Exception ex) {
			logger.error(ex);
		}
		return isSuccess("startSyncBizBill", result);
	}

	/**
	 * Returns {costTypeId, material ids}, taking every costupdateentry material whatever its cost
	 * type, plus addMatIds.
	 */
	private Object[] getCalcParam(DynamicObject establishedBill, Set<Long> addMatIds) {
		// 获取调用微服务需要的参数
		Long costTypeId = establishedBill.getLong("targetcosttype.id");// 成本类型的id
		DynamicObjectCollection matCostInfos = establishedBill.getDynamicObjectCollection("costupdateentry"); // 成本更新信息
		Set<Long> matIds = new HashSet<>(10);
		matCostInfos.forEach(p -> matIds.add(p.getLong("material.id")));

		if (!CadEmptyUtils.isEmpty(addMatIds)) {
			matIds.addAll(addMatIds);
		}
		return new Object[]{costTypeId, matIds};
	}

	/**
	 * @param updateBill
	 * @param establishedBill
	 * @return List<Map<维度key, 物料Map>> [0: 核算组织@成本中心, 1: 核算组织@成本中心@仓库; 物料Map:
	 *         物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号,数量]
	 */
	private List<Map<String, Map<String, BigDecimal>>> getStorMatInfos(DynamicObject updateBill, DynamicObject establishedBill) {
		// 核算组织@成本中心
		// <物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号,数量 >
		Map<String, Map<String, BigDecimal>> matCostaccountInfoMap = new HashMap<>();
		// 核算组织@成本中心@仓库
		Map<String, Map<String, BigDecimal>> matWarehouseInfoMap = new HashMap<>();
		// getMaterialQty returns null when there are no dimensions, when the call fails or when
		// the result is "0"; each case yields an empty list, which callers test before reading
		// index 0 or 1.
		Map resultMap = getMaterialQty(updateBill, establishedBill);
		if (resultMap == null) {
			logger.info("获取存货服务getMaterialQty为空");

			return new ArrayList<>(1);
		}
		// Each element of resultset is one stock line with material, dimension, org, cost center,
		// warehouse and qty fields.
		Set<Map<String, Object>> matQtyInfoMap = (HashSet<Map<String, Object>>) resultMap.get("resultset");
		if (CadEmptyUtils.isEmpty(matQtyInfoMap)) {
			return new ArrayList<>(1);
		}
		for (Map<String, Object> matQtyInfo : matQtyInfoMap) {
			StringBuilder sg = new StringBuilder();
			// Builds the seven-part key used across this class; lot must be present because
			// toString is called on it, and an empty lot becomes a single space.
			sg.append(matQtyInfo.get("materialid")).append("@").append(matQtyInfo.get("matverisoinid")).append("@")
					.append(matQtyInfo.get("auxpropid")).append("@")
					.append(matQtyInfo.get("configuredcode")).append("@").append(matQtyInfo.get("tracknumber"))
					.append("@").append(matQtyInfo.get("project")).append("@")
					.append(StringUtils.isNotEmpty(matQtyInfo.get("lot").toString())
							? matQtyInfo.get("lot")
							: " "); // 物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号
			String matKey = sg.toString();
			// The cost-center key is org@costaccount and the warehouse key extends it, e.g.
			// "1@2@3"; the same quantity is added into both maps.
			String costaccountKey = matQtyInfo.get("accountorgid") + "@";
			 costaccountKey = costaccountKey + matQtyInfo.get("costaccountid");
			String warehouseKey = costaccountKey + "@" + matQtyInfo.get("warehouseid");
			BigDecimal qty = new BigDecimal(matQtyInfo.get("qty").toString());

			// Repeated material keys within one group are summed, so two lines of 4 and 6 give 10.
			if (matCostaccountInfoMap.containsKey(costaccountKey)) {
				Map<String, BigDecimal> matQtyInfosMap = matCostaccountInfoMap.get(costaccountKey);
				if (!matQtyInfosMap.containsKey(matKey)) {
					matQtyInfosMap.put(matKey, qty);
				} else {
					matQtyInfosMap.put(matKey, qty.add(matQtyInfosMap.get(matKey)));
				}
			} else {
				Map<String, BigDecimal> matQtyInfosMap = new HashMap<>();
				matQtyInfosMap.put(matKey, qty);
				matCostaccountInfoMap.put(costaccountKey, matQtyInfosMap);
			}

			if (matWarehouseInfoMap.containsKey(warehouseKey)) {
				Map<String, BigDecimal> matQtyInfosMap = matWarehouseInfoMap.get(warehouseKey);
				if (!matQtyInfosMap.containsKey(matKey)) {
					matQtyInfosMap.put(matKey, qty);
				} else {
					matQtyInfosMap.put(matKey, qty.add(matQtyInfosMap.get(matKey)));
				}
			} else {
				Map<String, BigDecimal> matQtyInfosMap = new HashMap<>();
				matQtyInfosMap.put(matKey, qty);
				matWarehouseInfoMap.put(warehouseKey, matQtyInfosMap);
			}
		}
		logger.info(String.format("获取物料库存信息 matCostaccountInfoMap keyset:%s", matCostaccountInfoMap.keySet()));
		logger.info(String.format("获取物料库存信息 matWarehouseInfoMap keyset:%s", matWarehouseInfoMap.keySet()));

		// Arrays.asList gives a fixed-size list: index 0 by cost center, index 1 by warehouse.
		return Arrays.asList(matCostaccountInfoMap, matWarehouseInfoMap);
	}

	/**
	 * @param updateBill
	 * @param establishedBill
	 * @return 存货服务getMaterialQty的返回结果，未获取到或调用失败时返回null
	 */
	private Map<String, Object> getMaterialQty(DynamicObject updateBill, DynamicObject establishedBill) {
		// The cost type comes from updateBill, so callers get quantities for whichever target type
		// is currently set there.
		Long costTypeId = updateBill.getLong("targetcosttype.id");
		DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		List<Long> keyColIds = new ArrayList<>(entrys.size());
		for (DynamicObject entry : entrys) {
			// 记录本次需要更新的物料维度
			DynamicObject costType = entry.getDynamicObject("costtype");
			// Entries with no cost type or with a different one are skipped.
			if (costType == null || !costTypeId.equals(costType.getLong("id"))) {
				continue;
			}
			keyColIds.add(entry.getLong("keycolid.id"));
		}
		// With no dimensions there is nothing to ask for, and returning null makes getStorMatInfos
		// return an empty list.
		List<Map<String, Object>> dimensions = getQtyByDimensions(keyColIds);
		if (CadEmptyUtils.isEmpty(dimensions)) {
			return null;
		}
		Object[] params = new Object[]{costTypeId, dimensions};
		logger.info("获取getMaterialQty");
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService", "getMaterialQty",
					params);
		} catch (Exception ex) {
			logger.error(ex);
		}
		if (result == null) {
			logger.error("获取getMaterialQty返回值为空");
			return null;
		}
		Map<String, Object> resultMap = (Map<String, Object>) result;
		writeResultLog("getMaterialQty", resultMap);
		// Only an explicit "0" counts as failure; any other result value returns the map.
		if ("0".equals(resultMap.get("result"))) {
			logger.error("获取getMaterialQty失败");
			return null;
		} else {
			return resultMap;
		}
	}

	/**
	 * Turns a raw service reply into (success, message): null gives FALSE with "<method> result =
	 * null", result "1" gives TRUE, and anything else gives FALSE with msg.
	 */
	private Tuple<Boolean, String> isSuccess(String serviceMethod, Object storCalResutl) {
		if (storCalResutl == null) {
			return new Tuple<Boolean, String>(Boolean.FALSE, serviceMethod + " result = null");
		}
		Map<String, Object> resultMap = (Map<String, Object>) storCalResutl;
		writeResultLog(serviceMethod, resultMap);

		if ("1".equals(resultMap.get("result"))) {
			return new Tuple<Boolean, String>(Boolean.TRUE, null);
		} else {
			return new Tuple<Boolean, String>(Boolean.FALSE, (String) resultMap.get("msg"));
		}
	}

	/**
	 * Logs an error for a "0" result that has a msg, then logs the size and content of every
	 * non-null reply.
	 */
	private void writeResultLog(String serviceMethod, Map<String, Object> resultMap) {
		if (resultMap == null) {
			logger.error(String.format("微服务%s 返回结果为空 resultMap = null", serviceMethod));
		} else {
			if ("0".equals(resultMap.get("result")) && resultMap.get("msg") != null) {
				String msg = serviceMethod + "--" + resultMap.get("msg").toString();
				logger.error("存货微服务出错：" + msg);

			}

			logger.info(String.format("微服务%s 返回结果大小：%s 返回值：%s", serviceMethod, resultMap.size(), resultMap));
		}
	}

	/**
	 * 获取物料主数据是否启用辅助属性且辅助属性均不影响价格，并收集补充维度
	 * 
	 * @param entrys
	 *            成本更新确认单物料明细
	 * @param keyColIds
	 *            收集到的补充维度id
	 * @return 返回物料信息<主键Id,是否启用辅助属性且辅助属性均不影响价格>
	 */
	private Map<Long, Boolean> getAuxptyAndKeyCol(List<DynamicObject> entrys, List<Long> keyColIds) {
		Map<Long, Boolean> matAuxptyInfo = new HashMap<>(16);
		for (DynamicObject entry : entrys) {
			DynamicObject mat = entry.getDynamicObject("material");
			// An entry with no material is skipped entirely, so its keycol id is not collected
			// either; a repeated material id overwrites the earlier flag.
			if (mat == null) {
				continue;
			}

			matAuxptyInfo.put(mat.getLong("id"), isAffectPrice(mat));

			Long keyColId = entry.getLong("keycolid.id");
			// Keycol ids that CadEmptyUtils treats as empty are not collected, so
			// getDimensionByKeyColIds never queries them.
			if (!CadEmptyUtils.isEmpty(keyColId)) {
				keyColIds.add(keyColId);
			}
		}

		return matAuxptyInfo;
	}

	/**
	 * TRUE only when the material uses aux properties and no row in auxptyentry has isaffectprice
	 * set; a material without aux properties gives FALSE.
	 */
	private Boolean isAffectPrice(DynamicObject mat) {
		Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
		if (Boolean.TRUE.equals(isUseAuxpty)) {
			DynamicObjectCollection isaffectprice = mat.getDynamicObjectCollection("auxptyentry");
			for (DynamicObject isPrice : isaffectprice) {
				if (isPrice.getBoolean("isaffectprice")) {
					return Boolean.FALSE;
				}
			}

			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * @param matKey
	 *            物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号
	 * @param matAuxptyInfos
	 *            物料信息
	 * @return 物料ID@物料版本主键ID
	 */
	private String getMatKey(String matKey, Map<Long, Boolean> matAuxptyInfos) {
		// 不包含辅助属性
		String[] matInfos = matKey.split("@");
		if (matInfos.length == 0) {
			return null;
		}

		Long matId = Long.parseLong(matInfos[0]);
		Boolean result = matAuxptyInfos.get(matId);
		// Returns material@version only for aux-insensitive materials; the caller only tests
		// whether the result is empty.
		if (Boolean.TRUE.equals(result)) {
			return matInfos[0].concat("@").concat(matInfos[1]);
		}

		return null;
	}

	/**
	 * @param matKey
	 *            物料@物料版本@辅助属性@配置编码@跟踪号@项目@批号
	 * @param matAuxptyInfos
	 *            物料信息
	 * @return 辅助属性主键ID
	 */
	private Long getAuxptyId(String matKey, Map<Long, Boolean> matAuxptyInfos) {
		String[] matInfos = matKey.split("@");
		if (matInfos.length == 0) {
			return null;
		}

		Long matId = Long.parseLong(matInfos[0]);
		Boolean result = matAuxptyInfos.get(matId);
		if (Boolean.TRUE.equals(result)) {
			// Part 2 of the key is the aux property id, so "5@0@77@0@0@0@ " gives 77.
			return Long.parseLong(matInfos[2]);
		}

		return null;
	}

	/**
	 * 
	 * @param keyColIds
	 * @return map<补充维度，项目、跟踪号、配置编码、批号>
	 */
	private Map<Long, Map<String, Object>> getDimensionByKeyColIds(List<Long> keyColIds) {
		// Maps each keycol id to its project, track number, configured code and lot; ids not found
		// in cad_keycol are simply absent.
		Map<Long, Map<String, Object>> result = new HashMap<>(keyColIds.size());
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return result;
		}
		Map<String, Object> keyCols = null;
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", keyColIds)};
		DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol", "id,project,tracknumber,configuredcode,lot",
				filters);
		for (DynamicObject dyKeyCol : dyKeyCols) {
			keyCols = new HashMap<>(4);
			keyCols.put("project", dyKeyCol.getLong("project"));
			keyCols.put("tracknumber", dyKeyCol.getLong("tracknumber"));
			keyCols.put("configuredcode", dyKeyCol.getLong("configuredcode"));
			keyCols.put("lot", dyKeyCol.getString("lot"));
			result.put(dyKeyCol.getLong("id"), keyCols);
		}

		return result;
	}

	private List<Map<String, Object>> getQtyByDimensions(List<Long> keyColIds) {
		List<Map<String, Object>> result = new ArrayList<>(keyColIds.size());
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return result;
		}
		Map<String, Object> keyCols = null;
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", keyColIds)};
		// The aliases rename matvers and auxproperty to mversion and assist, the keys placed in
		// each map sent to getMaterialQty.
		DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
				"material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot", filters);
		for (DynamicObject dyKeyCol : dyKeyCols) {
			keyCols = new HashMap<>(7);
			keyCols.put("material", dyKeyCol.getLong("material"));
			keyCols.put("mversion", dyKeyCol.getLong("mversion"));
			keyCols.put("assist", dyKeyCol.getLong("assist"));
			keyCols.put("project", dyKeyCol.getLong("project"));
			keyCols.put("tracknumber", dyKeyCol.getLong("tracknumber"));
			keyCols.put("configuredcode", dyKeyCol.getLong("configuredcode"));
			keyCols.put("lot", dyKeyCol.getString("lot"));
			result.add(keyCols);
		}

		logger.info("根据维度获取存货数量，传入参数result = {}", result);
		return result;
	}

	private Set<Map<String, Object>> getMatCostInfosIgnoreAux(Map<String, Set<Map<String, Object>>> matCostInfoMap, String matKey) {
		String[] stockParts = matKey.split("@");
		for (Entry<String, Set<Map<String, Object>>> costEntry : matCostInfoMap.entrySet()) {
			String[] parts = costEntry.getKey().split("@");
			// Keys with different part counts never match; part 2, the aux property, is skipped,
			// so "5@0@77@..." matches "5@0@0@..." when all other parts agree.
			if (parts.length != stockParts.length) {
				continue;
			}
			boolean same = true;
			for (int i = 0; i < parts.length; i++) {
				if (i != 2 && !parts[i].equals(stockParts[i])) {
					same = false;
					break;
				}
			}
			if (same) {
				return costEntry.getValue();
			}
		}
		return null;
	}

	private String stringConvert(String val) {
		if (StringUtils.isNotEmpty(val)) {
			return val;
		}
		return "0";
	}

	private Long getKeyColId(String[] matKeyStrs) {
		// A key that does not split into seven parts is logged and mapped to 0 instead of being
		// resolved.
		if (matKeyStrs.length != 7) {
			logger.info(String.format("matKeyStrs:%s", String.join("@", matKeyStrs)));
			return 0L;
		}
		Map<String, Object> values = new HashMap<>(16);
		values.put("material", Long.parseLong(matKeyStrs[0]));// 物料
		values.put("matvers", Long.parseLong(matKeyStrs[1]));// 物料版本
		values.put("auxproperty", Long.parseLong(matKeyStrs[2]));// 辅助属性
		values.put("configuredcode", Long.parseLong(matKeyStrs[3]));// 配置编码
		values.put("tracknumber", Long.parseLong(matKeyStrs[4]));// 跟踪号
		values.put("project", Long.parseLong(matKeyStrs[5]));// 项目
		// The lot is passed as the raw key part, which is a single space when the lot was empty.
		values.put("lot", matKeyStrs[6]);// 批号
		// CalcKeyHelper.getCalcKey resolves the dimension values to a Keycol, whose id is what
		// matCostInfosMap in genStorageCostInfo is keyed by.
		Keycol keyCol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), false);
		return keyCol.getId();
	}
}
