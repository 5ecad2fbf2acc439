/*
 * Builds fetch parameters for cad_resourceout, for materials on enabled price lists picked by
 * criteria different from the purchase-price plugin's. getMaterials keeps materials whose
 * preferred manufacturing record has attribute '10020' or '10030' when the BOM rule is on, or
 * whose BOM option setting is 'A' otherwise. pkgFetchPriceParams builds one object per material
 * id, with no supplier entries and no price-list type.
 */
package kd.macc.cad.business.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;

public class PurchasePriceForResourceOut extends AbstractPurchasePrice implements PurEventPlugin{
	
    public PurchasePriceForResourceOut(){
        // Hands the base class the cad_resourceout entity and its ressupentry supplier entry.
        super("cad_resourceout", "ressupentry", true);
    }

    private Long costTypeId = 0L;
    
	public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId,String appNum,Map<String, Object> map) {
    	
    	return new ArrayList<>();
	}
    
	@Override
	public List<DynamicObject> pkgFetchPriceParams(List<Map<String, Object>> collectParams, long ruleId,Set<Long> keyIds, Set<Long> purMatIds) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "cad_calcrule");//维护的价格执行规则
		List<DynamicObject> purPricesDOList = new ArrayList<>(purMatIds.size());
		for (Long id : purMatIds) {
			DynamicObject cadPurpricesDO = BusinessDataServiceHelper.newDynamicObject("cad_resourceout");
			cadPurpricesDO.set("id",id);
			cadPurpricesDO.set("material",id);
			cadPurpricesDO.set("pricerule",rule);//价格执行规则
			cadPurpricesDO.set("createtime",new Date());
			purPricesDOList.add(cadPurpricesDO);
		}
		return purPricesDOList;
	}

	@Override
	public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
	}

	@Override
	public Set<Long> getMaterials(List<Long> proOrgIds) {
		return getMaterials(this.costTypeId,proOrgIds);
	}
	
	/**
	 * Uses the same price-list query, ordering and first-row rule as the purchase-price plugin and
	 * differs only in which attributes or settings qualify.
	 */
	private Set<Long>  getMaterials(Long costTypeId,List<Long> proOrgIds){
		Set<Long> materials = new HashSet<>(16);
		QFilter purPriceQF = new QFilter("status","=","C");
		purPriceQF.and("enable", "=", "1");
		DataSet pmPurpricelist = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#1", "pm_purpricelist", "priceentryentity.material.masterid.id material", purPriceQF.toArray(), null);//采购价目表中的物料
		pmPurpricelist = pmPurpricelist.groupBy(new String[] {"material"}).finish();
		
		Boolean startBomRule = isStartBomRule(costTypeId);
		if(startBomRule) {
			purPriceQF = new QFilter("enable","=","1").and("status", "=", "C");
			QFilter matInfoQF = MatBaseDataFilterHelper.getOrgCtrlQfilter(proOrgIds,"bd_materialmftinfo");
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#2", "bd_materialmftinfo",
					"masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' "
			+"when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level" ,new QFilter[] {purPriceQF,matInfoQF},null);//物料生产信息
			
			materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT).on("material", "masterid")
			.select(pmPurpricelist.getRowMeta().getFieldNames(),
					new String[] {"materialattr","ctrlstrategy","level"}).finish().orderBy(new String[]{"ctrlstrategy desc","level asc"});
			
			// Only the first row of each material after sorting decides, so a material whose
			// preferred record has another attribute is excluded even if a later record would
			// qualify.
			Set<Long> existMats = new HashSet<>(10);
			while (materialInfos.hasNext()) {
				Row row = materialInfos.next();
				Long material = row.getLong("material");//物料
				String materialAttr = row.getString("materialattr");//物料属性
				if (CadEmptyUtils.isEmpty(material)||existMats.contains(material)) {
					continue;
				}else {
					// Unlike the purchase-price plugin, a material with no manufacturing record
					// (null attribute) is not included here.
					if("10020".equals(materialAttr)||"10030".equals(materialAttr)) {
						materials.add(material);
					}
					existMats.add(material);
				}
			}
		}else {
			purPriceQF = new QFilter("costtype","=",costTypeId).and("status", "=", "C").and("enable", "=", "1");
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#3", "cad_bomsetting", "material,matcalcprop", new QFilter[] {purPriceQF},null);//BOM选项设置
			materialInfos = materialInfos.groupBy(new String[] {"material","matcalcprop"}).finish();
			materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT).on("material", "material").select(new String[] {"material","matcalcprop"}).finish();
			// Only 'A' rows pass, so materials without a BOM option setting, which have a null
			// matcalcprop after the left join, are left out.
			materialInfos = materialInfos.filter("matcalcprop='A'");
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
	
}
