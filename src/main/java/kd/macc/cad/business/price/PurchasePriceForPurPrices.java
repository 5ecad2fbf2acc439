/*
 * Builds purchase-price fetch parameters for materials on enabled price lists and turns the
 * fetched supplier prices into one price result per material. pricingPluginCall stores the cost
 * type and the sub-elements that have a positive standard rate, then calls the inherited
 * pricingCall. pkgFetchPriceParams builds one cad_purprices object per material and rule
 * price-list type. pkgResultData weights each supplier's unit price by its normalized quota and
 * merges results for the same material. priceType2Element is filled in pkgFetchPriceParams and
 * read in pkgResultData, so a result only finds its element after the params step has run on the
 * same instance.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.price.Supplier;

public class PurchasePriceForPurPrices extends AbstractPurchasePrice implements PurEventPlugin{
	
	/**
	 * Keyed by material id and holds the first result built for each material, so later price-list
	 * types for that material are merged into it rather than added to the result list again.
	 */
	private final Map<Long,PricePluginPojo> material2Pojo = new HashMap<>(16);
	
	/**
	 * Maps a price-list type from the rule entries to its element id; the built parameter carries
	 * the same type object, so pkgResultData can look its element up again.
	 */
	private final Map<DynamicObject,Long> priceType2Element = new HashMap<>(16);
	
	/**
	 * Sub-element ids whose standard rate for the current cost type is above zero, set in
	 * pricingPluginCall and used to skip price-list types.
	 */
	private List<Object> rateSettingSubEles = new ArrayList<>(10);
	
	/**
	 * Stays 0 until pricingPluginCall runs; getMaterials(List) reads it.
	 */
	private Long costTypeId = 0L;
	
    public PurchasePriceForPurPrices(){
        // Hands the base class the cad_purprices entity and its pursupentry supplier entry.
        super("cad_purprices", "pursupentry", true);
    }

	public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId, String appNum,Map<String, Object> map) {
		// Both fields are set before pricingCall so that steps run from it see this cost type's
		// rate settings and BOM choice.
		this.rateSettingSubEles = getMoreZeroRateSetting(costTypeId);
		this.costTypeId = costTypeId;
		return pricingCall(entity, orgId, costTypeId, ruleId);
	}

	@Override
	public Set<Long> getMaterials(List<Long> proOrgIds) {
		return getMaterials(this.costTypeId,proOrgIds);
	}
	
	/**
	 * Reads material master ids from price-list entries that are enabled with status C, grouped
	 * once, then keeps only those qualified either by material manufacturing info, when the BOM
	 * rule is on for the cost type, or by the cost type's BOM option settings.
	 */
	private Set<Long>  getMaterials(Long costTypeId,List<Long> purOrgIds){
		Set<Long> materials = new HashSet<>(16);
		QFilter purPriceQF = new QFilter("status","=","C");
		purPriceQF.and("enable", "=", "1");
		DataSet pmPurpricelist = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#1", "pm_purpricelist", "priceentryentity.material.masterid.id material", purPriceQF.toArray(), null);//采购价目表中的物料
		// Grouping leaves one row per material, so the later joins do not repeat a material once
		// for each price-list entry.
		pmPurpricelist = pmPurpricelist.groupBy(new String[] {"material"}).finish();
		
		Boolean startBomRule = isStartBomRule(costTypeId);
		if(startBomRule) {
			purPriceQF = new QFilter("enable","=","1").and("status", "=", "C");
			// Limits manufacturing info to records the given organizations may use under the
			// base-data control settings.
			QFilter matInfoQF = MatBaseDataFilterHelper.getOrgCtrlQfilter(purOrgIds,"bd_materialmftinfo");
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#2", "bd_materialmftinfo",
					"masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' "
			+"when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level" ,new QFilter[] {purPriceQF,matInfoQF},null);//物料生产信息
			
			// The left join keeps price-list materials with no manufacturing info, leaving
			// materialattr null. Sorting by ctrlstrategy descending and then level ascending puts
			// the preferred record of each material first; level ranks the listed attribute codes
			// 1 to 4 and gives every other code 4.
			materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT).on("material", "masterid")
			.select(pmPurpricelist.getRowMeta().getFieldNames(),
					new String[] {"materialattr","ctrlstrategy","level"}).finish().orderBy(new String[]{"ctrlstrategy desc","level asc"});
			
			// Only the first row of each material is judged. With records '10030' (level 1) and
			// '10040' (level 4) under the same ctrlstrategy, the '10030' row comes first, marks
			// the material as seen without adding it, and the '10040' row is ignored.
			Set<Long> existMats = new HashSet<>(10);
			while (materialInfos.hasNext()) {
				Row row = materialInfos.next();
				Long material = row.getLong("material");//物料
				String materialAttr = row.getString("materialattr");//物料属性
				if (CadEmptyUtils.isEmpty(material)||existMats.contains(material)) {
					continue;
				}else {
					// A material counts only if its first row has attribute '10040' or it has no
					// manufacturing record at all; it is marked as seen either way.
					if("10040".equals(materialAttr)||materialAttr==null) {
						materials.add(material);
					}
					existMats.add(material);
				}
			}
		}else {
			purPriceQF = new QFilter("costtype","=",costTypeId).and("status", "=", "C").and("enable", "=", "1");
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#3", "cad_bomsetting", "material,matcalcprop", new QFilter[] {purPriceQF},null);//BOM选项设置
			materialInfos = materialInfos.groupBy(new String[] {"material","matcalcprop"}).finish();
			// Materials with no BOM option setting come through the left join with a null
			// matcalcprop.
			materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT).on("material", "material").select(new String[] {"material","matcalcprop"}).finish();
			// A material with both an 'A' and a 'B' setting keeps its 'B' row and is included; the
			// set removes duplicates.
			materialInfos = materialInfos.filter("matcalcprop='B' or matcalcprop is null");
			while (materialInfos.hasNext()) {
				Row row = materialInfos.next();
				Long material = row.getLong("material");
				if (CadEmptyUtils.isEmpty(material)) {
					continue;
				}else {
					materials.add(material);
				}
			}

		}
		return materials;
	}

	/**
	 * Called on each result in pkgResultData before its cost details are read; the body does
	 * nothing here.
	 */
	public void initPricePlugin(PricePluginPojo pricePluginPojo) {
		
	}

	@Override
	public List<DynamicObject> pkgFetchPriceParams(List<Map<String, Object>> collectParams, long ruleId,Set<Long> keyIds,Set<Long> purMatIds) {
		Set<Long> supplierIds = new HashSet<Long>(16);
		// Supplier ids from all materials are gathered first so that every supplier is loaded in
		// one cache call.
		for (Map<String, Object> collectParam : collectParams) {
			if (collectParam.get("entry") != null) {//收集供应商分录数据
				List<Map<String, Object>> supplierEntrys = (List<Map<String, Object>>) collectParam.get("entry");
				for (Map<String, Object> supplierEntry : supplierEntrys) {
					Long supplierId = (Long) supplierEntry.get("supplierId");
					supplierIds.add(supplierId);
				}
			}
		}
		Map<Object, DynamicObject> supplierDOMap = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");//供应商
		Map<Long, Long> defEleSubEleMap = getDefEleSubEleMap();//默认要素子要素类型
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "cad_calcrule");//维护的价格执行规则
		// Every rule entry registers its price-list type; if two entries share a type, the later
		// entry's element replaces the earlier one.
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
		for (DynamicObject dynamicObject : entryentity) {
			DynamicObject pricelisttype = dynamicObject.getDynamicObject("pricelisttype");
			long element = dynamicObject.getLong("element.id");
			this.priceType2Element.put(pricelisttype, element);
		}
		List<DynamicObject> purPricesDOList = new ArrayList<>(collectParams.size());
		for (Map<String, Object> collectParam : collectParams) {
			long id = (long) collectParam.get("materialId");//物料id
			// With no price-list types, each material gets a single parameter object whose price
			// type is null.
			if(this.priceType2Element.keySet().isEmpty()) {
				DynamicObject cadPurpricesDO = buildFetchPriceParam(keyIds, supplierDOMap, rule, collectParam, id, 0L,null);
				purPricesDOList.add(cadPurpricesDO);
			}else {
				// Otherwise one object per material and type, e.g. 3 materials and 2 types give up
				// to 6 objects.
				for(Map.Entry<DynamicObject,Long> entry:this.priceType2Element.entrySet()) {
					DynamicObject priceType = entry.getKey();
					Long elementId = entry.getValue();
					// A type is dropped when its element has a system sub-element whose standard
					// rate for this cost type is positive.
					if(defEleSubEleMap.containsKey(elementId)) {
						Long subEle = defEleSubEleMap.get(elementId);
						if(this.rateSettingSubEles.contains(subEle)) {
							continue;//存在该系统要素类型的子类型，且对应标准费率设置大于0，则跳过
						}
					}
					DynamicObject cadPurpricesDO = buildFetchPriceParam(keyIds, supplierDOMap, rule, collectParam, id, 0L,priceType);
					purPricesDOList.add(cadPurpricesDO);
				}
			}
			
		}
		return purPricesDOList;
	}
	
	/**
	 * Pairs each enabled system element with an enabled system sub-element of the same type
	 * through an inner join; when several sub-elements share a type, the last row read wins.
	 */
	private Map<Long, Long> getDefEleSubEleMap() {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter.and(new QFilter("issystem", "=", Boolean.TRUE));
        DataSet eleDataSet = QueryServiceHelper.queryDataSet("getDefEleSubEleMap#1", "cad_element", "id element,type", new QFilter[]{filter}, null);
        DataSet subEleDataSet = QueryServiceHelper.queryDataSet("getDefEleSubEleMap#2", "cad_subelement", "id subelement,type", new QFilter[]{filter}, null);
        DataSet dataSet = eleDataSet.join(subEleDataSet, JoinType.INNER).on("type", "type").select(eleDataSet.getRowMeta().getFieldNames(), new String[]{"subelement"}).finish();
        Map<Long, Long> defEleSubEleMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long element = row.getLong("element");
            Long subElement = row.getLong("subelement");
            if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(element)||kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(subElement)) {
                continue;
            }
            defEleSubEleMap.put(element, subElement);
        }
        return defEleSubEleMap;
    }
	
	/**
	 * The id starts at the material id and is raised until keyIds accepts it, so ids stay unique
	 * across all calls that share the set: material 500 with 500 and 501 already taken gets 502.
	 * pkgResultData uses this id as the prefix of its lookup keys.
	 */
	public DynamicObject buildFetchPriceParam(Set<Long> keyIds,Map<Object, DynamicObject> supplierDOMap,DynamicObject rule,
			Map<String, Object> collectParam,long id,long auxptyId,DynamicObject priceType) {
        DynamicObject cadPurpricesDO = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        while (!keyIds.add(id)){//防止生成id相同
			id++;
		}
        cadPurpricesDO.set("id",id);
        cadPurpricesDO.set("material",collectParam.get("materialId"));//物料
        cadPurpricesDO.set("pricerule",rule);//价格执行规则
        cadPurpricesDO.set("createtime",new Date());
        cadPurpricesDO.set("auxpty",auxptyId);//辅助属性
        cadPurpricesDO.set("pricelisttype",priceType);//价目表类型
        DynamicObjectCollection pursupentrys = cadPurpricesDO.getDynamicObjectCollection(billEntryIden);//实体分录实体标识
        // Each supplier entry becomes a row whose id is the supplier id, which pkgResultData later
        // puts into its price keys.
        List<Map<String, Object>> supplierEntrys = (List<Map<String, Object>>) collectParam.get("entry");//价格供应商分录信息
        for (Map<String, Object> supplierEntry : supplierEntrys) {
            Long supplierId = (Long) supplierEntry.get("supplierId");//供应商id
            DynamicObject pursupentry = pursupentrys.addNew();
            pursupentry.set("id",supplierId);//实体分录id
            pursupentry.set("supplier",supplierDOMap.get(supplierId));//供应商
            pursupentry.set("quotaratio",supplierEntry.get("quotaRate"));//比例
        }
        return cadPurpricesDO;
    }

	@Override
	public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
		
	}

	@Override
	public void pkgResultData(List<PricePluginPojo> res,long currency, List<DynamicObject> purPricesDOList,
			Map<String, Object> featchPriceMap, Map<String, BigDecimal> matToManuPrice, long ruleId) {

		// Each built object yields at most one result or one merge; objects whose total works out
		// to zero are skipped.
		for (DynamicObject purPrices : purPricesDOList) {
            PricePluginPojo pricePluginPojo = new PricePluginPojo();
            pricePluginPojo.setCurrency(currency);//当前取币别
            pricePluginPojo.setMaterialId(purPrices.getLong("material"));//物料
            pricePluginPojo.setAuxptyId(0L);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal entrySum = BigDecimal.ZERO;
            DynamicObjectCollection pursupentry = purPrices.getDynamicObjectCollection(billEntryIden);//实体分录实体标识
            String splitChar = "$$";//连接符
            List<Supplier> supplierList = new ArrayList<>();
            if(pursupentry.isEmpty()) {//无供应商
                // With no supplier rows, the key uses the object id with "0" for both the entry id
                // and the sequence, and the fetched supplier and price take the whole 100 quota.
                String key = jointKeyNoEnd(splitChar,purPrices.getString("id"),"0","0");
                amount = featchPriceMap.get(key + "unitprice") == null ? BigDecimal.ZERO : (BigDecimal) featchPriceMap.get(key + "unitprice");
                // The fetched price goes through transformRate with the target currency before the
                // zero check.
                amount = transformRate(currency, featchPriceMap, key, amount);
                Long supplierId = (Long) featchPriceMap.get(key + "supplier");
                if(supplierId == null||amount.compareTo(BigDecimal.ZERO)==0) {
                    continue;
                }else {
                	Supplier supplier = new Supplier();
                	supplier.setSupplierId(supplierId);//供应商id
                	supplier.setQuoaratio(new BigDecimal(100));//供货比例
                	entrySum = new BigDecimal(100);
                	supplier.setUnitPrice(amount.setScale(priceprecision, RoundingMode.HALF_UP));//供货单价
                	supplier.setManualPrice(false);
                	Map<String, Object> extFieldMap = supplier.getExtFieldMap();
    				extFieldMap.put("pricetype", featchPriceMap.get(key + "pricetype"));
                	supplierList.add(supplier);
                }
            }else {
                for (DynamicObject entry : pursupentry) {
                    String key = jointKeyNoEnd(splitChar,purPrices.getString("id"),entry.getString("id"),entry.getString("seq"));
                    BigDecimal unitPrice = featchPriceMap.get(key + "unitprice") == null ? BigDecimal.ZERO : (BigDecimal) featchPriceMap.get(key + "unitprice");
                    
                    unitPrice = transformRate(currency, featchPriceMap, key, unitPrice);
                    
                    boolean manualPrice = false;
                    // A zero price falls back to the manual price for the material when manual
                    // prices are enabled; a missing manual price is null and is skipped below.
                    if(unitPrice.compareTo(BigDecimal.ZERO)==0&&isManualspecified) {
                        unitPrice = matToManuPrice.get(purPrices.getString("material"));
                        manualPrice = true;
                    }
                    if(unitPrice==null||unitPrice.compareTo(BigDecimal.ZERO)==0) {
                        continue;
                    }else {
                        // entrySum adds up only the quotas of suppliers that got a price, so the
                        // shares of skipped suppliers are spread over the rest by the
                        // normalization below.
                        entrySum = entrySum.add(entry.getBigDecimal("quotaratio"));
                        Supplier supplier = new Supplier();
                        supplier.setSupplierId(entry.getDynamicObject("supplier").getLong("id"));//供应商id
                        supplier.setQuoaratio(entry.getBigDecimal("quotaratio"));//供货比例
                        supplier.setUnitPrice(unitPrice.setScale(priceprecision, RoundingMode.HALF_UP));//供货单价
                        supplier.setManualPrice(manualPrice);
						Map<String, Object> extFieldMap = supplier.getExtFieldMap();
						extFieldMap.put("pricetype", featchPriceMap.get(key + "pricetype"));
                        supplierList.add(supplier);
                    }
                }
            }
            // Each supplier but the last is scaled by 100/entrySum rounded to 2 places, and the
            // last one takes the remainder so the quotas add up to exactly 100. Quotas 30 and 30
            // (entrySum 60) give a factor of 1.67, so the first gets 50.10 and the last 49.90.
            BigDecimal quoaratioAdd = BigDecimal.ZERO;
            for(int i=0; i<supplierList.size();i++) {
                Supplier supplier = supplierList.get(i);
                BigDecimal quoaratio = supplier.getQuoaratio();
                if(i==supplierList.size()-1) {
                    supplier.setQuoaratio(new BigDecimal(100).subtract(quoaratioAdd));//供货比例
                }else {
                    BigDecimal num = new BigDecimal(100).divide(entrySum,2,RoundingMode.HALF_UP);
                    BigDecimal multiply = quoaratio.multiply(num);
                    quoaratioAdd = quoaratioAdd.add(quoaratio.multiply(num));
                    supplier.setQuoaratio(multiply);//供货比例
                }
            }
            amount = BigDecimal.ZERO;
            pricePluginPojo.setSuppliers(supplierList);
            if(!pricePluginPojo.getSuppliers().isEmpty()){
                for (Supplier supplier : pricePluginPojo.getSuppliers()) {
                    if(entrySum.compareTo(BigDecimal.ZERO)>0) {
                        // The amount is the sum of unit price times quota / 100 at 10 decimals:
                        // 10.00 at 50.10 plus 12.00 at 49.90 gives 5.01 + 5.988 = 10.998.
                        BigDecimal amountFactor = supplier.getUnitPrice().multiply(supplier.getQuoaratio()).divide(new BigDecimal(100),10,RoundingMode.HALF_UP);//供应商单价乘以百分比
                        amount = amount.add(amountFactor);
                    }
                }
            }
            if(amount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            // The result amount is rounded to the price precision, while the cost detail below
            // keeps the unrounded amount.
            pricePluginPojo.setAmount(amount.setScale(priceprecision,RoundingMode.HALF_UP));
            this.initPricePlugin(pricePluginPojo);
            List<CostInfoDetail> costInfoDetailList = pricePluginPojo.getCostInfoDetailList();
            DynamicObject pricelisttype = purPrices.getDynamicObject("pricelisttype");
            Long element = this.priceType2Element.get(pricelisttype);
            CostInfoDetail costInfoDetail = new CostInfoDetail();
            costInfoDetail.setPrice(amount);
        	// Only the one element tested below gets its own fixed element and sub-element pair;
        	// any other element, or no element, gets the same default pair.
        	if(element==null) {//无对应要素时使用默认要素及子要素
        		costInfoDetail.setElement(773126985240072192L);
        		costInfoDetail.setSubElement(773175233367685120L);
        	}else if(element.equals(773141433937984512L)) {//该要素使用其对应的子要素
        		costInfoDetail.setElement(773141433937984512L);
        		costInfoDetail.setSubElement(773175492709890048L);
        	}else {
        		costInfoDetail.setElement(773126985240072192L);
        		costInfoDetail.setSubElement(773175233367685120L);
        	}
    		costInfoDetailList.add(costInfoDetail);
    		
    		// Later results for a material add their cost detail and suppliers to the first result
    		// instead of adding a new entry to res.
    		PricePluginPojo pricePluginPojoExist = material2Pojo.get(purPrices.getLong("material"));
			if(pricePluginPojoExist==null) {//同一物料的多条价格结果合并为一份成本明细及供应商结果
                this.material2Pojo.put(purPrices.getLong("material"), pricePluginPojo);
				res.add(pricePluginPojo);
			}else {
				this.merge(pricePluginPojo, pricePluginPojoExist);
			}
        }
	
		
	}
	
	/**
	 * Only the first cost detail of the new result is used, which is the single detail
	 * pkgResultData adds. Its price is added to every existing detail with the same element, or
	 * the detail is appended if none matches; the new suppliers are always appended.
	 */
	private void merge(PricePluginPojo pricePluginPojo,PricePluginPojo pricePluginPojoed) {
		List<CostInfoDetail> costInfoDetailListeds = pricePluginPojoed.getCostInfoDetailList();
		List<CostInfoDetail> costInfoDetailList = pricePluginPojo.getCostInfoDetailList();
		if(costInfoDetailList==null||costInfoDetailList.isEmpty()) {
			return;
		}
		boolean flag = false;
		CostInfoDetail costInfoDetail = costInfoDetailList.get(0);
		for (CostInfoDetail costInfoDetailed : costInfoDetailListeds) {
			if(costInfoDetailed.getElement().equals(costInfoDetail.getElement())) {
				costInfoDetailed.setPrice(costInfoDetailed.getPrice().add(costInfoDetail.getPrice()));
				flag = true;
			}
		}
		if(!flag) {
			costInfoDetailListeds.add(costInfoDetail);
		}
		pricePluginPojoed.getSuppliers().addAll(pricePluginPojo.getSuppliers());
	}
	
    /**
     * Returns the sub-element values of rate-setting rows for the cost type whose entry standard
     * rate is above zero.
     */
    private List<Object> getMoreZeroRateSetting(Long costType) {
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("entryentity.stdrate", ">", BigDecimal.ZERO));
        DynamicObjectCollection stdRateSettings = QueryServiceHelper.query("cad_stdratesetting", "entryentity.subelement subelement", new QFilter[]{filter});
        return DynamicObjectHelper.getFieldList(stdRateSettings, "subelement");
    }
	
}
