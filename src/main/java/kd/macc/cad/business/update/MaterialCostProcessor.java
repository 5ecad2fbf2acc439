package kd.macc.cad.business.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.EntityUtil;

/**
 * Has no instance fields. The instance methods build the grid for display or export, and the
 * static methods carry out the saving phase.
 */
public class MaterialCostProcessor {

	private final static Log logger = LogFactory.getLog(MaterialCostProcessor.class);

	/**
	 * 生成物料成本信息
	 * 
	 * @param updateBill
	 * @param establishedBill
	 * @param relatedKeyColMap 物料keyid-来源类型
	 * @return 更新的物料keyid
	 */
	public Set<Long> genCostInfo(DynamicObject updateBill, DynamicObject establishedBill, Map<Long, String> relatedKeyColMap) {
		// Clearing first means the grid holds only rows from this run; every later subCostInfo
		// call appends to this same collection.
		DynamicObjectCollection matGroupColl = establishedBill.getDynamicObjectCollection("costupdateentry");
		matGroupColl.clear();

		long startTime = System.currentTimeMillis();
		// 更新的物料keyid
		Set<Long> keyColIds = new HashSet<>(10);
		// item1存放原成本成本结果item2标准成本结果
		Tuple<Map<String, BigDecimal>, Map<String, BigDecimal>> info = getCostInfoAll(updateBill, relatedKeyColMap);
		// keyColIds is shared across the main and attached passes, so it ends up as the union of
		// key ids that produced a row in any pass.
		subCostInfo(info, keyColIds, updateBill, matGroupColl, relatedKeyColMap);
		// Kept so the field can be put back after the loop below overwrites it on the bill.
		DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
		// (3) 附加目标成本类型的成本金额
		DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
		for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
			// getCostInfoAll reads the target side from the bill's targetcosttype and subCostInfo
			// stamps that id on each row, so swapping the field redirects both calls to the
			// attached cost type. The source side is also re-read on each pass.
			updateBill.set("targetcosttype", attachTargetCostType.getDynamicObject("fbasedataid"));
			info = getCostInfoAll(updateBill, relatedKeyColMap);
			subCostInfo(info, keyColIds, updateBill, matGroupColl, relatedKeyColMap);
		}
		// Without this restore, the bill would still point at the last attached cost type when
		// later code, such as updateMatCostInfo, reads targetcosttype.
		updateBill.set("targetcosttype", originalTargetCostType);

		// Rows were filled with raw ids such as material_id and costtype_id; loading references
		// fills in the linked base data objects so the grid can show them.
		BusinessDataServiceHelper.loadRefence(matGroupColl.toArray(new DynamicObject[0]), matGroupColl.getDynamicObjectType());
		logger.info("结束成本信息界面加载，耗时{}（ms）:", System.currentTimeMillis() - startTime);
		return keyColIds;
	}

	/**
	 * 加载物料成本信息
	 * 
	 * @param info 物料成本信息
	 * @param keyColIds
	 * @param updatebill 更新单
	 * @param matGroupColl
	 * @param relatedKeyColMap 物料keyid-来源类型
	 */
	private void subCostInfo(Tuple<Map<String, BigDecimal>, Map<String, BigDecimal>> info, Set<Long> keyColIds, DynamicObject updatebill,
			DynamicObjectCollection matGroupColl, Map<Long, String> relatedKeyColMap) {

		// A key found on only one side still gets a row, and its missing price is treated as zero.
		Set<String> keys = new HashSet<>(16);//排除重复数据子表不显示
		keys.addAll(info.item1.keySet());
		keys.addAll(info.item2.keySet());

		// Returns without touching keyColIds or adding rows.
		if (CadEmptyUtils.isEmpty(keys)) {
			return;
		}
		logger.info("成本信息数据量：" + keys.size());
		Map<String, BigDecimal> srcCostTypeCalc = info.item1;
		Map<String, BigDecimal> tarCostTypeCalc = info.item2;

		long startTime = System.currentTimeMillis();
		// The caller may have swapped this field to an attached cost type, so each pass stamps its
		// own cost type on the rows it adds.
		Long targetCostTypeId = updatebill.getLong("targetcosttype.id");
		logger.info("开始成本信息界面加载");
		int index = 0;
		// 成本类型本位币单价精度
		int priceprecision = (int) updatebill.get("srccosttype.currency.priceprecision");
		BigDecimal zero = BigDecimal.ZERO.setScale(priceprecision, BigDecimal.ROUND_HALF_UP);
		for (String key : keys) {

			// Keys that do not split into six parts come back null and are logged and skipped.
			UpdateMatInfo matInfo = getMatInfoByKey(key);
			if (matInfo == null) {
				logger.info("key =" + key);
				continue;
			}
			BigDecimal newPrice = srcCostTypeCalc.get(key);
			newPrice = newPrice != null ? newPrice.setScale(priceprecision, BigDecimal.ROUND_HALF_UP) : zero;
			BigDecimal oldPrice = tarCostTypeCalc.get(key);
			oldPrice = oldPrice != null ? oldPrice.setScale(priceprecision, BigDecimal.ROUND_HALF_UP) : zero;

			// 新成本价，旧成本价都为零过滤掉
			if (zero.compareTo(newPrice) == 0 && zero.compareTo(oldPrice) == 0) {
				// Reached when both rounded prices are zero. For example, 0.004 against a missing
				// old price at precision 2 gives 0.00 and 0.00, so no row is added.
				continue;
			}
			// A row with no usable key id is logged and dropped before it reaches keyColIds, so
			// the returned set holds only key ids that got a row.
			if (CadEmptyUtils.isEmpty(matInfo.getKeyColId())) {
				logger.info("存在keycolid异常情况，物料id:{}", matInfo.getMatId());
				continue;
			}
			keyColIds.add(matInfo.getKeyColId());

			DynamicObject advconap = matGroupColl.addNew();
			// index is local to this call, so seq starts again at 0 for each cost type pass,
			// including attached ones.
			advconap.set("seq", index++);
			advconap.set("costtype_id", targetCostTypeId);
			advconap.set("material_id", matInfo.getMatId());
			advconap.set("matversion_id", matInfo.getMatVersionId());
			advconap.set("auxprop_id", matInfo.getAuxptyId());
			advconap.set("keycolid_id", matInfo.getKeyColId());
			advconap.set("element_id", matInfo.getElementId());
			advconap.set("subelement_id", matInfo.getSubElementId());
			advconap.set("newprice", newPrice);
			advconap.set("oldprice", oldPrice);
			// For example, a new price of 10.50 and an old price of 8.25 give a diffprice of 2.25;
			// the result is negative when the price falls.
			advconap.set("diffprice", newPrice.subtract(oldPrice));
			// Takes the source type mapped to this key id, and falls back to "2" when
			// relatedKeyColMap has no entry for it.
			advconap.set("srctype", relatedKeyColMap.get(matInfo.getKeyColId()) == null
					? "2" : relatedKeyColMap.get(matInfo.getKeyColId()));
		}
		logger.info(String.format("成本类型%s加载物料成本信息，耗时(ms):%s", updatebill.getString("targetcosttype.name"), System.currentTimeMillis() - startTime));

	}

	/**
	 * 物料key换成物料信息
	 * @param key
	 * @return
	 */
	private UpdateMatInfo getMatInfoByKey(String key) {
		// Empty keys yield null, which the callers treat as a row to skip.
		if (CadEmptyUtils.isEmpty(key)) {
			return null;
		}
		// String.split drops trailing empty strings, so a key whose last part is empty splits into
		// fewer than six parts and is rejected here.
		String[] values = key.split("#");
		if (values.length != 6) {
			logger.info("第一页签字段长度不满足：{}", key);
			return null;
		} else {
			UpdateMatInfo matInfo = new UpdateMatInfo();
			// The part order is material, material version, auxiliary property, key id, element
			// and subelement. An empty part becomes 0, and a non-numeric part makes Long.parseLong
			// throw NumberFormatException.
			matInfo.setMatId(CadEmptyUtils.isEmpty(values[0]) ? 0l : Long.parseLong(values[0]));
			matInfo.setMatVersion(CadEmptyUtils.isEmpty(values[1]) ? 0l : Long.parseLong(values[1]));
			matInfo.setAuxptyId(CadEmptyUtils.isEmpty(values[2]) ? 0l : Long.parseLong(values[2]));
			matInfo.setKeyColId(CadEmptyUtils.isEmpty(values[3]) ? 0l : Long.parseLong(values[3]));
			matInfo.setElementId(CadEmptyUtils.isEmpty(values[4]) ? 0l : Long.parseLong(values[4]));
			matInfo.setSubElementId(CadEmptyUtils.isEmpty(values[5]) ? 0l : Long.parseLong(values[5]));
			return matInfo;
		}
	}

	/**
	 * 导出生成成本信息界面
	 * @param updatebill
	 * @param establishedBill
	 * @param relatedKeyColMap
	 * @param info
	 * @param startIndex
	 * @param endIndex
	 */
	public void genCostInfo2Export(DynamicObject updatebill, DynamicObject establishedBill, Map<Long, String> relatedKeyColMap,
			Tuple<Map<String, BigDecimal>, Map<String, BigDecimal>> info, int startIndex, int endIndex) {
		// Builds the same key union as subCostInfo, but adds paging and limits rows to materials
		// of the target cost type.
		Set<String> keys = new HashSet<>(16);
		keys.addAll(info.item1.keySet());
		keys.addAll(info.item2.keySet());
		if (CadEmptyUtils.isEmpty(keys)) {
			return;
		}
		logger.info("成本信息数据量：" + keys.size());
		Map<String, BigDecimal> srcCostTypeCalc = info.item1;
		Map<String, BigDecimal> tarCostTypeCalc = info.item2;
		// Only materials linked to the target cost type are exported. When there are none, the
		// method returns before the grid is cleared, so existing rows stay.
		Set<Long> materialIds = CostTypeHelper.getMaterialByCostType(updatebill.getLong("targetcosttype.id"));
		if (CadEmptyUtils.isEmpty(materialIds)) {
			return;
		}

		// 成本类型本位币单价精度
		int priceprecision = (int) updatebill.get("srccosttype.currency.priceprecision");
		BigDecimal zero = BigDecimal.ZERO.setScale(priceprecision, BigDecimal.ROUND_HALF_UP);

		DynamicObjectCollection matGroupColl = establishedBill.getDynamicObjectCollection("costupdateentry");
		matGroupColl.clear();
		logger.info("开始成本信息界面加载");
		// i counts qualifying rows, those that pass the parse, material and zero-price checks. It
		// starts at -1 so the first qualifying row is 0.
		int i = -1;
		int index = 0;
		for (String key : keys) {
			UpdateMatInfo matInfo = getMatInfoByKey(key);
			if (matInfo == null) {
				continue;
			}
			if (!materialIds.contains(matInfo.getMatId())) {
				continue;
			}
			BigDecimal newPrice = srcCostTypeCalc.get(key);
			newPrice = newPrice != null ? newPrice.setScale(priceprecision, BigDecimal.ROUND_HALF_UP) : zero;
			BigDecimal oldPrice = tarCostTypeCalc.get(key);
			oldPrice = oldPrice != null ? oldPrice.setScale(priceprecision, BigDecimal.ROUND_HALF_UP) : zero;

			// 新成本价，旧成本价都为零过滤掉
			if (zero.compareTo(newPrice) == 0 && zero.compareTo(oldPrice) == 0) {
				continue;
			}
			++i;
			// Rows form the window [startIndex, endIndex). For example, start 100 and end 200
			// export qualifying rows 100 to 199, at most 100 rows, and stop the loop at row 200.
			if (i < startIndex) {
				continue;
			}
			if (i >= endIndex) {
				break;
			}

			// Unlike subCostInfo, no costtype or keycolid is set on export rows, and keyColIds is
			// not gathered.
			DynamicObject advconap = matGroupColl.addNew();
			advconap.set("seq", index++);
			advconap.set("material_id", matInfo.getMatId());
			advconap.set("matversion_id", matInfo.getMatVersionId());
			advconap.set("auxprop_id", matInfo.getAuxptyId());
			advconap.set("element_id", matInfo.getElementId());
			advconap.set("subelement_id", matInfo.getSubElementId());
			advconap.set("newprice", newPrice);
			advconap.set("oldprice", oldPrice);
			advconap.set("diffprice", newPrice.subtract(oldPrice));
			// Falls back to 2 when relatedKeyColMap has no entry for the key id.
			advconap.set("srctype", relatedKeyColMap.get(matInfo.getKeyColId()) == null ? 2
					: relatedKeyColMap.get(matInfo.getKeyColId()));
		}

		BusinessDataServiceHelper.loadRefence(matGroupColl.toArray(new DynamicObject[0]), matGroupColl.getDynamicObjectType());
		logger.info("结束成本信息界面加载");
	}

	/**
	 * (cad_calcsimulationresult||cad_trackstdcalcresult||cad_calcpurprices)对比cad_matcostinfo
	 * 
	 */
	private static Boolean compareData(DynamicObject srcDynamicObject, DynamicObject tarDynamicObject) {
		// Returns TRUE only when the source's price per element/subelement key matches the
		// target's for every key. getCostInfoAll then treats the key id as unchanged and drops it.
		String srcEntityName = srcDynamicObject.getDataEntityType().getName();
		String tarEntityName = tarDynamicObject.getDataEntityType().getName();
		// This background parameter defaults to "1". Any other value turns comparison off, so no
		// key id is dropped as unchanged.
		String isCompareDataForPreUpdate = CadBgParamUtils.getCadBgParamForString("isCompareDataForPreUpdate", "1");
		if (!"1".equals(isCompareDataForPreUpdate)) {
			return Boolean.FALSE;
		}

		// Only three source entities, each paired with cad_matcostinfo as the target, are
		// compared; any other pairing counts as different.
		if (!("cad_calcsimulationresult".equals(srcEntityName) && "cad_matcostinfo".equals(tarEntityName))
				&& !("cad_trackstdcalcresult".equals(srcEntityName) && "cad_matcostinfo".equals(tarEntityName))
				&& !("cad_calcpurprices".equals(srcEntityName) && "cad_matcostinfo".equals(tarEntityName))) {
			return Boolean.FALSE;
		}
		DynamicObjectCollection srcEntrys = null;
		DynamicObjectCollection tarEntrys = null;
		Map<String, BigDecimal> srcMap = new HashMap<>(16);
		Map<String, BigDecimal> tarMap = new HashMap<>(16);
		switch (srcEntityName) {
		case "cad_calcsimulationresult":
			srcMap = Maps.newHashMapWithExpectedSize(16);
			tarMap = Maps.newHashMapWithExpectedSize(16);
			srcEntrys = srcDynamicObject.getDynamicObjectCollection("entryentity");
			tarEntrys = tarDynamicObject.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < srcEntrys.size(); i++) {
				DynamicObject srcEntry = srcEntrys.get(i);
				// Keys take the form "element@subelement". Source entries with the same key are
				// summed: entries of 3 and 4 under "10@20" give 7. Target entries use put, so the
				// last one for a key wins.
				String srcKey = srcEntry.getLong("element.id") + "@"
						+ srcEntry.getLong("subelement.id");
				BigDecimal value = srcMap.get(srcKey);
				if (value == null) {
					value = BigDecimal.ZERO;
				}
				srcMap.put(srcKey, value.add(srcEntry.getBigDecimal("stdprice")));
			}
			for (int i = 0; i < tarEntrys.size(); i++) {
				DynamicObject tarEntry = tarEntrys.get(i);
				String tarKey = tarEntry.getLong("element.id") + "@"
						+ tarEntry.getLong("subelement.id");
				tarMap.put(tarKey, tarEntry.getBigDecimal("standardcost"));
			}
			break;

		case "cad_trackstdcalcresult":
			// 只取级次为0的分录，取其子单据体
			srcEntrys = srcDynamicObject.getDynamicObjectCollection("entryentity");
			// getData left only the level-0 entries, and exactly one is required; its subentries
			// hold the prices compared.
			if (srcEntrys.size() != 1) {
				logger.info(String.format("跟踪结果表ID:%s，级次为0的数据条数不等于1", srcEntrys.size()));
				return Boolean.FALSE;
			}
			srcEntrys = srcEntrys.get(0).getDynamicObjectCollection("subentryentity");
			tarEntrys = tarDynamicObject.getDynamicObjectCollection("entryentity");
			srcMap = Maps.newHashMapWithExpectedSize(16);
			tarMap = Maps.newHashMapWithExpectedSize(16);
			for (int j = 0; j < srcEntrys.size(); j++) {
				DynamicObject srcEntry = srcEntrys.get(j);
				String srcSubKey = srcEntry.getLong("element.id") + "@"
						+ srcEntry.getLong("subelement.id");
				BigDecimal value = srcMap.get(srcSubKey);
				if (value == null) {
					value = BigDecimal.ZERO;
				}
				srcMap.put(srcSubKey, value.add(srcEntry.getBigDecimal("stdprice")));
			}
			for (int j = 0; j < tarEntrys.size(); j++) {
				DynamicObject tarEntry = tarEntrys.get(j);
				String tarSubKey = tarEntry.getLong("element.id") + "@"
						+ tarEntry.getLong("subelement.id");
				tarMap.put(tarSubKey, tarEntry.getBigDecimal("standardcost"));
			}
			break;
		case "cad_calcpurprices":
			srcEntrys = srcDynamicObject.getDynamicObjectCollection("entryentity");
			tarEntrys = tarDynamicObject.getDynamicObjectCollection("entryentity");
			// Entries are paired by index and keyed by subelement id alone, so both collections
			// must be the same size. A repeated subelement overwrites the earlier value.
			if (srcEntrys.size() != tarEntrys.size()) {
				return Boolean.FALSE;
			}
			srcMap = Maps.newHashMapWithExpectedSize(16);
			tarMap = Maps.newHashMapWithExpectedSize(16);
			for (int i = 0; i < srcEntrys.size(); i++) {
				DynamicObject srcEntry = srcEntrys.get(i);
				DynamicObject tarEntry = tarEntrys.get(i);
				srcMap.put(srcEntry.getString("subelement.id"),
						srcEntry.getBigDecimal("price"));
				tarMap.put(tarEntry.getString("subelement.id"),
						tarEntry.getBigDecimal("standardcost"));
			}
			break;
		default:
			break;
		}

		// 比较map
		if (tarMap.size() > srcMap.size()) {
			return Boolean.FALSE;
		}
		// Each source key must be present in the target with a value equal by compareTo, so 1.50
		// matches 1.5. Together with the size check, passing this loop means both key sets are
		// identical.
		for (Entry<String, BigDecimal> src : srcMap.entrySet()) {
			String srckey = src.getKey();
			if (tarMap.get(srckey) == null) {
				logger.info(String.format("模拟表ID:%s 模拟表key：%s，生效表ID:%s", srcDynamicObject.getPkValue(), srckey, tarDynamicObject
						.getPkValue()));
				return Boolean.FALSE;
			}
			BigDecimal srcDecimal = src.getValue();
			if (srcDecimal.compareTo(tarMap.get(srckey)) != 0) {
				logger.info(String.format("模拟表ID:%s 模拟表key：%s 值：%s，生效表ID:%s 值:%s", srcDynamicObject.getPkValue(), srckey,
						srcDecimal.toString(), tarDynamicObject.getPkValue(), tarMap.get(srckey).toString()));
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * 获取原成本类型与目标成本类型的成本数据
	 * @param updatebill
	 *            更新单
	 * @param relatedKeyColMap
	 *            物料keyid-来源类型
	 * @return item1原成本类型数据，item2目标成本类型数据
	 */
	public Tuple<Map<String, BigDecimal>, Map<String, BigDecimal>> getCostInfoAll(DynamicObject updatebill, Map<Long, String> relatedKeyColMap) {
		// 跟踪号更新/外购物料更新<是否跟踪号更新,是否处理外购物料>
		Tuple<Boolean, Boolean> updateWay = CostUpdateEstablishedHelper.getUpdateWay(updatebill.getLong("id"));
		// The source side is read as simulated data with the bill's calculation record. The target
		// side is read with no record and comes from the current material cost information.
		boolean isquickupdate = updatebill.getBoolean("isquickupdate");
		long time = System.currentTimeMillis();
		Map<Long, DynamicObject> srcCostTypeCalc = getCalcResultData(updatebill.getLong("srccosttype.id"), updateWay, updatebill
				.getLong("calcrecord.id"), CostTypePtyEnum.SIMULATED, relatedKeyColMap, isquickupdate);
		logger.info("获取模拟数据(ms)：" + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
		Map<Long, DynamicObject> tarCostTypeCalc = getCalcResultData(updatebill.getLong("targetcosttype.id"), updateWay, null, CostTypePtyEnum.CALCULATING,
				relatedKeyColMap, isquickupdate);
		logger.info("获取核算数据(ms)：" + (System.currentTimeMillis() - time));

		Set<Long> removeKeys = new HashSet<>(16);
		// 将无差异的keyid过滤掉
		time = System.currentTimeMillis();
		// Key ids on both sides whose data compareData finds equal are marked for removal.
		for (Entry<Long, DynamicObject> srcCalc : srcCostTypeCalc.entrySet()) {
			DynamicObject srcValue = srcCalc.getValue();
			DynamicObject tarValue = tarCostTypeCalc.get(srcCalc.getKey());
			if (tarValue != null && compareData(srcValue, tarValue)) {
				removeKeys.add(srcCalc.getKey());
			}
		}
		logger.info("差异比较(ms)：" + (System.currentTimeMillis() - time));

		Set<Long> srcKeys = new HashSet<>(srcCostTypeCalc.keySet());
		Set<Long> tarKeys = new HashSet<>(tarCostTypeCalc.keySet());
		logger.info(String.format("removeKeys:%s", removeKeys));
		logger.info(String.format("srcKeys:%s", srcKeys));
		logger.info(String.format("tarKeys:%s", tarKeys));
		// Key ids found only on the target side are also removed, so every remaining key id has
		// source data. A key id found only on the source side is kept.
		tarKeys.removeAll(srcKeys);
		if (!CadEmptyUtils.isEmpty(tarKeys)) {
			removeKeys.addAll(tarKeys);
		}

		if (!CadEmptyUtils.isEmpty(removeKeys)) {
			// Removing through keySet() changes the maps themselves, which are then passed to
			// getUpateMatInfo.
			srcCostTypeCalc.keySet().removeIf(p -> removeKeys.contains(p));
			tarCostTypeCalc.keySet().removeIf(p -> removeKeys.contains(p));
		}

		time = System.currentTimeMillis();
		// Each side becomes a map from the UpdateMatInfo.toString() key to a summed price; item1
		// is the source and item2 the target.
		Map<String, BigDecimal> srcData = getUpateMatInfo(srcCostTypeCalc.values());
		Map<String, BigDecimal> tarData = getUpateMatInfo(tarCostTypeCalc.values());
		logger.info("数据合并(ms)：" + (System.currentTimeMillis() - time));
		return new Tuple<>(srcData, tarData);
	}

	/**
	 * 数据map key物料信息#元素#子元素 value总价
	 */
	private Map<String, BigDecimal> getUpateMatInfo(Collection<DynamicObject> values) {
		// The material, version, auxiliary property and key id come from the record header, and
		// the element and subelement from each entry. Values with the same key are added. Entities
		// not listed contribute nothing.
		Map<String, BigDecimal> result = new HashMap<>(values.size());
		for (DynamicObject value : values) {
			String entityName = value.getDataEntityType().getName();
			switch (entityName) {
			case "cad_calcsimulationresult":
			case "cad_calceffectiveresult": {
				DynamicObjectCollection entrys = value.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					UpdateMatInfo matInfo = new UpdateMatInfo();
					matInfo.setMatId(value.getLong("material.id"));
					matInfo.setMatVersion(value.getLong("matvers.id"));
					matInfo.setAuxptyId(value.getLong("auxproperty.id"));
					matInfo.setKeyColId(value.getLong("keycolid.id"));
					matInfo.setElementId(entry.getLong("element.id"));
					matInfo.setSubElementId(entry.getLong("subelement.id"));

					String key = matInfo.toString();
					BigDecimal val = result.get(key);
					if (val == null) {
						val = BigDecimal.ZERO;
					}
					val = val.add(entry.getBigDecimal("stdprice"));
					result.put(key, val);
				}
				break;
			}

			case "cad_trackstdcalcresult": {
				// 取第一条分录的子单据体
				DynamicObjectCollection entrys = value.getDynamicObjectCollection("entryentity");
				// Only the first entry's subentries are used; getData has already cut the entries
				// down to those at level 0.
				if (!CadEmptyUtils.isEmpty(entrys)) {
					DynamicObject entry = entrys.get(0);
					DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
					for (DynamicObject subEntry : subEntrys) {
						UpdateMatInfo matInfo = new UpdateMatInfo();
						matInfo.setMatId(value.getLong("material.id"));
						matInfo.setMatVersion(value.getLong("matvers.id"));
						matInfo.setAuxptyId(value.getLong("auxproperty.id"));
						matInfo.setKeyColId(value.getLong("keycolid.id"));
						matInfo.setElementId(subEntry.getLong("element.id"));
						matInfo.setSubElementId(subEntry.getLong("subelement.id"));

						String key = matInfo.toString();
						BigDecimal val = result.get(key);
						if (val == null) {
							val = BigDecimal.ZERO;
						}
						val = val.add(subEntry.getBigDecimal("stdprice"));
						result.put(key, val);
					}
				}
				break;
			}
			case "cad_calcpurprices":
			case "cad_purprices": {
				// 外购物料
				DynamicObjectCollection entrys = value.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					UpdateMatInfo matInfo = new UpdateMatInfo();
					matInfo.setMatId(value.getLong("material.id"));
					matInfo.setMatVersion(value.getLong("matversion.id"));
					matInfo.setAuxptyId(value.getLong("auxpty.id"));
					matInfo.setKeyColId(value.getLong("keycolid.id"));
					matInfo.setElementId(entry.getLong("element.id"));
					matInfo.setSubElementId(entry.getLong("subelement.id"));

					String key = matInfo.toString();
					BigDecimal val = result.get(key);
					if (val == null) {
						val = BigDecimal.ZERO;
					}
					val = val.add(entry.getBigDecimal("price"));
					result.put(key, val);
				}
				break;
			}
			case "cad_matcostinfo": {
				// 成本类型的成本金额
				DynamicObjectCollection entrys = value.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					UpdateMatInfo matInfo = new UpdateMatInfo();
					matInfo.setMatId(value.getLong("material.id"));
					matInfo.setMatVersion(value.getLong("matversion.id"));
					matInfo.setAuxptyId(value.getLong("auxpty.id"));
					matInfo.setKeyColId(value.getLong("keycolid.id"));
					matInfo.setElementId(entry.getLong("element.id"));
					matInfo.setSubElementId(entry.getLong("subelement.id"));

					String key = matInfo.toString();
					BigDecimal val = result.get(key);
					if (val == null) {
						val = BigDecimal.ZERO;
					}
					val = val.add(entry.getBigDecimal("standardcost"));
					result.put(key, val);
				}
				break;
			}

			// Outsourcing prices carry the element and subelement on the header, so each record
			// adds exactly one value.
			case "cad_outsourceprice": {
				// 外协标准价目表
				UpdateMatInfo matInfo = new UpdateMatInfo();
				matInfo.setMatId(value.getLong("material.id"));
				matInfo.setMatVersion(value.getLong("matversion.id"));
				matInfo.setAuxptyId(value.getLong("auxpty.id"));
				matInfo.setKeyColId(value.getLong("keycolid.id"));
				matInfo.setElementId(value.getLong("element.id"));
				matInfo.setSubElementId(value.getLong("subelement.id"));

				String key = matInfo.toString();
				BigDecimal val = result.get(key);
				if (val == null) {
					val = BigDecimal.ZERO;
				}
				val = val.add(value.getBigDecimal("price"));
				result.put(key, val);
				break;
			}

			default:
				break;

			}
		}
		return result;
	}

	/**
	 * 更新物料成本信息
	 * @param matCostInfos 
	 * @param updateParam 
	 * @param effectTime 
	 */
	public static boolean updateMatCostInfo(UpdateParam updateParam, Date effectTime, DynamicObject updateBill, Set<Long> keyColIds,
			Map<String, Long> matCostInfos) {
		// With no key ids, the method reports success without reading or changing any data.
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return true;
		}
		boolean quickUpdateFlag = updateBill.getBoolean("isquickupdate");

		// In quick-update mode every key id is added, but this set is used only in the non-quick
		// branch below, so there it affects only the log.
		Set<Long> outKeyColIds = CostUpdateEstablishedHelper.getOutKeyColIds(updateBill.getLong("srccosttype.id"), keyColIds);
		if (quickUpdateFlag) {
			outKeyColIds.addAll(keyColIds);
		}
		logger.info("update outKeyColIds {}", outKeyColIds);

		String algokey = "kd.macc.cad.formplugin.costestablished.MaterialCostProcessor.updateMatCostInfo";
		boolean iscalccurlevel = updateBill.getBoolean("iscalccurlevel");
		List<OrmInput> calcResult = new ArrayList<>(10);
		DataSet dealedDateSet = null;
		logger.info("更新物料成本信息，待取模拟结果表数据");
		// This filter is reused for the purchase-price existence check and the purchase-price
		// query further down.
		QFilter srccostTypeFilter = new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"));
		// Quick update skips aggregating simulation results. dealedDateSet stays null, so only
		// purchase prices from the source cost type are saved.
		if (!quickUpdateFlag) {

			// 勾选跟踪号更新，只读取跟踪表，不勾选只读取模拟表，两个表不合并
			if (Boolean.FALSE.equals(updateParam.getIsTrackUpdate())) {
				List<QFilter> filters = new ArrayList<>(1);
				filters.add(new QFilter("costtype", "=", updateBill.getLong("srccosttype.id")));
				filters.add(new QFilter("keycolid", "in", keyColIds));

				// 非配置更新时排除外购物料
				if (Boolean.FALSE.equals(updateParam.getIsConfigUpdate()) && !CadEmptyUtils.isEmpty(outKeyColIds)) {
					logger.info("更新物料成本信息，取模拟表，不取外购物料keycolid：{}", outKeyColIds);
					filters.add(new QFilter("keycolid", "not in", outKeyColIds));
				}
				// A missing calculation record is matched as 0.
				filters.add(new QFilter("calcrecord", "=", CadEmptyUtils.isEmpty(updateBill.getLong("calcrecord.id")) ? Long
						.parseLong("0") : updateBill.getLong("calcrecord.id")));
				filters.add(new QFilter("ismaindata", "=", 1));
				filters.add(new QFilter("isleaf", "=", "0"));
				List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_calcsimulationresult", filters.toArray(new QFilter[0]), null,
						-1);
				logger.info("更新物料成本信息，取模拟结果表数据。共{}条。", ids);

				// Ids are grouped 1000 per OrmInput, and all groups feed one Algo dataset below.
				Lists.partition(ids, 1000).forEach(list -> {
					OrmInput data = getSimulationData("cad_calcsimulationresult", list,
							"calcdate,costtype,costtype.currency,level,keycol,keycolid,ismaindata,material,auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,processroute,treepath,isleaf,rootnode,entryentity.calcbasis,entryentity.resource,entryentity.element,entryentity.subelement,entryentity.qty,entryentity.price,entryentity.stdprice,entryentity.subkeycol,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber,entryentity.subconfiguredcode,entryentity.sublot,entryentity.datatype");
					calcResult.add(data);
				});

			} else {
				// The tracking branch requires an empty effectdate, applies no calculation-record
				// filter and excludes no key ids.
				QFilter[] filters = { new QFilter("costtype", "=", updateBill.getLong("srccosttype.id")), new QFilter("keycolid", "in", keyColIds),
						new QFilter("ismaindata", "=", 1), new QFilter("isleaf", "=", "0"), new QFilter("effectdate", "is null", null) };
				List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult", filters, null, -1);
				Lists.partition(ids, 1000).forEach(list -> {
					// The aliases flatten the tracking entity's entry and subentry columns into
					// the same names as the simulation selection, so the shared SQL below works on
					// either source.
					OrmInput data = getTrackSimulationData("cad_trackstdcalcresult", list,
							"calcdate,costtype,costtype.currency,entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,entryentity.entrylot lot,entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,entryentity.subentryentity.calcbasis entryentity.calcbasis,entryentity.subentryentity.resource entryentity.resource,entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,entryentity.subentryentity.qty entryentity.qty,entryentity.subentryentity.price entryentity.price,entryentity.subentryentity.stdprice entryentity.stdprice,entryentity.subentryentity.subkeycol entryentity.subkeycol,entryentity.subentryentity.submaterial entryentity.submaterial,entryentity.subentryentity.submatvers entryentity.submatvers,entryentity.subentryentity.subauxproperty entryentity.subauxproperty,entryentity.subentryentity.subproject entryentity.subproject,entryentity.subentryentity.subtracknumber entryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode entryentity.subconfiguredcode,entryentity.subentryentity.sublot entryentity.sublot,entryentity.subentryentity.datatype entryentity.datatype");
					calcResult.add(data);
				});
			}

			logger.info("更新物料成本信息，模拟结果表数据合并。共{}条。", calcResult.size());
			if (!CadEmptyUtils.isEmpty(calcResult)) {
				Algo algo = Algo.create(algokey + ".calcResult");
				DataSet calcResultDateSet = algo.createDataSet(calcResult.toArray(new OrmInput[calcResult.size()]));
				StringBuilder sb = new StringBuilder("select ");
				// 按物料维度及元素、子元素汇总
				sb.append("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,entryentity.element,entryentity.subelement").append(',');

				// stdprice sums datatypes 2 and 3, and stepamt sums datatypes 2 and 4. For
				// example, a group with stdprice 5 under type 2, 3 under type 3 and 2 under type 4
				// gives stdprice 8 and stepamt 7.
				sb.append("sum(case when entryentity.datatype in ('2','3') then entryentity.stdprice else 0 end) as stdprice,");
				sb.append("sum(case when entryentity.datatype in ('2','4') then entryentity.stdprice else 0 end) as stepamt ");
				sb.append("group by ");
				sb.append("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,entryentity.element,entryentity.subelement");

				// 金额为0的数据不更新
				sb.append(" having stdprice != 0 ");
				// The having clause drops groups whose stdprice is zero even when stepamt is not
				// zero. The merged input dataset is closed once the aggregate exists.
				dealedDateSet = calcResultDateSet.executeSql(sb.toString());
				DataSetUtils.colse(calcResultDateSet);
			}

			logger.info("更新物料成本信息，模拟结果表数据合并完成");

			// 模拟结果表没有数据时
			if ((dealedDateSet == null || dealedDateSet.isEmpty()) && !QueryServiceHelper.exists("cad_calcpurprices", new QFilter[] {
					srccostTypeFilter })) {
				// With no aggregated data and no purchase prices for the source cost type, flags
				// are put in the page cache for this page and false is returned before any target
				// record is expired.
				PageCache pageCache = new PageCache(updateParam.getPageId());
				pageCache.put("costupdatetip", "TIP_A");
				pageCache.put("startprogress", "false");
				return false;
			}
		}
		DynamicObject targetcostype = updateBill.getDynamicObject("targetcosttype");
		Long targetCostTypeId = targetcostype.getLong("id");
		// 更新方式增量全量
		Boolean isAllUpdate = updateBill.getBoolean("isallupdate");

		// A full update first runs the helper's whole-cost-type steps on cad_matcostinfo before
		// the per-key expiry below.
		if (Boolean.TRUE.equals(isAllUpdate)) {
			CostUpdateEstablishedHelper.dealNotExistsDataByAll("cad_matcostinfo", updateBill, effectTime);
			// 填充expdate
			CostUpdateEstablishedHelper.dealAgainExistsDataByAll("cad_matcostinfo", updateBill, keyColIds);
		}

		// 先更新数据
		QFilter[] filters = { new QFilter("costtype", "=", targetCostTypeId), new QFilter("keycolid", "in", keyColIds), new QFilter("expdate", "=",
				DateUtils.getDeFaultExpDate()) };
		// Current target records for these key ids are those still at the default expiry date.
		// Each batch of 1000 goes to dealExistsDataByPart with the effect time, and the log
		// records this as setting expiry dates.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo", filters, null, -1);
		Lists.partition(ids, 1000).forEach(list -> {
			CostUpdateEstablishedHelper.dealExistsDataByPart("cad_matcostinfo", list, effectTime, null, null);
		});
		logger.info("更新物料成本信息失效日期,{}", ids);

		// 更新生效表失效日期
		if (ids != null && ids.size() > 0) {
			// Effective calculation results linked through matcostid to the records just handled
			// get the same treatment with the same effect time.
			QFilter[] qf = { new QFilter("costtype", "=", targetCostTypeId), new QFilter("matcostid", "in", ids), new QFilter("expdate", "=",
					DateUtils.getDeFaultExpDate()) };
			List<Object> ids2 = QueryServiceHelper.queryPrimaryKeys("cad_calceffectiveresult", qf, null, -1);
			Lists.partition(ids2, 1000).forEach(list -> {
				CostUpdateEstablishedHelper.dealExistsDataByPart("cad_calceffectiveresult", list, effectTime, null, null);
			});
			logger.info("更新生效卷算结果表失效日期,{}", ids2);
		}

		// 计算物料关联关系
		Map<String, String> bomSetRelatParam = NewStdCalculateHelper.getBomSetRelatPara(updateBill.getLong("srccosttype.id"));
		// The BOM and routing parameters are read for the source cost type and passed to both save
		// calls below.
		Map<String, String> ruteSetRelatParam = NewStdCalculateHelper.getRuteSetRelatPara(updateBill.getLong("srccosttype.id"));
		// A copy is saved so that dealedDateSet itself stays readable for collecting key ids
		// further down.
		if (!(dealedDateSet == null || dealedDateSet.isEmpty())) {
			logger.info("复制数据源dealedDateSet");
			DataSet dealDataSet = dealedDateSet.copy();
			logger.info("保存物料成本信息-数据来源：模拟卷算结果表");
			// The flag passed here is false, while the purchase-price save below passes true.
			// Saved ids go into matCostInfos, which updateAttachCostType reads later.
			Map<String, Long> matCost = NewStdCalculateHelper.saveMatCostInfo(dealDataSet, bomSetRelatParam, ruteSetRelatParam, targetcostype, false,
					effectTime, iscalccurlevel, true);
			DataSetUtils.colse(dealDataSet);
			matCostInfos.putAll(matCost);
			logger.info("保存物料成本信息-dealedDateSet-完成。共{}条。", matCost.size());
		}

		// 跟踪号更新 不处理外购物料
		if (Boolean.TRUE.equals(updateParam.getIsTrackUpdate()))
			return true;

		// 模拟结果集KeyColId集合
		Set<Long> proKeyColIds = new HashSet<>(16);
		// Reached only when this is not a tracking update. The key ids already saved from the
		// aggregated simulation data are gathered so the purchase-price pass skips them.
		if (!(dealedDateSet == null || dealedDateSet.isEmpty())) {
			DataSet dealDataSet = dealedDateSet.executeSql("select keycolid");
			for (Row row : dealDataSet) {
				proKeyColIds.add(row.getLong("keycolid"));
			}
			DataSetUtils.colse(dealDataSet);
		}

		// 剩余需要更新的
		Set<Long> allKeyColIds = new HashSet<>(keyColIds.size());
		allKeyColIds.addAll(keyColIds);
		allKeyColIds.removeAll(proKeyColIds);
		if (!CadEmptyUtils.isEmpty(allKeyColIds)) {
			QFilter qfPurMat = new QFilter("keycolid", "in", allKeyColIds);
			// The aliases map purchase-price columns to the names used by the simulation
			// aggregate, with the entry price used for both stdprice and stepamt.
			DataSet purPriceDateSet = QueryServiceHelper.queryDataSet(algokey, "cad_calcpurprices",
					"costtype,costtype.currency,material,matversion matvers,auxpty auxproperty,project,tracknumber,configuredcode,lot,keycol,keycolid,entryentity.element,entryentity.subelement,"
							+ "entryentity.price stdprice,entryentity.price stepamt",
					new QFilter[] { srccostTypeFilter, qfPurMat }, null);
			if (!(purPriceDateSet == null || purPriceDateSet.isEmpty())) {
				logger.info("保存物料成本信息-数据来源：外购物料标准价目表");
				Map<String, Long> matCost = NewStdCalculateHelper.saveMatCostInfo(purPriceDateSet, bomSetRelatParam, ruteSetRelatParam, targetcostype, true,
						effectTime, iscalccurlevel, true);
				matCostInfos.putAll(matCost);
				logger.info("保存物料成本信息-数据来源：外购物料标准价目表-完成。共{}条。", matCostInfos.size());
			}
			// Closed whether the dataset was empty or not; dealedDateSet is closed once all reads
			// of it are done.
			DataSetUtils.colse(purPriceDateSet);
		}
		logger.info("保存物料成本信息完毕");
		DataSetUtils.colse(dealedDateSet);
		return true;
	}

	/**
	 * 获取核算或生效成本类型的数据 key是keyid，value为核算/生效表数据
	 */
	private Map<Long, DynamicObject> getCalcResultData(Long costTypeId, Tuple<Boolean, Boolean> updateWay, Long calcRecordId, CostTypePtyEnum srcType,
			Map<Long, String> relatedKeyColMap, boolean isquickupdate) {
		// Returns records keyed by key id. When the target side or purchase prices are read,
		// production data wins over purchase data for the same key id.
		Map<Long, DynamicObject> costInfo = new HashMap<>(1);
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		// Only the simulated side is tied to a calculation record, and a missing one is matched as
		// 0.
		if (CostTypePtyEnum.SIMULATED == srcType) {
			filter.and("calcrecord", "=", CadEmptyUtils.isEmpty(calcRecordId) ? Long.valueOf("0") : calcRecordId);
		}
		// An empty relatedKeyColMap leaves key ids unrestricted, so every matching record of the
		// cost type is read.
		if (relatedKeyColMap.size() != 0) {
			filter.and("keycolid", "in", relatedKeyColMap.keySet());
		}
		filter.and("ismaindata", "=", 1);
		filter.and("isleaf", "=", "0");
		// The default expiry date marks records that are currently valid; it is used only on the
		// target side.
		QFilter expdateFilter = new QFilter("expdate", "=", DateUtils.getDeFaultExpDate());

		// In quick-update mode costInfo stays empty here, so only the purchase-price query below
		// fills the result.
		if (CostTypePtyEnum.SIMULATED == srcType) {
			// 勾选快速更新时，只更新外购标准价目表中的物料
			if (!isquickupdate) {
				// 如果不按跟踪号更新 并且 不处理外购物料则，过滤掉外购物料
				if (Boolean.FALSE.equals(updateWay.item1)) {
					// When this is not a tracking update and purchased materials are not handled,
					// the cost type's key ids from getOutKeyColIds are excluded.
					if (Boolean.FALSE.equals(updateWay.item2)) {
						Set<Long> notDownKeyColIds = CostUpdateEstablishedHelper.getOutKeyColIds(costTypeId, null);
						if (!CadEmptyUtils.isEmpty(notDownKeyColIds)) {
							filter.and("keycolid", "not in", notDownKeyColIds);
						}
					}
					List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_calcsimulationresult", new QFilter[] { filter }, null,
							-1);
					costInfo = getCostData("cad_calcsimulationresult", ids,
							"material,auxproperty,matvers,bom,keycolid,entryentity.datatype,entryentity.calcbasis,entryentity.resource,entryentity.element,entryentity.subelement,entryentity.submaterial,entryentity.qty,entryentity.stdprice,entryentity.subkeycolid");
				} else if (!CadEmptyUtils.isEmpty(relatedKeyColMap)) {
					// 按跟踪号更新时取跟踪核算结果表
					filter = new QFilter("costtype", "=", costTypeId);
					// The tracking path rebuilds the filter from scratch, dropping the
					// calculation-record condition, and runs only when relatedKeyColMap is
					// non-empty; otherwise costInfo stays empty.
					filter.and("keycolid", "in", relatedKeyColMap.keySet());
					filter.and("ismaindata", "=", 1);
					filter.and("isleaf", "=", "0");
					filter.and("effectdate", "is null", null);
					filter.and("entryentity.entrylevel", "=", 0);
					List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult", new QFilter[] { filter },
							null, -1);
					costInfo.putAll(getCostData("cad_trackstdcalcresult", ids,
							"material,auxproperty,matvers,bomid,keycolid,entryentity.entrykeycolid,entryentity.entrylevel,subentryentity.datatype,subentryentity.calcbasis,subentryentity.resource,subentryentity.element,subentryentity.subelement,subentryentity.submaterial,subentryentity.qty,subentryentity.stdprice,subentryentity.subkeycolid"));
				}
			}
		} else {
			// 目标成本类型取当前有效的物料成本信息
			filter = new QFilter("costtype", "=", costTypeId);
			// The target side ignores updateWay and quick mode, and reads only currently valid
			// material cost records.
			if (relatedKeyColMap.size() != 0) {
				filter.and("keycolid", "in", relatedKeyColMap.keySet());
			}
			filter.and(expdateFilter);
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo", new QFilter[] { filter }, null, -1);
			costInfo = getCostData("cad_matcostinfo", ids,
					"currency,material,lot,configuredcode,tracknumber,project,matversion,auxpty,keycol,keycolid,status,enable,bomtype,bom,processroute,processversion,consideryieldrate,considersubmaterialloss,considerpreparetime,considervalidperiod,iscalccurlevel,entryentity.element,entryentity.subelement,entryentity.standardcost,entryentity.stepamt");
		}

		// 跟踪号更新 不处理外购件
		if (Boolean.TRUE.equals(updateWay.item1)) {
			// A tracking update returns the production data only, with no purchase prices added.
			logger.info("跟踪号不处理外购件，{}", updateWay.item2);
			return costInfo;
		}

		// 处理外购物料时，过滤掉已获取数据
		Set<Long> productKeyColIds = new HashSet<>(16);
		// Key ids already covered by production data are collected so the purchase query can skip
		// them.
		for (Entry<Long, DynamicObject> info : costInfo.entrySet()) {
			productKeyColIds.add(info.getValue().getLong("keycolid.id"));
		}

		filter = new QFilter("costtype", "=", costTypeId);
		// For example, related key ids {1,2,3} with {1} found leave {2,3} for the purchase query.
		// With an empty map, no keycolid condition is added and the whole cost type is read.
		Set<Long> newIds = Sets.newHashSet(relatedKeyColMap.keySet());
		newIds.removeAll(productKeyColIds);
		if (relatedKeyColMap.size() != 0) {
			filter.and("keycolid", "in", newIds);
		}

		Map<Long, DynamicObject> purPriceInfo;
		// The simulated side reads purchase prices from cad_calcpurprices. The target side reads
		// cad_matcostinfo again, limited to currently valid records.
		if (CostTypePtyEnum.SIMULATED == srcType) {
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_calcpurprices", new QFilter[] { filter }, null, -1);
			purPriceInfo = getCostData("cad_calcpurprices", ids,
					"material,auxpty,matversion,keycolid,entryentity.element,entryentity.subelement,entryentity.price");
		} else {
			filter.and(expdateFilter);
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo", new QFilter[] { filter }, null, -1);
			purPriceInfo = getCostData("cad_matcostinfo", ids,
					"currency,material,lot,configuredcode,tracknumber,project,matversion,auxpty,keycol,keycolid,status,enable,bomtype,bom,processroute,processversion,consideryieldrate,considersubmaterialloss,considerpreparetime,considervalidperiod,iscalccurlevel,entryentity.element,entryentity.subelement,entryentity.standardcost,entryentity.stepamt");
		}

		// costInfo is applied last, so for a key id present in both maps the production record
		// replaces the purchase one.
		purPriceInfo.putAll(costInfo);
		return purPriceInfo;
	}

	/**
	 * key keyColId 防止重复
	 */
	private Map<Long, DynamicObject> getCostData(String entityName, List<Object> ids, String selectFields) {
		// Ids are loaded in batches of 1000. Because results are keyed by key id, a record loaded
		// later replaces an earlier one with the same key id.
		Map<Long, DynamicObject> result = new HashMap<>(16);
		Lists.partition(ids, 1000).forEach(id -> {
			result.putAll(getData(entityName, id, selectFields));
		});
		return result;
	}

	private Map<Long, DynamicObject> getData(String entityName, List<Object> ids, String selectFields) {
		Map<Long, DynamicObject> result = new HashMap<>(16);
		List<QFilter> newFilters = new ArrayList<>(10);
		newFilters.add(new QFilter("id", "in", ids));
		// For simulation and effective results, only records having an entry of datatype 2 or 3
		// are loaded.
		if ("cad_calcsimulationresult".equals(entityName) || "cad_calceffectiveresult".equals(entityName)) {

			newFilters.add(new QFilter("entryentity.datatype", "in", new String[] { "2", "3" }));
		}

		DynamicObject[] datas = BusinessDataServiceHelper.load(entityName, selectFields, newFilters.toArray(new QFilter[0]), null);
		for (DynamicObject data : datas) {

			if ("cad_calcsimulationresult".equals(entityName) || "cad_calceffectiveresult".equals(entityName)) {

				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
				// Entries of other datatypes are removed in memory too, so the summing code sees
				// only types 2 and 3.
				entrys.removeIf(p -> !"2".equals(p.getString("datatype")) && !"3".equals(p.getString("datatype")));
			} else if ("cad_trackstdcalcresult".equals(entityName)) {

				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
				// For tracking results, only level-0 entries are kept, and within them only
				// subentries of datatype 2 or 3.
				entrys.removeIf(p -> p.getInt("entrylevel") != 0);

				for (DynamicObject entry : entrys) {
					DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
					subEntrys.removeIf(p -> !"2".equals(p.getString("datatype")) && !"3".equals(p.getString("datatype")));
				}
			}
			// Records with no key id all map to -1, so only the last of them survives in the
			// result.
			result.put(getCalcKey(data), data);
		}
		return result;
	}

	/**
	 * 以keycolid为key，keycolid为空时返回-1
	 */
	private Long getCalcKey(DynamicObject data) {
		// Any empty key id gives -1 after logging the entity and material id.
		Long keyColId = data.getLong("keycolid.id");
		if (!CadEmptyUtils.isEmpty(keyColId)) {
			return keyColId;
		}
		logger.info(String.format("异常数据%s，物料id=%s", data.getDataEntityType().getName(), data.getString("material.id")));
		return -1l;
	}

	/**
	 * 获取模拟结果表数据
	 */
	private static OrmInput getSimulationData(String entityName, List<Object> ids, String selectFields) {
		// Unlike getData, datatype 4 is also included, because the aggregate in updateMatCostInfo
		// needs it for stepamt.
		String algoKey = "kd.macc.cad.formplugin.costestablished.MaterialCostProcessor.getSimulationData";
		QFilter[] filters = { new QFilter("id", "in", ids), new QFilter("entryentity.datatype", "in", new String[] { "2", "3", "4" }) };
		return new OrmInput(algoKey, entityName, selectFields, filters);
	}

	/**
	 * 获取跟踪号模拟结果表数据
	 */
	private static OrmInput getTrackSimulationData(String entityName, List<Object> ids, String selectFields) {
		// Selects only level-0 entries whose subentries have datatype 2, 3 or 4, matching the
		// columns the shared aggregate reads.
		String algoKey = "kd.macc.cad.formplugin.costestablished.MaterialCostProcessor.getTrackSimulationData";
		QFilter[] filters = { new QFilter("id", "in", ids), new QFilter("entryentity.entrylevel", "=", 0), new QFilter("entryentity.subentryentity.datatype",
				"in", new String[] { "2", "3", "4" }) };
		return new OrmInput(algoKey, entityName, selectFields, filters);
	}

	/**
	 * 将已保存的物料成本信息复制到附加目标成本类型
	 */
	public static boolean updateAttachCostType(DynamicObject updateBill, DynamicObject establishedBill, Date effectTime, Map<String, Long> matCostInfos) {

		// The ids are those of records saved for the main target cost type, which
		// updateMatCostInfo put into matCostInfos.
		List<Long> srcMatCostInfoIds = new ArrayList<>(matCostInfos.size());
		for (Entry<String, Long> matCost : matCostInfos.entrySet()) {
			srcMatCostInfoIds.add(matCost.getValue());
		}
		// Nothing was saved for the main target, so there is nothing to copy.
		if (CadEmptyUtils.isEmpty(srcMatCostInfoIds)) {
			logger.info("附加成本类型获取核算属性下的物料成本信息为空。");
			return true;
		}
		QFilter[] filters = { new QFilter("id", "in", srcMatCostInfoIds) };
		DynamicObject[] srcMatCostInfos = BusinessDataServiceHelper.load("cad_matcostinfo",
				"currency,material,lot,configuredcode,tracknumber,project,matversion,auxpty,keycol,keycolid,status,enable,bomtype,bom,processroute,processversion,consideryieldrate,considersubmaterialloss,considerpreparetime,considervalidperiod,iscalccurlevel,entryentity.element,entryentity.subelement,entryentity.standardcost,entryentity.stepamt",
				filters);

		if (CadEmptyUtils.isEmpty(srcMatCostInfos)) {
			return true;
		}

		// Grid rows are grouped by their costtype, which genCostInfo set per pass, so each
		// attached cost type gets only the key ids that had differences for it.
		DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		Map<Long, Set<Long>> costTypeKeyColIds = new HashMap<>(entrys.size());
		for (DynamicObject entry : entrys) {
			costTypeKeyColIds.computeIfAbsent(entry.getLong("costtype.id"), val -> new HashSet<>()).add(entry.getLong("keycolid.id"));
		}
		DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
		// (3) 附加目标成本类型的成本金额
		DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
		for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
			// As in genCostInfo, the bill's target is swapped so that the helper calls and saves
			// below act on the attached cost type.
			updateBill.set("targetcosttype", attachTargetCostType.getDynamicObject("fbasedataid"));
			Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
			Set<Long> targetKeyColIds = costTypeKeyColIds.get(targetCostTypeId);
			// An attached cost type with no grid rows is skipped without any change to its data.
			if (CadEmptyUtils.isEmpty(targetKeyColIds)) {
				continue;
			}

			// 已存在数据的keycolid
			Set<String> tarExistsData = new HashSet<>(10);

			// 生效表更新
			Boolean isAllUpdate = updateBill.getBoolean("isallupdate");
			// 全量更新
			if (Boolean.TRUE.equals(isAllUpdate)) {
				// A full update runs the whole-cost-type helper steps on both cad_matcostinfo and
				// cad_calcpurprices before the per-key expiry.
				CostUpdateEstablishedHelper.dealNotExistsDataByAll("cad_matcostinfo", updateBill, effectTime);
				// 填充expdate
				CostUpdateEstablishedHelper.dealAgainExistsDataByAll("cad_matcostinfo", updateBill, targetKeyColIds);
				CostUpdateEstablishedHelper.dealNotExistsDataByAll("cad_calcpurprices", updateBill, effectTime);
			}
			// 先更新数据
			filters = new QFilter[] { new QFilter("costtype", "=", updateBill.getLong("targetcosttype.id")), new QFilter("keycolid", "in",
					targetKeyColIds), new QFilter("enable", "=", true), new QFilter("effectdate", "<=", effectTime), new QFilter("expdate", ">",
					effectTime) };
			// Selects records that are enabled and valid at effectTime, meaning effectdate <=
			// effectTime < expdate. tarExistsData is shared between both dealExistsDataByPart
			// passes for this cost type.
			List<Object> toIds = QueryServiceHelper.queryPrimaryKeys("cad_matcostinfo", filters, null, -1);
			// 失效老数据
			Lists.partition(toIds, 1000).forEach(list -> {
				CostUpdateEstablishedHelper.dealExistsDataByPart("cad_matcostinfo", list, effectTime, "keycolid", tarExistsData);
			});

			filters = new QFilter[] { new QFilter("costtype", "=", updateBill.getLong("targetcosttype.id")), new QFilter("keycolid", "in",
					targetKeyColIds), new QFilter("billstatus", "=", "C") };
			// 先更新数据
			toIds = QueryServiceHelper.queryPrimaryKeys("cad_purprices", filters, null, -1);

			// 失效老数据
			Lists.partition(toIds, 1000).forEach(list -> {
				CostUpdateEstablishedHelper.dealExistsDataByPart("cad_calcpurprices", list, effectTime, "keycolid", tarExistsData);
			});
			// 更新生效表数据
			Map<Long, Date> matExistExpdates = NewStdCalculateHelper.getExistMaxExpdate("cad_matcostinfo",
					updateBill.getLong("targetcosttype.id"), targetKeyColIds);

			// Source records are handled 1000 at a time, and each batch is first cut down to key
			// ids belonging to this attached cost type.
			List<DynamicObject> srcMatCosts = Arrays.asList(srcMatCostInfos);
			Lists.partition(srcMatCosts, 1000).forEach(list -> {
				List<DynamicObject> fromObjs = new ArrayList<>(list.size());
				for (DynamicObject lt : list) {
					// 不属于本次物料不处理
					if (!targetKeyColIds.contains(lt.getLong("keycolid.id"))) {
						continue;
					}
					fromObjs.add(lt);
				}

				// Maps source record id to new record id. saveMatCostInfo fills it and
				// savePurPrice reads it, so the two calls must keep this order.
				Map<Long, Long> subMatCostInfo = new HashMap<>(fromObjs.size());
				// 保存物料成本信息
				saveMatCostInfo(fromObjs, updateBill, matExistExpdates, subMatCostInfo, matCostInfos);

				// 生成外购物料
				savePurPrice(fromObjs, updateBill, matExistExpdates, subMatCostInfo);

			});

		}
		// Restores the bill's original target cost type after all attached types are processed.
		updateBill.set("targetcosttype", originalTargetCostType);
		return true;
	}

	/**
	 * Copies each source record into a new cad_matcostinfo record for the bill's current target
	 * cost type and saves them in one call. For each record it fills subMatCostInfo with the
	 * source-to-new id mapping, and fills matCostInfosMap under a "costTypeId@keycol" key.
	 */
	private static boolean saveMatCostInfo(List<DynamicObject> fromObjs, DynamicObject updateBill, Map<Long, Date>  matExistExpdates, Map<Long, Long> subMatCostInfo,
			 Map<String, Long> matCostInfosMap) {
		List<DynamicObject> matCostInfos = new ArrayList<>(fromObjs.size());
		// One id is reserved per source record, and index i ties each source to its id in both the
		// copy and subMatCostInfo.
		long[] ids = DBServiceHelper.genLongIds("t_bd_matcostinfo", fromObjs.size());
		Long userId = RequestContext.getOrCreate().getCurrUserId();
		Date time = TimeServiceHelper.now();
		for (int i = 0; i < fromObjs.size(); i++) {
			DynamicObject fromObj = fromObjs.get(i);

			subMatCostInfo.put(fromObj.getLong("id"), ids[i]);

			DynamicObject tarObj = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");

			// All properties except the id are copied; id and masterid then both receive the same
			// reserved id.
			EntityUtil.copyPropertiesWithOutId(tarObj, fromObj);

			tarObj.set("id", ids[i]);
			tarObj.set("masterid", ids[i]);
			tarObj.set("costtype", updateBill.get("targetcosttype"));
			tarObj.set("datasource", "syscopy");
			// The new record starts at the latest existing expiry date for its key id, so it
			// follows the records already present; if there is none, the default effect date is
			// used.
			Date effectTime = matExistExpdates.get(tarObj.getLong("keycolid.id"));
			if (effectTime == null) {
				effectTime = TimeUtils.getDefaultEffectDate();
			}
			tarObj.set("effectdate", effectTime);
			tarObj.set("expdate", TimeUtils.getDeFaultExpDate());
			tarObj.set("remark", ResManager.loadKDString("当前单据按目标成本类型成本复制生成。", "MaterialCostProcessor_0", "macc-cad-business", new Object[0]));
			tarObj.set("creator", userId);
			tarObj.set("createtime", time);
			tarObj.set("modifier", userId);
			tarObj.set("modifytime", time);
			tarObj.set("auditor", userId);
			tarObj.set("audittime", time);
			Long costTypeId = 0l;
			// costtype may hold a loaded object or a raw id, so both forms are read to build the
			// map key.
			if (tarObj.get("costtype") instanceof DynamicObject) {
				costTypeId = tarObj.getLong("costtype.id");
			} else {
				costTypeId = tarObj.getLong("costtype");
			}
			// For example, cost type 5 and keycol K1 give "5@K1". This writes into the same map
			// that updateAttachCostType read its source ids from.
			String key = costTypeId.toString() + "@" + tarObj.getString("keycol");
			matCostInfosMap.put(key, tarObj.getLong("id"));
			matCostInfos.add(tarObj);

		}
		if (!CadEmptyUtils.isEmpty(matCostInfos)) {
			SaveServiceHelper.save(matCostInfos.toArray(new DynamicObject[0]));
		}
		return true;
	}

	/**
	 * Creates one audited purchase-price bill per copied record, with the same key dimensions and
	 * effect date as the copied record. Each bill is linked through matcostid to the record that
	 * saveMatCostInfo created for the same source.
	 */
	private static boolean savePurPrice(List<DynamicObject> fromObjs, DynamicObject updateBill, Map<Long, Date> matExistExpdates, Map<Long, Long> subMatCostInfo) {
		List<DynamicObject> purPrices = new ArrayList<>(fromObjs.size());

		// One bill number is taken from the code rule for each source record, and numbers[i] pairs
		// with fromObjs.get(i).
		String[] numbers = CodeRuleServiceHelper.getBatchNumber("cad_purprices", BusinessDataServiceHelper.newDynamicObject("cad_purprices"), null,
				fromObjs.size());
		Long userId = RequestContext.getOrCreate().getCurrUserId();
		Date time = TimeServiceHelper.now();

		for (int i = 0; i < fromObjs.size(); i++) {
			DynamicObject fromObj = fromObjs.get(i);
			DynamicObject tarObj = BusinessDataServiceHelper.newDynamicObject("cad_purprices");

			tarObj.set("costtype", updateBill.get("targetcosttype"));
			tarObj.set("billno", numbers[i]);
			tarObj.set("currency", fromObj.getLong("currency.id"));
			// 数据来源 成本信息复制生成。
			tarObj.set("remark", ResManager.loadKDString("物料成本信息复制生成。", "MaterialCostProcessor_1", "macc-cad-business", new Object[0]));
			tarObj.set("datasrc", "costupdate");
			tarObj.set("material", fromObj.getLong("material.id"));
			tarObj.set("lot", fromObj.getString("lot"));
			tarObj.set("configuredcode", fromObj.getLong("configuredcode.id"));
			tarObj.set("tracknumber", fromObj.getLong("tracknumber.id"));
			tarObj.set("project", fromObj.getLong("project.id"));
			tarObj.set("matversion", fromObj.getLong("matversion.id"));
			tarObj.set("auxpty", fromObj.getLong("auxpty.id"));
			tarObj.set("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
			tarObj.set("keycol", fromObj.getString("keycol"));
			tarObj.set("keycolid", fromObj.getLong("keycolid.id"));

			// Uses the same effect date rule as saveMatCostInfo, so the price bill and its cost
			// record start together.
			Date effectTime = matExistExpdates.get(fromObj.getLong("keycolid.id"));

			if (effectTime == null) {
				effectTime = TimeUtils.getDefaultEffectDate();
			}
			tarObj.set("effectdate", effectTime);
			tarObj.set("expdate", TimeUtils.getDeFaultExpDate());

			DynamicObjectCollection purEntrys = tarObj.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection matEntrys = fromObj.getDynamicObjectCollection("entryentity");
			BigDecimal amount = BigDecimal.ZERO;
			// Each cost entry becomes a price entry, and amount is their total. For example,
			// standard costs of 2.00 and 3.50 give an amount of 5.50.
			for (DynamicObject matEntry : matEntrys) {
				DynamicObject entry = purEntrys.addNew();
				entry.set("element", matEntry.getLong("element.id"));
				entry.set("subelement", matEntry.getLong("subelement.id"));
				BigDecimal standardCost = matEntry.getBigDecimal("standardcost");
				entry.set("price", standardCost);
				amount = amount.add(standardCost);
			}

			tarObj.set("amount", amount);
			tarObj.set("billstatus", "C");
			// 防止NPE 理论上matcostid不为空
			Long matCostInfoId = subMatCostInfo.get(fromObj.getLong("id"));
			if (CadEmptyUtils.isEmpty(matCostInfoId)) {
				matCostInfoId = 0l;
			}
			tarObj.set("matcostid", matCostInfoId);
			tarObj.set("creator", userId);
			tarObj.set("createtime", time);
			tarObj.set("modifier", userId);
			tarObj.set("modifytime", time);
			tarObj.set("auditor", userId);
			tarObj.set("auditdate", time);
			purPrices.add(tarObj);
		}

		if (!CadEmptyUtils.isEmpty(purPrices)) {
			// All bills of the batch are saved in one call.
			SaveServiceHelper.save(purPrices.toArray(new DynamicObject[0]));
		}
		return true;
	}

}
