/*
 * Flags cost centers under the accounting org that have production or outsourced production orders
 * in the period but no entry in the cost-center-to-production-org table. This applies only when
 * the multi-factory dimension is enabled. doCheck takes the centers with duty 4 or 5 and removes
 * the ones that are already mapped. It then calls getProBill for each remaining center and drops
 * any center with no orders. The centers left are reported with a count summary and one detail row
 * each. getProBill builds a single filter list and reuses it for two queries. Between the queries
 * it swaps the work-center filter and the business-type exclusion.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CenterManuOrgCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	public void doCheck() {
		CalcCheckContext context = this.getContext();

		// 是否启用生产组织维度
		boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
		if (!isOrgEnableMultiFactory) {
			// 未启用
			return;
		}
		// 获取存在生单的成本中心
		// 1. 获取当前会计核算体系, 有权限的成本中心
		Long[] orgDuty = { 4L, 5L };
		// Starts from the cost centers of the org whose duty is 4 or 5.
		Set<Long> costCenterIds = CalcCheckHelper.getCostCenterByOrg(context.getOrgId(), orgDuty);
		// 2. 获取当前会计核算体系下, 已维护到的成本中心
		Set<Long> centerIdsByManuOrgIds = CalcCheckHelper.getCenterIdsByManuOrgIds(context.getOrgId(), new ArrayList<Long>(10), getContext().getAppNum());

		// 获取到的是没有维护的成本中心
		costCenterIds.removeAll(centerIdsByManuOrgIds);

		// Removal goes through the iterator so the set can shrink safely while it is being walked.
		// Each center costs one getProBill call, and each call runs several queries.
		for (Iterator<Long> iterator = costCenterIds.iterator(); iterator.hasNext();) {
			Long costCenter = iterator.next();
			// 没有生产订单（含委外）的成本中心不需检查
			DynamicObjectCollection proBills = this.getProBill(context.getOrgId(), costCenter, context.getPeriodStartDate(), context.getPeriodEndDate(), context.getAppNum());
			if (CadEmptyUtils.isEmpty(proBills)) {
				iterator.remove();
			}
		}
		
		if(CadEmptyUtils.isEmpty(costCenterIds)) {
			return;
		}
		// The summary count uses the rows found in bos_costcenter, not the id set size. Three
		// unmapped centers with orders give "存在3个…".
		QFilter qFilter = new QFilter("id", "in", costCenterIds);
		DynamicObjectCollection collect = QueryServiceHelper.query("bos_costcenter", "id, number, name", qFilter.toArray());

		if (CadEmptyUtils.isEmpty(collect)) {
			return;
		}

		// CenterManuOrgCheckAction_0=存在%s个成本中心未维护成本中心与生产组织对应表。
		String checkDesc = String.format(ResManager.loadKDString("存在%s个成本中心未维护成本中心与生产组织对应表。", "CenterManuOrgCheckAction_0", "macc-cad-business"),
				collect.size());
		// CenterManuOrgCheckAction_2=成本中心（编码：%1$s，名称：%2$s）未维护成本中心与生产组织对应表。
		String detailDesc = ResManager.loadKDString("成本中心（编码：%1$s，名称：%2$s）未维护成本中心与生产组织对应表。",
				"CenterManuOrgCheckAction_2", "macc-cad-business");
		for (DynamicObject coll : collect) {
			String number = coll.getString("number");
			String name = coll.getString("name");
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			info.setCostCenter(coll.getLong("id"));
			info.setCheckDetailResult(
					String.format(detailDesc, number, name));
			getSingleCheckContext().getCheckDetailResult().add(info);
		}

		// The result text and the failure flag are set only after every detail row is added.
		getSingleCheckContext().setCheckResult(checkDesc);
		getSingleCheckContext().setPass(false);
	}

	// 查询成本中心对应的生产订单及委外生产订单
	private DynamicObjectCollection getProBill(Long orgId, Long ccId, Date periodStartDate, Date periodEndDate, String appNum) {

		List<QFilter> filters = new ArrayList<>();
		// The import scope dates are passed to each of the three collection-range lookups below.
		List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(orgId, appNum);

		// 工作中心

		List<Long> workCenter = CostCenterHelper.getWorkCenter(Collections.singletonList(Long.valueOf(ccId == null ? "0" : ccId.toString())), importScopeDate);

		List<Long> entryIds = CostCenterHelper.getOrderEntryIds(workCenter);

		// 职能部门
		List<Long> orgs = CostCenterHelper.getBosOrgs(Collections.singleton(Long.valueOf(ccId == null ? "0" : ccId.toString())), importScopeDate);

		// 行政组织
		List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(Collections.singleton(Long.valueOf(ccId == null ? "0" : ccId.toString())), importScopeDate);

		// 分录id、职能部门、行政组织 满足一个即可
		QFilter wcOrOrgOrAoQF = CostObjectHelper.getWcOrOrgOrAoQFByWay(entryIds, orgs, adminOrgIds, true);
		// Matches order entries whose work center is one of this center's work centers and whose
		// transaction type is not a procedure type.
		QFilter subQF = new QFilter("treeentryentity.workcenter", "in", workCenter).and(new QFilter("transactiontype.isprocedure", "=", Boolean.FALSE));
		// 成本中心检查时，需增加 “生产订单分录.工作中心in上述工作中心编码，且生产订单.事务类型.单据类型不属于工序”进行过滤
		if (wcOrOrgOrAoQF == null) {
			wcOrOrgOrAoQF = subQF;
		} else {
			wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(subQF);
		}

		filters.add(wcOrOrgOrAoQF);

		// 处理业务类型过滤

		Set<Long> notNeedCollectBillBizIds = SysParamHelper.getNotNeedCollectBillBizIds(Long.parseLong(orgId.toString()), "cad_costobject",
				"pom_mftorder", "bizsettingentry.transactiontype.fbasedataid.id", appNum);
		// The filter is kept in a variable so it can be removed before the outsourced query. It is
		// added only when some business types are excluded.
		QFilter bizFilter = new QFilter("transactiontype", "not in", notNeedCollectBillBizIds);

		if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIds)) {
			filters.add(bizFilter);
		}

		// The entry's begin-book date must fall within the period, with both ends included.
		QFilter importTimeScope = new QFilter("treeentryentity.beginbookdate", ">=", periodStartDate);
		importTimeScope.and(new QFilter("treeentryentity.beginbookdate", "<=", periodEndDate));
		filters.add(importTimeScope);

		// Entries whose task status is "A" are left out.
		QFilter statusQf = new QFilter("treeentryentity.taskstatus", "!=", "A");

		filters.add(statusQf);

		// 查询生产订单的数据
		String fields1 = "id, " + //
				"billno, " + //
				"billtype.billformid  AS billtype, " + //
				"org," + //
				"treeentryentity.id AS nodeId, " + //
				"treeentryentity.pid AS pnodeId," + //
				"treeentryentity.id AS entryId," + //
				"treeentryentity.seq AS entryseq," + //
				"treeentryentity.producttype AS producttype," + //
				"treeentryentity.material.masterid AS material," + //
				"treeentryentity.material.masterid.number AS materialNumber," + //
				"treeentryentity.material.masterid.name AS materialName," + //
				"treeentryentity.material.masterid.modelnum AS materialModelnum," + //
				"treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion," + //
				"treeentryentity.bomid.version AS bom," + //
				"treeentryentity.bomid AS bomid," + //
				"treeentryentity.auxproperty AS auxpty," + //
				"treeentryentity.beginbookdate AS transmittime," + //
				"treeentryentity.configuredcode AS configuredcode," + // 配置编码
				"treeentryentity.tracknumber AS tracknumber," + // 跟单号
				"'PB' AS sotype," + //
				"transactiontype.isrework AS isrework";

		// The field list differs from the outsourced query only in the constant sotype tag, "PB"
		// here and "WPB" there. The caller only checks whether the collection is empty.
		DynamicObjectCollection srcs = QueryServiceHelper.query("pom_mftorder", fields1, filters.toArray(new QFilter[0]));

		// The production-order branch filter is removed by reference so the outsourced branch can
		// take its place, while the date and status filters stay.
		filters.remove(wcOrOrgOrAoQF);
		wcOrOrgOrAoQF = CostObjectHelper.getWcOrOrgOrAoQFByWay(entryIds, orgs, adminOrgIds, false);

		// Whenever the outsourced branch filter is null, only the production orders are returned,
		// whether or not work centers exist.
		if (wcOrOrgOrAoQF == null && (workCenter == null || workCenter.isEmpty())) {
			// 如未设置工作中心、职能部门、行政组织的归集范围，则不导入委外生产订单数据
			return srcs;
		} else if (wcOrOrgOrAoQF == null && workCenter != null && !workCenter.isEmpty()) {
			// 如只设置了职能部门和行政组织的归集范围，则不导入委外的制造工序生产订单
			return srcs;
		}

		// 工序和委外的过滤条件有区别
		// 删除之前的业务类型
		filters.remove(bizFilter);
		// The production-order exclusions were dropped above, and the exclusions configured for
		// om_mftorder replace them under the same non-empty rule.
		notNeedCollectBillBizIds = SysParamHelper.getNotNeedCollectBillBizIds(Long.parseLong(orgId.toString()), "cad_costobject",
				"om_mftorder", "bizsettingentry.transactiontype.fbasedataid.id", appNum);
		bizFilter = new QFilter("transactiontype", "not in", notNeedCollectBillBizIds);

		if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIds)) {
			filters.add(bizFilter);
		}

		// Outsourced orders are matched only by the outsourced branch filter. The work-center and
		// non-procedure condition used for production orders is not applied here.
		filters.add(wcOrOrgOrAoQF);

		// 查询委外生产订单的数据
		String fields2 = "id, " + //
				"billno, " + //
				"billtype.billformid AS billtype, " + //
				"org," + //
				"treeentryentity.id AS nodeId, " + //
				"treeentryentity.pid AS pnodeId," + //
				"treeentryentity.id AS entryId," + //
				"treeentryentity.seq AS entryseq," + //
				"treeentryentity.producttype AS producttype," + //
				"treeentryentity.material.masterid AS material," + //
				"treeentryentity.material.masterid.number AS materialNumber," + //
				"treeentryentity.material.masterid.name AS materialName," + //
				"treeentryentity.material.masterid.modelnum AS materialModelnum," + //
				"treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion," + //
				"treeentryentity.bomid.version AS bom," + //
				"treeentryentity.bomid AS bomid," + //
				"treeentryentity.auxproperty AS auxpty," + //
				"treeentryentity.beginbookdate AS transmittime," + //
				"treeentryentity.configuredcode AS configuredcode," + // 配置编码
				"treeentryentity.tracknumber AS tracknumber," + // 跟单号
				"'WPB' AS sotype," + //
				"transactiontype.isrework AS isrework";

		DynamicObjectCollection omsrcs = QueryServiceHelper.query("om_mftorder", fields2, filters.toArray(new QFilter[0]));

		// 合并清单
		srcs.addAll(omsrcs);

		return srcs;
	}

}
