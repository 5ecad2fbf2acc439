/*
 * Cross-checks material consumption collection entries for one organization, cost account and
 * period against material allocation bills, and against outbound cost records plus cost adjustment
 * entries. doCheck loads the three sources through the private query methods. It joins them into
 * data sets of unmatched rows and turns each unmatched row into a detail result carrying a cost
 * center. A map from source entry id to bill number is filled before any join and decides which
 * collection rows may be reported. Amounts are compared only when the app number is "sca", and any
 * detail result fails the check.
 */
package kd.macc.cad.business.check;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.InFilterHelper;

import net.sf.json.JSONArray;

/**
 * 校验材料耗用分配单与存货核算成本记录的一致性
 */

public class MatAllocCostDiffCheckAction extends AbstractSingleCalcCheckAction{
	/**
	 * Detail results are added in four passes: source entries without a cost record, collection
	 * entries not imported, allocation bills without a collection, and amount differences. The
	 * overall result is set only after all passes.
	 */
	@Override
	protected void doCheck() {
		CalcCheckContext context = this.getContext();
		if(context == null) return;
		DataSet matuseDs = getMatuseCollect(context);
		// With no collection entries nothing is reported, even if allocation bills exist for the
		// period.
		if(matuseDs.isEmpty()) return;
		Map<Long, String> matSrcBillNoMap = Maps.newHashMapWithExpectedSize(16);
		// Filled from a copy so matuseDs can still be joined below. Later lookups return null both
		// for ids never mapped and for ids mapped to a null bill number, and every pass skips such
		// rows.
		buildSrcBillNo(matuseDs,matSrcBillNoMap);
		// 核算成本记录
		DataSet costRecordDs = getCostRecord(context);
		// 归集单来源分录未找到核算成本记录
		DataSet unSynCostDs = matuseDs.filter("sourcebillentryid !=0").leftJoin(costRecordDs.copy()).on("sourcebillentryid", "entryid")
				.select(matuseDs.getRowMeta().getFieldNames(), new String[]{"entryid"}).finish().filter("entryid is null");
		// 获取材料耗用分配单信息
		DataSet mataAllocDs = getMataAllocDs(context);
		// 关联分录ID 获取归集单分录是否已导入分配单
		DataSet matTallocDs = matuseDs.leftJoin(mataAllocDs.copy()).on("entryentityid", "matcollectid")
				.select(matuseDs.getRowMeta().getFieldNames(), new String[]{"matcollectid"}).finish();
		// 分配单数据未找到来源引用
		DataSet allocNotSourceDs = matuseDs.rightJoin(("sca".equals(context.getAppNum()) ? mataAllocDs.copy() : mataAllocDs)).on("entryentityid", "matcollectid")
				.select(new String[]{"entryentityid"}, new String[]{"costcenter", "billno"}).finish().filter("entryentityid is null");
		// amountDs stays null unless the app number is "sca", which turns off the last pass. In
		// that branch the cost record entry id is inner-joined to the allocation's
		// matusesrcbillentryid, so only lines present on both sides are compared.
		DataSet amountDs = null;
		if("sca".equals(context.getAppNum())){
			// 核算成本记录与分配单匹配，校验耗用金额
			amountDs = costRecordDs.join(mataAllocDs).on("entryid", "matusesrcbillentryid").select(costRecordDs.getRowMeta().getFieldNames(),
					new String[]{"useamount","costcenter","matcollectid"}).finish();
			// Adds the collection's source bill type by matching the allocation's matcollectid to
			// the collection entry id; rows with no matching collection entry drop out.
			amountDs = amountDs.join(matuseDs).on("matcollectid","entryentityid")
					.select(amountDs.getRowMeta().getFieldNames(),new String[]{"sourcebilltype"}).finish();
			// Keeps only differences above 0.1 in either direction. For example, actualcost 100.00
			// against useamount 99.85 gives 0.15 and is reported, while against 99.95 it gives
			// 0.05 and is not.
			amountDs = amountDs.copy().select("entryid,sourcebilltype,costcenter,abs(actualcost-useamount) amt").filter("amt>0.1");
		}
		String checkDesc = ResManager.loadKDString("材料耗用分配单与存货核算对数存在差异。", "MatAllocCostDiffCheckAction_0",
				"macc-cad-business");
		String unImportDesc = ResManager.loadKDString("“%1$s/%2$s”未导入到材料耗用分配单。", "MatAllocCostDiffCheckAction_5",
				"macc-cad-business");
		String unUseCollRecordDesc = ResManager.loadKDString("“%1$s/%2$s”未找到核算成本记录。",
				"MatAllocCostDiffCheckAction_14", "macc-cad-business");
		String amtCntent = ResManager.loadKDString("“%1$s/%2$s”物料的标准成本与存货不一致。", "MatAllocCostDiffCheckAction_6",
				"macc-cad-business");
		// Collects the source entry ids that the left join behind unSynCostDs found without a cost
		// record. Only ids with a bill number in matSrcBillNoMap are kept, and the next pass uses
		// this set to choose its message.
		Set<Long> dontCostRecordEntryIdSet = new HashSet< >(16);
		if(!unSynCostDs.isEmpty()){
			Iterator<Row> iter = unSynCostDs.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				Long entryId = row.getLong("sourcebillentryid");
				// 来源单据ID对应的单据编号为空，需过滤掉
				if(matSrcBillNoMap.get(entryId)==null){
					continue;
				}
				dontCostRecordEntryIdSet.add(entryId);
			}
		}
		// matTallocDs holds every collection row with the allocation's matcollectid, which is null
		// when no allocation line points to that entry.
		if(!matTallocDs.isEmpty()){
			Iterator<Row> iter = matTallocDs.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				Long entryId = row.getLong("sourcebillentryid");
				// 来源单据ID对应的单据编号为空，需过滤掉
				if(matSrcBillNoMap.get(entryId)==null){
					continue;
				}
				Long matCollId = row.getLong("matcollectid");
				// A null matcollectid means the entry was not imported. It is reported only when
				// the source entry does have a cost record, so a row lacking both gives no message
				// here.
				if(matCollId == null){
					if(dontCostRecordEntryIdSet.contains(entryId)){
						continue;
					}
					// 来源单据分录未导入分配单
					String srcBillNo = matSrcBillNoMap.get(entryId);
					CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
					resultInfo.setCostCenter(row.getLong("costcenter"));
					resultInfo.setCheckDetailResult(String.format(unImportDesc,srcBillNo,row.getString("sourcebilltype")));
					this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
					continue;
				}
				// 已存在核算成本记录，跳过
				if(!dontCostRecordEntryIdSet.contains(entryId)){
					continue;
				}
				// 来源单据分录未找到核算成本记录
				String srcBillNo = matSrcBillNoMap.get(entryId);
				CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
				resultInfo.setCostCenter(row.getLong("costcenter"));
				resultInfo.setCheckDetailResult(String.format(unUseCollRecordDesc,srcBillNo,row.getString("sourcebilltype")));
				this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
			}
		}
		// 分配单中未找到来源
		if(!allocNotSourceDs.isEmpty()){
			// allocNotSourceDs comes from a right join that keeps allocation lines whose
			// matcollectid matches no collection entry. For "sca" it was built from a copy,
			// because mataAllocDs is joined again for the amounts.
			String desc = ResManager.loadKDString("“%s”未找到归集单，请确认材料归集单的记账日期是否调整。",
					"MatAllocCostDiffCheckAction_15", "macc-cad-business");
			Iterator<Row> iter = allocNotSourceDs.iterator();
			while(iter.hasNext()){
				Row row = iter.next();
				String billNo = row.getString("billno");
				Long costcenter = row.getLong("costcenter");
				CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
				resultInfo.setCostCenter(costcenter);
				resultInfo.setCheckDetailResult(String.format(desc,billNo));
				this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
			}
		}
		// 标准成本与存货核算金额一致性校验
		if(amountDs!=null){
			Iterator<Row> iter = amountDs.iterator();
			// Messages are deduplicated by their text, so several lines of one bill and bill type
			// give one result. costcenterMap keeps the cost center of the last row seen for each
			// text.
			Set<String> infoString = new HashSet<>();
			Map<String,Long> costcenterMap = new HashMap<>();
			while(iter.hasNext()){
				Row row = iter.next();
				// entryid is the cost record entry id, equal to the allocation's
				// matusesrcbillentryid, so it is looked up in the map keyed by collection source
				// entry id.
				Long entryId = row.getLong("entryid");
				// 来源单据ID对应的单据编号为空，需过滤掉
				if(matSrcBillNoMap.get(entryId)==null){
					continue;
				}
				String billNo = matSrcBillNoMap.get(entryId);
				String detail = String.format(amtCntent,billNo,row.getString("sourcebilltype"));
				costcenterMap.put(detail,row.getLong("costcenter"));
				infoString.add(detail);
			}
			for(String detail:infoString){
				CalcCheckDetailResultInfo resultInfo = new CalcCheckDetailResultInfo();
				resultInfo.setCheckDetailResult(detail);
				resultInfo.setCostCenter(costcenterMap.get(detail));
				this.getSingleCheckContext().getCheckDetailResult().add(resultInfo);
			}
		}
		// Fails the check when any pass above added a detail result.
		if(!this.getSingleCheckContext().getCheckDetailResult().isEmpty()){
			this.getSingleCheckContext().setPass(false);
			this.getSingleCheckContext().setCheckResult(checkDesc);
		}

	}

	/**
	 * 获取材料耗用分配单数据
	 */
	private DataSet getMataAllocDs(CalcCheckContext context){
		// Allocation lines are matched on the exact period id, while the collection and cost
		// record queries use the period's date range.
		QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
		filter.and("costaccount", QCP.equals, context.getCostAccountId());
		filter.and("period", QCP.equals, context.getPeriodId());
		filter.and("appnum",QCP.equals,context.getAppNum());
		// An empty manufacturing org list leaves manuorg unrestricted.
		if(!context.getManuOrgIds().isEmpty()) {
			filter.and(new QFilter("manuorg", QCP.in, context.getManuOrgIds()));
		}
		// Cost object filtering applies only for "sca", and only when the check parameters contain
		// costobjects.
		if(context.getCheckParamJs().get("costobjects")!=null && "sca".equals(context.getAppNum())) {
			JSONArray costobjectJa = context.getCheckParamJs().getJSONArray("costobjects");
			// More than 200000 cost objects are handed to InFilterHelper with the filter instead
			// of being added as one in condition. The result is grouped the same way as on the
			// normal path.
			if(costobjectJa != null && costobjectJa.size() > 200000) {
				DataSet dadaSet = InFilterHelper.queryDataSetIn("sca_matalloc",
						"matcollect as matcollectid,costcenter,matusesrcbillentryid,useamount,billno",
						filter, "entryentity.costobejctentry", new ArrayList<>(costobjectJa)); 
				return dadaSet
						.groupBy(new String[]{"matcollectid","billno","costcenter","matusesrcbillentryid", "useamount"})
						.finish();
			}
			filter.and("entryentity.costobejctentry", QCP.in, context.getCheckParamJs().get("costobjects"));
		}
		DataSet matuseDs = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getMataAllocDs","sca_matalloc", "matcollect as matcollectid,costcenter,matusesrcbillentryid,useamount,billno",
				new QFilter[]{filter}, null);
		// Grouping on every selected field collapses identical rows, such as those repeated by the
		// entry-level cost object condition, so each allocation line joins once.
		DataSet groupByDs = matuseDs.groupBy(new String[]{"matcollectid","billno","costcenter","matusesrcbillentryid", "useamount"}).finish();
		return groupByDs;
	}

	/**
	 * 获取核算成本记录及成本调整单分录
	 */
	private DataSet getCostRecord(CalcCheckContext context){
		// Reads only cost records with status "C" and bill type "OUT", booked between the period
		// start and end dates inclusive.
		QFilter filter = new QFilter("calorg", QCP.equals, context.getOrgId());
		filter.and("costaccount", QCP.equals, context.getCostAccountId());
		filter.and("bookdate", QCP.large_equals, context.getPeriodStartDate());
		filter.and("bookdate", QCP.less_equals, context.getPeriodEndDate());
		filter.and("calbilltype", QCP.equals, "OUT");
		filter.and("billstatus", QCP.equals, "C");
		DataSet costRecordDs = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostRecord",
				"cal_costrecord_subentity","entry.bizbillentryid entryid,entry.actualcost as actualcost", new QFilter[] { filter }, null);
		// Drops duplicate entryid/actualcost pairs.
		costRecordDs = costRecordDs.groupBy(new String[] {"entryid","actualcost"}).finish();
		// Cost adjustment entries use the same org, account, date and status filter, but with no
		// bill type condition.
		QFilter costAdjustFilter = new QFilter("calorg", QCP.equals, context.getOrgId());
		costAdjustFilter.and("costaccount", QCP.equals, context.getCostAccountId());
		costAdjustFilter.and("bookdate", QCP.large_equals, context.getPeriodStartDate());
		costAdjustFilter.and("bookdate", QCP.less_equals, context.getPeriodEndDate());
		costAdjustFilter.and("billstatus", QCP.equals, "C");
		DataSet costAdjustRecordDs = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostAdjust",
				"cal_costadjust_subentity","entryentity.id entryid,entryentity.adjustamt as actualcost", new QFilter[] { costAdjustFilter }, null);
		costAdjustRecordDs = costAdjustRecordDs.groupBy(new String[] {"entryid","actualcost"}).finish();
		// Both sets name their columns entryid and actualcost so the union lines up. An id with
		// both a record and an adjustment appears as two rows and is compared twice.
		return costRecordDs.union(costAdjustRecordDs);
	}

	/**
	 * 获取材料耗用归集单
	 */
	private DataSet getMatuseCollect(CalcCheckContext context){
		// Reads collection entries with status "C", booked in the period, for the context's app
		// number.
		QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
		if(!context.getManuOrgIds().isEmpty()) {
			filter.and(new QFilter("manuorg", QCP.in, context.getManuOrgIds()));
		}
		filter.and("bookdate", QCP.large_equals, context.getPeriodStartDate());
		filter.and("bookdate", QCP.less_equals, context.getPeriodEndDate());
		filter.and("billstatus", QCP.equals, "C");
		filter.and("appnum",QCP.equals,context.getAppNum());
		String proget = ResManager.loadKDString("生产领料单", "MatAllocCostDiffCheckAction_7",
				"macc-cad-business");
		String proback = ResManager.loadKDString("生产退料单", "MatAllocCostDiffCheckAction_8",
				"macc-cad-business");
		String proadd = ResManager.loadKDString("生产补料单", "MatAllocCostDiffCheckAction_9",
				"macc-cad-business");
		String out = ResManager.loadKDString("领料出库单", "MatAllocCostDiffCheckAction_10",
				"macc-cad-business");
		String immdcomout = ResManager.loadKDString("委外领料单", "MatAllocCostDiffCheckAction_11",
				"macc-cad-business");
		String immdcomerturn = ResManager.loadKDString("委外退料单", "MatAllocCostDiffCheckAction_12",
				"macc-cad-business");
		String immdcomfeed = ResManager.loadKDString("委外补料单", "MatAllocCostDiffCheckAction_13",
				"macc-cad-business");
		// "sca" reads sca_matusecollect; any other app number reads aca_matusecollect.
		String querySql = "aca_matusecollect";
		if(context.getAppNum().equals("sca")){
			querySql = "sca_matusecollect";

		}
		// Follows the same cost object rule as getMataAllocDs, applied to entryentity.costobject.
		if(context.getCheckParamJs().get("costobjects")!=null && "sca".equals(context.getAppNum())) {
			JSONArray costobjectJa = context.getCheckParamJs().getJSONArray("costobjects");
			if(costobjectJa != null && costobjectJa.size() > 200000) {
				return InFilterHelper.queryDataSetIn(querySql,
				"id,costcenter,entryentity.id as entryentityid,billno,"
						+ "source,entryentity.sourcebillentryid AS sourcebillentryid,"
						+ "case when source = 'SYSIMPORT_PROGET' then '" + proget + "' when source = 'SYSIMPORT_PROBACK' then '" + proback
						+ "' when source = 'SYSIMPORT_PROADD' then '" + proadd + "' when source = 'SYSIMPORT_OUT' then '" + out
						+ "' when source = 'SYSIMPORT_IMMDCOMOUT' then '" + immdcomout + "' when source = 'SYSIMPORT_IMMDCOMRETURN' then '" + immdcomerturn
						+ "' when source = 'SYSIMPORT_IMMDCOMFEED' then '" + immdcomfeed + "' else source end sourcebilltype",
					filter, "entryentity.costobject", new ArrayList<Object>(costobjectJa)); 
			}
			// 根据成本对象过滤
			filter.and("entryentity.costobject", QCP.in, context.getCheckParamJs().get("costobjects"));
		}
		// The case expression turns each listed import source code into its localized bill type
		// name and passes any other source value through unchanged as sourcebilltype.
		DataSet matuseDs = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getMatuseCollect",querySql,
				"id,costcenter,entryentity.id as entryentityid,billno,"
						+ "source,entryentity.sourcebillentryid AS sourcebillentryid,"
						+ "case when source = 'SYSIMPORT_PROGET' then '" + proget + "' when source = 'SYSIMPORT_PROBACK' then '" + proback
						+ "' when source = 'SYSIMPORT_PROADD' then '" + proadd + "' when source = 'SYSIMPORT_OUT' then '" + out
						+ "' when source = 'SYSIMPORT_IMMDCOMOUT' then '" + immdcomout + "' when source = 'SYSIMPORT_IMMDCOMRETURN' then '" + immdcomerturn
						+ "' when source = 'SYSIMPORT_IMMDCOMFEED' then '" + immdcomfeed + "' else source end sourcebilltype",
				new QFilter[]{filter}, null);
		return matuseDs;
	}
	/**
	 * Maps each nonzero source entry id to the bill number of its collection. When several rows
	 * share an id, the last one read wins.
	 */
	private void buildSrcBillNo(DataSet dataSet, Map<Long,String> srcBillNoMap){
		Iterator<Row> iter = dataSet.copy().iterator();
		while(iter.hasNext()){
			Row row = iter.next();
			// Zero marks an entry with no source bill, and such entries are never mapped.
			long sourceId = row.getLong("sourcebillentryid");
			String billno = row.getString("billno");
			if(sourceId != 0){
				srcBillNoMap.put(sourceId,billno);
			}
		}
	}
}
