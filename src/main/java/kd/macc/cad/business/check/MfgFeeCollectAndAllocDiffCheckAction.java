/*
 * Checks whether manufacturing fee collection bills (cad_mfgfeebill) are matched by allocation
 * bills, separately for the three allocation kinds allocmold 'A', 'B' and 'C'. doCheck queries the
 * collection bills once and splits them by allocmold. It then joins each group with its allocation
 * bills on id against srcbillid. Collection rows with no allocation, and allocation rows with no
 * collection, are grouped per cost center and expense item, and each group whose summed
 * totalamount is non-zero becomes a detail result. For app "sca", addBillNo also gathers bill
 * numbers into two maps keyed "costcenter@expenseitem", which getCollStr prints into the messages.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 检查制造费用资源归集和费用分配的金额是否有差异
 */
public class MfgFeeCollectAndAllocDiffCheckAction extends AbstractSingleCalcCheckAction {

	// 选择字段
	String selectFields = "costcenter,costcenternumber,costcentername,expenseitem,"
			+ "expenseitemnumber,expenseitemname,currency,totalamount";

	/**
	 * 检查制造费用资源归集和费用分配的金额是否有差异
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void doCheck() {

		// The context supplies the app number, cost center ids, cost account and period that every
		// filter below is built from.
		CalcCheckContext context = this.getContext();
		// 归集、分配单单据号（仅sca应用收集）
		Map<String, List<String>> mfgBillNosMap = Maps.newHashMapWithExpectedSize(10);
		// Both maps hold bill numbers under a "costcenter@expenseitem" key. They are filled only
		// when isSca() is true, and only the sca message branches read them.
		Map<String, List<String>> allocBillNosMap = Maps.newHashMapWithExpectedSize(10);

		// 1.公共过滤条件
		QFilter commonFilter = getCommonFilter(context);

		// 核算应用
		QFilter appnumFilter = new QFilter("appnum", "=", context.getAppNum());

		// 已确认
		QFilter confirmFilter = new QFilter("allocstatus", "=", "2");

		// 2.制造费用
		DataSet mfgFeeDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_mfgfeebill",
				"billno,id,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,"
						+ "expenseitem,expenseitem.number expenseitemnumber,expenseitem.name expenseitemname,totalamount,"
						+ "currency,allocmold",
				new QFilter[] { commonFilter, appnumFilter }, null);
		// The copy goes to addBillNo, which iterates it, so mfgFeeDataSet is still available for
		// the three allocmold filters below.
		if (this.isSca()) {
			this.addBillNo(mfgFeeDataSet.copy(), mfgBillNosMap);
		}

		// 按分配类型拆分成三个
		// 非生产人力费用
		DataSet nonProMfgDataSet = mfgFeeDataSet.filter("allocmold='A'");
		// 辅助生产人力费用
		DataSet auxProMfgDataSet = mfgFeeDataSet.filter("allocmold='B'");
		// 基本生产人力费用
		DataSet proMfgDataSet = mfgFeeDataSet.filter("allocmold='C'");

		// This source-type filter is shared by the non-production, auxiliary and basic allocation
		// queries; the co-allocation query filters on its own srctype field instead.
		QFilter srcTypeFilter = new QFilter("srcbillentry.type", "=", "A");

		// 3.非生产人力费用分配单
		DataSet nonProAllocDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_nonprodalloc",
				"billno,srcbillentry.srcbill as srcbillid,costcenter,"
						+ "costcenter.number as costcenternumber,costcenter.name as costcentername,"
						+ "expenseitem,expenseitem.number as expenseitemnumber,expenseitem.name as expenseitemname,"
						+ "amount as noproamount,currency, amount as totalamount",
				new QFilter[] { commonFilter, srcTypeFilter, appnumFilter }, null);
		if (this.isSca()) {
			// Allocation bill numbers from every allocation query go into the same
			// allocBillNosMap, so one key can list bills of several kinds.
			this.addBillNo(nonProAllocDataSet.copy(), allocBillNosMap);
		}

		// 3.1 检查非生产人力费用的归集行与分配行的是否存在【归集无分配】
		// 分配无归集
		DataSet nonProMfgAndAllocDataSet1 = nonProMfgDataSet.join(nonProAllocDataSet, JoinType.LEFT)
				.on("id", "srcbillid").select(selectFields.split(","), new String[] { "srcbillid" }).finish();
		// The LEFT join keeps every collection row, so a null srcbillid means no allocation row
		// points at it. This RIGHT join keeps every allocation row, so a null id means its source
		// bill is not among the 'A' collection rows.
		DataSet nonProMfgAndAllocDataSet2 = nonProMfgDataSet.join(nonProAllocDataSet, JoinType.RIGHT)
				.on("id", "srcbillid").select(new String[] { "id" }, selectFields.split(",")).finish();
		// 此时有问题
		nonProMfgAndAllocDataSet1 = nonProMfgAndAllocDataSet1.filter("srcbillid is null").select(selectFields);
		// Both unmatched sides are projected onto the same selectFields columns so they can be
		// unioned; totalamount is the collected amount on one side and the allocated amount on the
		// other.
		nonProMfgAndAllocDataSet2 = nonProMfgAndAllocDataSet2.filter("id is null").select(selectFields);

		// distinct collapses rows equal in every selected column, so two unmatched rows with the
		// same cost center, item, currency and amount count once in the sum below.
		DataSet nonProMfgAndAllocDataSet = nonProMfgAndAllocDataSet1.union(nonProMfgAndAllocDataSet2).distinct();

		// Currency is not a grouping key, so amounts for one cost center and expense item are
		// summed across currencies.
		nonProMfgAndAllocDataSet = nonProMfgAndAllocDataSet
				.groupBy(new String[] { "costcenter", "costcenternumber", "costcentername", "expenseitem",
						"expenseitemnumber", "expenseitemname" })
				.sum("totalamount").finish();
		// Only groups with a non-zero net are reported. For example, unmatched rows of 100 and
		// -100 sum to 0 and are dropped, while 100 and 50 give 150 and are kept.
		nonProMfgAndAllocDataSet = nonProMfgAndAllocDataSet.filter("totalamount != 0");

		// 4.辅助生产人力费用分配单
		DataSet auxProAllocDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_auxprodalloc",
				"billno,srcbillentry.srcbill as srcbillid,costcenter,costcenter.number costcenternumber,"
						+ "costcenter.name costcentername,parallelentity.parexpenseitem as expenseitem,"
						+ "parallelentity.parexpenseitem.number as expenseitemnumber,parallelentity.parexpenseitem.name as expenseitemname,"
						+ "currency,parallelentity.parallocamount as totalamount",
				new QFilter[] { commonFilter, srcTypeFilter, appnumFilter }, null);
		if (this.isSca()) {
			this.addBillNo(auxProAllocDataSet.copy(), allocBillNosMap);
		}

		// 4.1经费用辅助生产人力费用的归集行与分配行的是否存在【归集无分配】
		// 分配无归集
		DataSet auxProMfgAndAllocDataSet1 = auxProMfgDataSet.join(auxProAllocDataSet, JoinType.LEFT).on("id", "srcbillid")
				.select(selectFields.split(","), new String[] { "srcbillid" }).finish();
		DataSet auxProMfgAndAllocDataSet2 = auxProMfgDataSet.join(auxProAllocDataSet, JoinType.RIGHT)
				.on("id", "srcbillid").select(new String[] { "id" }, selectFields.split(",")).finish();
		// 此时有问题
		auxProMfgAndAllocDataSet1 = auxProMfgAndAllocDataSet1.filter("srcbillid is null").select(selectFields);
		auxProMfgAndAllocDataSet2 = auxProMfgAndAllocDataSet2.filter("id is null").select(selectFields);

		// Unlike the non-production branch, grouping and the zero filter happen only inside the if
		// below. When there are no unmatched rows, this union stays as it is.
		DataSet auxProMfgAndAllocDataSet = auxProMfgAndAllocDataSet1.union(auxProMfgAndAllocDataSet2).distinct();

		// 检查受益成本中心分摊金额
		DataSet auxCopyDs = auxProMfgAndAllocDataSet.copy();
		// The copy is iterated to collect cost centers, which leaves auxProMfgAndAllocDataSet
		// intact for the union below.
		if (!auxCopyDs.isEmpty()) {

			// 辅助生产人力费用还需加上已确认的非生产人力费用分配到对应受益成本中心的金额
			// 过滤成本中心,取差异报告的成本中心作为过滤条件
			Set<Long> costcenterIds = Sets.newHashSetWithExpectedSize(10);
			for (Row row : auxCopyDs) {
				// These cost centers of unmatched auxiliary rows become the benefiting cost
				// centers used to look up confirmed non-production allocations.
				costcenterIds.add(row.getLong("costcenter"));
			}

			// 非生产制造费用的过滤条件
			QFilter dutyFilter = new QFilter("entryentity.benefcostcenter", "in", costcenterIds);
			// Benefiting cost center is aliased as costcenter and allocamt as totalamount, so
			// these rows line up with selectFields. Only confirmed bills (allocstatus 2) for the
			// collected cost centers are read.
			DataSet nonProdAlloc = QueryServiceHelper.queryDataSet(this.getAlgoKey("auxCheck"), "cad_nonprodalloc",
					// 第一个字段“分配单单号”
					"billno,"
							// 受益成本中心
							+ "entryentity.benefcostcenter costcenter,"
							+ "entryentity.benefcostcenter.number costcenternumber,"
							+ "entryentity.benefcostcenter.name costcentername,expenseitem,"
							+ "expenseitem.number as expenseitemnumber,expenseitem.name as expenseitemname,"
							+ "currency,entryentity.allocamt totalamount",
					new QFilter[] { commonFilter, appnumFilter, confirmFilter, dutyFilter }, null);
			// These bill numbers are keyed by the benefiting cost center, matching the keys of the
			// unmatched auxiliary rows.
			if (this.isSca()) {
				this.addBillNo(nonProdAlloc.copy(), allocBillNosMap);
			}
			// 收集的金额
			auxProMfgAndAllocDataSet = auxProMfgAndAllocDataSet.union(nonProdAlloc.select(selectFields));

			// Amounts allocated in from non-production bills are summed together with the
			// unmatched auxiliary rows per cost center and expense item.
			auxProMfgAndAllocDataSet = auxProMfgAndAllocDataSet
					.groupBy(new String[] { "costcenter", "costcenternumber", "costcentername", "expenseitem",
							"expenseitemnumber", "expenseitemname" })
					.sum("totalamount").finish();
			// Groups whose combined amounts net to zero are not reported.
			auxProMfgAndAllocDataSet = auxProMfgAndAllocDataSet.filter("totalamount != 0");
		}

		// 5.基本生产人力费用分配单
		DataSet basicProAllocDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_basicalloc",
				"billno,srcbillentry.srcbill as srcbillid,costcenter,costcenter.number as costcenternumber,"
						+ "costcenter.name as costcentername,expenseitem,expenseitem.number as expenseitemnumber,"
						+ "expenseitem.name as expenseitemname,currency,amount as totalamount",
				new QFilter[] { commonFilter, srcTypeFilter, appnumFilter }, null);
		// Basic allocation bill numbers also go into allocBillNosMap under their own cost center
		// and expense item.
		if (this.isSca()) {
			this.addBillNo(basicProAllocDataSet.copy(), allocBillNosMap);
		}

		// 6.基本生产人力共用费用分配单
		QFilter orgAndManuOrgFilter = getOrgAndManuOrgFilter(context);

		// 过滤受益成本中心
		if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
			// The result of and() is not reassigned, so these calls rely on it extending
			// orgAndManuOrgFilter itself. The cost center restriction is added only when the
			// context has cost center ids.
			orgAndManuOrgFilter.and(new QFilter("benefcostcenter", "in", context.getCostCenterIds()));
		}
		// 成本账簿、会计期间
		orgAndManuOrgFilter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
		// This query uses this org filter plus cost account and period instead of commonFilter.
		orgAndManuOrgFilter.and(new QFilter("period", "=", context.getPeriodId()));

		// Co-allocation bills keep their source type on the srcexpentry entry, so they need their
		// own filter rather than srcTypeFilter.
		QFilter srcTypeExFilter = new QFilter("srcexpentry.srctype", "=", "A");
		// Benefiting cost center, expbillid and colamt are aliased to costcenter, srcbillid and
		// totalamount so the rows can be unioned with basic allocations. Only confirmed bills are
		// read.
		DataSet ccoAllocDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_mfgfeeallocco",
				"billno,srcexpentry.expbillid as srcbillid,benefcostcenter as costcenter,"
						+ "benefcostcenter.number as costcenternumber,benefcostcenter.name as costcentername,"
						+ "srcexpentry.expenseitem expenseitem,"
						+ "srcexpentry.expenseitem.number as expenseitemnumber,"
						+ "srcexpentry.expenseitem.name as expenseitemname,"
						+ "currency,srcexpentry.colamt as totalamount",
				new QFilter[] { orgAndManuOrgFilter, confirmFilter, srcTypeExFilter, appnumFilter }, null);
		if (this.isSca()) {
			this.addBillNo(ccoAllocDataSet.copy(), allocBillNosMap);
		}

		// 经基本生产分配费用的归集行与分配行的是否存在【归集无分配】
		DataSet basicProAndCcoAllocDataSet = basicProAllocDataSet.union(ccoAllocDataSet);

		// 分配无归集
		DataSet ccoMfgAndAllocDataSet1 = proMfgDataSet.join(basicProAndCcoAllocDataSet, JoinType.LEFT)
				.on("id", "srcbillid").select(selectFields.split(","), new String[] { "srcbillid" }).finish();
		// Because basic and co-allocation rows are unioned first, a 'C' collection bill counts as
		// matched if either kind references it.
		DataSet ccoMfgAndAllocDataSet2 = proMfgDataSet.join(basicProAndCcoAllocDataSet, JoinType.RIGHT)
				.on("id", "srcbillid").select(new String[] { "id" }, selectFields.split(",")).finish();
		// 此时有问题
		ccoMfgAndAllocDataSet1 = ccoMfgAndAllocDataSet1.filter("srcbillid is null").select(selectFields);
		// As in the other branches, the unmatched rows of both sides are projected onto
		// selectFields so the union lines up.
		ccoMfgAndAllocDataSet2 = ccoMfgAndAllocDataSet2.filter("id is null").select(selectFields);

		// This union is not deduplicated, so identical unmatched rows each add to the sum.
		DataSet ccoMfgAndAllocDataSet = ccoMfgAndAllocDataSet1.union(ccoMfgAndAllocDataSet2);

		ccoMfgAndAllocDataSet = ccoMfgAndAllocDataSet
				.groupBy(new String[] { "costcenter", "costcenternumber", "costcentername", "expenseitem",
						"expenseitemnumber", "expenseitemname" })
				.sum("totalamount").finish();
		// Only groups with a non-zero net are turned into detail results.
		ccoMfgAndAllocDataSet = ccoMfgAndAllocDataSet.filter("totalamount != 0");

		// The summary text is set on the context only if at least one detail result exists.
		String checkDesc = ResManager.loadKDString("归集的费用与分配单存在差异。",
				"MfgFeeCollectAndAllocDiffCheckAction_0",
				"macc-cad-business", new Object[0]);

		// 7.设置结果
		if (!nonProMfgAndAllocDataSet.isEmpty()) {
			// For sca, the message names the expense item and the collection and allocation bill
			// numbers; otherwise it names the cost center and the expense item.
			if ("sca".equals(context.getAppNum())) {
				String detailDesc = ResManager.loadKDString(
						"费用项目“编码：%1$s，名称：%2$s”归集的费用与分配单存在差异，归集单单号：%3$s、分配单单号：%4$s。",
						"MfgFeeCollectAndAllocDiffCheckAction_3",
						"macc-cad-business", new Object[0]);

				while (nonProMfgAndAllocDataSet.hasNext()) {
					Row row = nonProMfgAndAllocDataSet.next();
					// The key matches addBillNo's format. For example, cost center 1001 and
					// expense item 2002 give "1001@2002".
					String mapKey = String.format("%s@%s", row.getLong("costcenter"), row.getLong("expenseitem"));
					String expenseItemNumber = row.getString("expenseitemnumber");
					String expenseItemName = row.getString("expenseitemname");

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(row.getLong("costcenter"));
					// A key with no bills gives an empty string from getCollStr rather than
					// "null".
					info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName,
							this.getCollStr(mfgBillNosMap.get(mapKey)), this.getCollStr(allocBillNosMap.get(mapKey))));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}

			} else {
				String detailDesc = ResManager.loadKDString(
						"成本中心“编码：%1$s，名称：%2$s”下，费用项目“编码：%3$s，名称：%4$s”归集的费用与分配单存在差异。",
						"MfgFeeCollectAndAllocDiffCheckAction_2",
						"macc-cad-business", new Object[0]);
				while (nonProMfgAndAllocDataSet.hasNext()) {
					Row row = nonProMfgAndAllocDataSet.next();
					String costCenterNumber = row.getString("costcenternumber");
					String costCenterName = row.getString("costcentername");
					String expenseItemNumber = row.getString("expenseitemnumber");
					String expenseItemName = row.getString("expenseitemname");

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(row.getLong("costcenter"));
					// This message carries no bill numbers, since the maps are filled only for
					// sca.
					info.setCheckDetailResultNotCut(String.format(detailDesc, costCenterNumber, costCenterName,
							expenseItemNumber, expenseItemName));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}
			}
		}
		// The same reporting runs for auxiliary rows, after non-production bills have been added
		// in.
		if (!auxProMfgAndAllocDataSet.isEmpty()) {
			if ("sca".equals(context.getAppNum())) {
				String detailDesc = ResManager.loadKDString(
						"费用项目“编码：%1$s，名称：%2$s”归集的费用与分配单存在差异，归集单单号：%3$s、分配单单号：%4$s。",
						"MfgFeeCollectAndAllocDiffCheckAction_3",
						"macc-cad-business", new Object[0]);
				while (auxProMfgAndAllocDataSet.hasNext()) {
					Row row = auxProMfgAndAllocDataSet.next();
					String mapKey = String.format("%s@%s", row.getLong("costcenter"), row.getLong("expenseitem"));
					String expenseItemNumber = row.getString("expenseitemnumber");
					String expenseItemName = row.getString("expenseitemname");

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(row.getLong("costcenter"));
					info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName,
							this.getCollStr(mfgBillNosMap.get(mapKey)), this.getCollStr(allocBillNosMap.get(mapKey))));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}
			} else {

				String detailDesc = ResManager.loadKDString(
						"成本中心“编码：%1$s，名称：%2$s”下，费用项目“编码：%3$s，名称：%4$s”归集的费用与分配单存在差异。",
						"MfgFeeCollectAndAllocDiffCheckAction_2",
						"macc-cad-business", new Object[0]);
				while (auxProMfgAndAllocDataSet.hasNext()) {
					Row row = auxProMfgAndAllocDataSet.next();
					String costCenterNumber = row.getString("costcenternumber");
					String costCenterName = row.getString("costcentername");
					String expenseItemNumber = row.getString("expenseitemnumber");
					String expenseItemName = row.getString("expenseitemname");

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(row.getLong("costcenter"));
					info.setCheckDetailResultNotCut(String.format(detailDesc, costCenterNumber, costCenterName,
							expenseItemNumber, expenseItemName));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}
			}
		}
		// The same reporting runs for basic and co-allocation rows.
		if (!ccoMfgAndAllocDataSet.isEmpty()) {
			if ("sca".equals(context.getAppNum())) {
				String detailDesc = ResManager.loadKDString(
						"费用项目“编码：%1$s，名称：%2$s”归集的费用与分配单存在差异，归集单单号：%3$s、分配单单号：%4$s。",
						"MfgFeeCollectAndAllocDiffCheckAction_3",
						"macc-cad-business", new Object[0]);
				while (ccoMfgAndAllocDataSet.hasNext()) {
					Row row = ccoMfgAndAllocDataSet.next();
					String mapKey = String.format("%s@%s", row.getLong("costcenter"), row.getLong("expenseitem"));
					String expenseItemNumber = row.getString("expenseitemnumber");
					String expenseItemName = row.getString("expenseitemname");

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(row.getLong("costcenter"));
					info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName,
							this.getCollStr(mfgBillNosMap.get(mapKey)), this.getCollStr(allocBillNosMap.get(mapKey))));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}
			} else {
				String detailDesc = ResManager.loadKDString(
						"成本中心“编码：%1$s，名称：%2$s”下，费用项目“编码：%3$s，名称：%4$s”归集的费用与分配单存在差异。",
						"MfgFeeCollectAndAllocDiffCheckAction_2",
						"macc-cad-business", new Object[0]);
				while (ccoMfgAndAllocDataSet.hasNext()) {
					Row row = ccoMfgAndAllocDataSet.next();
					String costCenterNumber = row.getString("costcenternumber");
					String costCenterName = row.getString("costcentername");
					String expenseItemNumber = row.getString("expenseitemnumber");
					String expenseItemName = row.getString("expenseitemname");

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					info.setCostCenter(row.getLong("costcenter"));
					info.setCheckDetailResultNotCut(String.format(detailDesc, costCenterNumber, costCenterName,
							expenseItemNumber, expenseItemName));
					this.getSingleCheckContext().getCheckDetailResult().add(info);
				}
			}
		}
		// Results from all three kinds share one list. The check is marked failed only when that
		// list is non-empty; otherwise the context's pass state is left untouched.
		if (!CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			this.getSingleCheckContext().setCheckResult(checkDesc);
			this.getSingleCheckContext().setPass(false);
		}
	}

	/**
	 * 拼接单号
	 */
	private String getCollStr(Collection<String> billNos) {
		// Null (a key never recorded) and empty lists both yield "".
		if (billNos == null || billNos.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int seq = 0;
		for (String billno : billNos) {
			// A comma goes before every element except the first, so ["B1","B2"] becomes "B1,B2".
			if (seq > 0) {
				sb.append(",");
			}
			sb.append(billno);
			seq++;
		}
		return sb.toString();
	}

	/**
	 * 核算应用是否为sca
	 */
	private boolean isSca() {
		// This is the same test as the inline "sca".equals(context.getAppNum()), since context is
		// this.getContext().
		return "sca".equals(this.getContext().getAppNum());
	}

	/**
	 * 按“成本中心@费用项目”添加单号
	 */
	private void addBillNo(DataSet ds, Map<String, List<String>> mfgBillNosMap) {
		// distinct on bill number, cost center and expense item adds a bill's number only once per
		// key, even when it has several matching rows. For example, bill X with two rows for
		// 1001@2002 gives ["X"].
		DataSet copyDs = ds.select("billno,costcenter,expenseitem").distinct();
		// The parameter receives either map. computeIfAbsent creates the list on first sight of a
		// key, and further bills are appended in iteration order.
		for (Row row : copyDs) {
			mfgBillNosMap
					.computeIfAbsent(String.format("%s@%s", row.getLong("costcenter"), row.getString("expenseitem")),
							t -> new ArrayList<>())
					.add(row.getString("billno"));
		}
	}
}
