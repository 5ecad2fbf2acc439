/*
 * Collects materials and builds contract-based prices for outsourced resources, on top of
 * AbstractPurchasePrice configured with cad_outsourceprice, outsupentry and true. The private
 * getMaterials reads approved purchase-contract materials and narrows them by either material
 * manufacturing info or BOM settings, depending on isStartBomRule. buildPricePojo turns the rows
 * of one material into a quota-weighted unit price per currency. Shared inherited state is ruleId,
 * which pricingPluginCall sets, and priceprecision, which buildPricePojo uses for the final scale.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.price.Supplier;

/**
 * <p>计算主体-计算依据（外购委外资源：合同价），由计算方案指定这种方式时，通过此课调用合同价规则
 * 预留接口，未实现
 * Title: PurchaseContractForOutResource.java
 */
public class PurchaseContractForOutResource extends AbstractPurchasePrice implements PurEventPlugin {

	public PurchaseContractForOutResource() {
		super("cad_outsourceprice", "outsupentry", true);
	}

	/**
	 * Stores ruleId in the inherited field and returns a new empty list; the other parameters are
	 * not read here.
	 */
	public List<PricePluginPojo> pricingPluginCall(String entity, long orgId,
			long costTypeId, long ruleId, String appNum, Map<String, Object> map) {
		this.ruleId = ruleId;
		List<PricePluginPojo> results = new ArrayList<>();
		return results;
	}
	
	@Override
	public Set<Long> getMaterials(List<Long> proOrgIds) {
		return null;
	}

	/**获取采购合同中存在且符合取价条件的料品
	 * 启用BOM规则时取物料属性为10050的料品，否则取BOM设置中计算属性为C的料品
	 */
	private Set<Long> getMaterials(Long costTypeId, List<Long> proOrgIds) {
		Set<Long> materials = new HashSet<>(16);
		QFilter purPriceQF = new QFilter("billstatus", "=", "C");
		DataSet conmPurcontract = QueryServiceHelper.queryDataSet("cad-purchase-contract-getMaterials",
				"conm_purcontract",
				"billentry.material.masterid material",
				purPriceQF.toArray(), null);
		// Grouping by material leaves each material id once, so later joins give no repeated rows
		// from multiple contract lines.
		conmPurcontract = conmPurcontract.groupBy(new String[] {"material"}).finish();
		Boolean startBomRule = isStartBomRule(costTypeId);
		if(startBomRule) {
			purPriceQF = new QFilter("enable","=","1").and("status","=","C");
			QFilter matInfoQF = MatBaseDataFilterHelper.getOrgCtrlQfilter(proOrgIds, "bd_materialmftinfo");
			//物料属性：1行政资源，2能源，3外购件，4委外件
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchaseContractForPurPrices.getMaterials#2",
					"bd_materialmftinfo",
					"masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' "
							+ "when materialattr = '10020' then '2' "
							+ "when materialattr = '10050' then '3' "
							+ "when materialattr = '10040' then '4' else '4' end level",
					new QFilter[] {purPriceQF,matInfoQF}, null);
			// A left join keeps every contract material, and the ordering puts the preferred
			// control strategy and lowest level first, so the first row seen per material is the
			// one that decides.
			materialInfos = conmPurcontract.join(materialInfos, JoinType.LEFT)
					.on("material", "masterid")
					.select(conmPurcontract.getRowMeta().getFieldNames(), new String[] {"materialattr","ctrlstrategy","level"})
					.finish().orderBy(new String[] {"ctrlstrategy desc", "level asc"});
			Set<Long> existMats = new HashSet<Long>(10);
			while(materialInfos.hasNext()){
				Row row = materialInfos.next();
				Long material = row.getLong("material");
				String materialAttr = row.getString("materialattr");
				// existMats records every material already seen, whether or not it was kept, so a
				// material whose first-ranked row is not 10050 stays excluded even if a later row
				// is 10050.
				if(CadEmptyUtils.isEmpty(material)||existMats.contains(material)) {
					continue;
				}
				// 10030（行政资源）, 10020（能源）, 10050（外购件）, 10040（委外件）
				if("10050".equals(materialAttr)) {
					materials.add(material);
				}
				existMats.add(material);
			}
		}else{
			purPriceQF = new QFilter("costtype", "=",costTypeId).and("status","=","C").and("enable","=","1");
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchaseContractForPurPrices.getMaterials#3",
					"cad_bomsetting",
					"material,matcalcprop",new QFilter[] {purPriceQF}, null);
			materialInfos = materialInfos.groupBy(new String[] {"material","matcalcprop"}).finish();
			materialInfos = conmPurcontract.join(materialInfos, JoinType.LEFT)
					.on("material", "material")
					.select(new String[] {"material","matcalcprop"})
					.finish();
			// Contract materials with no matching BOM setting carry a null matcalcprop from the
			// left join and are dropped here.
			materialInfos = materialInfos.filter("matcalcprop='C'");
			while(materialInfos.hasNext()){
				Row row = materialInfos.next();
				Long material = row.getLong("material");
				if(CadEmptyUtils.isEmpty(material)) {
					continue;
				}
				materials.add(material);
			}
		}

		return materials;
	}

	/**
	 * 构造采购价格传输对象数据
	 * @param results
	 * @param currency
	 * @param toDealList
	 */
	private void buildPricePojo (List<PricePluginPojo> results, Long currency,
			List<Row> toDealList) {
		// All rows are treated as one material and auxiliary property, read from the first row; an
		// empty list adds nothing to results.
		if(toDealList.isEmpty()) {
			return;
		}
		PricePluginPojo pricePluginPojo = new PricePluginPojo();
		pricePluginPojo.setCurrency(currency);
		pricePluginPojo.setMaterialId(toDealList.get(0).getLong("material"));
		pricePluginPojo.setAuxptyId(toDealList.get(0).getLong("auxpty"));
		List<Supplier> suppliers = pricePluginPojo.getSuppliers();
		BigDecimal qtySum = BigDecimal.ZERO;
		Map<Long, BigDecimal[]> supplierQtyCostMap = new HashMap<>(16);
		// The first pass sums quantity and amount per supplier, with null quantity or amount
		// counted as zero and each amount passed through transformRate with the target currency.
		for(Row row:toDealList) {
			BigDecimal qty = row.get("qty") == null ? BigDecimal.ZERO
					: row.getBigDecimal("qty");
			BigDecimal amount = row.get("amount") == null ? BigDecimal.ZERO
					: row.getBigDecimal("amount");
			Long supplierId = row.getLong("supplier");
			if(supplierQtyCostMap.containsKey(supplierId)) {
				BigDecimal[] qtyCost = supplierQtyCostMap.get(supplierId);
				qtyCost[0] = qtyCost[0].add(qty);
				amount = transformRate(currency, row, amount);
				qtyCost[1] = qtyCost[1].add(amount);
			}else {
				BigDecimal[] qtyCost = new BigDecimal[2];
				qtyCost[0] = qty;
				qtyCost[1] = transformRate(currency, row, amount);
				supplierQtyCostMap.put(supplierId, qtyCost);
			}
		}
		for (Row row:toDealList) {
			Long supplierId = row.getLong("supplier");
			if(!supplierQtyCostMap.containsKey(supplierId)) {
				continue;
			}
			// Removing the entry makes each supplier emit one Supplier, using the quotarate of its
			// first row; rows with zero quotarate are skipped, so that supplier's totals are left
			// out.
			BigDecimal[] qtyCost = supplierQtyCostMap.remove(supplierId);
			if(qtyCost == null) {
				continue;
			}
			BigDecimal quotarate = row.getBigDecimal("quotarate") == null ? BigDecimal.ZERO
					: row.getBigDecimal("quotarate");
			if(quotarate.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal qty = qtyCost[0];
			BigDecimal amount = qtyCost[1];
			Supplier supplier = new Supplier();
			supplier.setSupplierId(row.getLong("supplier"));
			supplier.setQuoaratio(quotarate);
			// The unit price is total amount over total quantity at scale 10, e.g. 200 over 10
			// gives 20; zero quantity gives price zero.
			BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : amount.divide(qty,10,BigDecimal.ROUND_HALF_UP);
			supplier.setUnitPrice(price);
			suppliers.add(supplier);
			// qtySum accumulates quota rates, not quantities, and is the divisor for normalising.
			qtySum = qtySum.add(quotarate);
		}
		BigDecimal quoaratioAdd = BigDecimal.ZERO;
		// Rescales quotas to sum to exactly 100: rates 30 and 60 give qtySum 90, the first gets
		// 30*100/90 = 33.3333333333 and the last gets the remainder 66.6666666667. A single
		// supplier gets 100.
		for (int i = 0; i < suppliers.size();i++) {
			Supplier supplier = suppliers.get(i);
			BigDecimal quoaratio = supplier.getQuoaratio();
			if(i == suppliers.size() - 1) {
				supplier.setQuoaratio(new BigDecimal(100).subtract(quoaratioAdd));
			}else {
				BigDecimal num = quoaratio.multiply(new BigDecimal(100)).divide(qtySum,10,BigDecimal.ROUND_HALF_UP);
				supplier.setQuoaratio(num);
				quoaratioAdd = quoaratioAdd.add(num);
			}
		}
		BigDecimal amount = BigDecimal.ZERO;
		if(!pricePluginPojo.getSuppliers().isEmpty()) {
			for (Supplier supplier:pricePluginPojo.getSuppliers()) {
				// Each supplier adds unit price times its share over 100, so prices 20 and 26 with
				// the shares above give about 6.6667 + 17.3333 = 24.
				BigDecimal amountFactor = supplier.getUnitPrice().multiply(supplier.getQuoaratio()).divide(new BigDecimal(100),10,BigDecimal.ROUND_HALF_UP);
				amount = amount.add(amountFactor);
			}
		}
		// A zero weighted price, including when no supplier is left, produces no entry in results.
		if(amount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		pricePluginPojo.setAmount(amount.setScale(priceprecision,BigDecimal.ROUND_HALF_UP));
		// Runs initPricePluginPojo just before the object is added; here that method has an empty
		// body.
		initPricePluginPojo(pricePluginPojo);
		results.add(pricePluginPojo);
	}

	@Override
	public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
		
	}
}
