/*
 * Flags cost centers that the mfg-fee-bill system parameter assigns to the accounting org but that
 * are not reached through the user's permitted production orgs. doCheck gathers two center id
 * lists with getCostCenterIdList. It runs the fee-bill import helper in "check" mode once for each
 * list and reads each result list from the shared parameter map. It then subtracts the centers in
 * the first result from those in the second. Any centers left over are loaded by id through
 * getCostCenterByIds, and each one becomes a failing detail row.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;

public class CenterManuCheckAction extends AbstractSingleCalcCheckAction {
	@Override
	protected void doCheck() {
		CalcCheckContext context = this.getContext();
		
		Long orgId = context.getOrgId();
		boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		// When the org has no multi-factory dimension the check returns at once and leaves the
		// pass state untouched.
		if(!enableMultiFactory){
			return;
		}
		// The same map is passed to both import calls, keyed by the cost account id (holding the
		// period id) plus the production org, app number and the "check" operation.
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put(String.valueOf(context.getCostAccountId()), context.getPeriodId());
		paramMap.put("manuorg", context.getManuOrgId());
		paramMap.put("appnum", context.getAppNum());
		paramMap.put("operation", "check");
		// 授权生产组织
		List<Object> manuCenterIdList = getCostCenterIdList(context, "manuOrgType");
		// 系统参数中配置的成本中心
		List<Object> orgCenterIdList = getCostCenterIdList(context, "orgType");
		
		// The first call uses the centers derived from permitted production orgs. Its
		// "checkResult" entry must be read before the second call, because the second call reuses
		// the same map.
		MfgfeeBillImportHelper.importMfgFeeBillBySys(context.getOrgId(), Collections.singleton(context.getCostAccountId()), manuCenterIdList, paramMap, null);
		@SuppressWarnings("unchecked")
		List<DynamicObject> manuList = (List<DynamicObject>) paramMap.get("checkResult");
		
		MfgfeeBillImportHelper.importMfgFeeBillBySys(context.getOrgId(), Collections.singleton(context.getCostAccountId()), orgCenterIdList, paramMap, null);
		@SuppressWarnings("unchecked")
		List<DynamicObject> orgList = (List<DynamicObject>) paramMap.get("checkResult");
		// An empty or absent result for the system-parameter centers means there is nothing to
		// compare, so the check passes.
		if(orgList==null||orgList.size()<=0){
    		return;
		}
		Set<Long> orgCenter = new HashSet<>(16);
		Set<Long> manuCenter = new HashSet<>(16);
		
		for (DynamicObject dynamicObject : orgList) {
			orgCenter.add(dynamicObject.getLong("costcenter"));
		}
		for (DynamicObject dynamicObject : manuList) {
			manuCenter.add(dynamicObject.getLong("costcenter"));
		}
		// Keeps the parameter centers that are missing from the production-org result. For
		// example, {1,2,3} minus {2} leaves {1,3}, which gives two detail rows.
		orgCenter.removeAll(manuCenter);
		if(orgCenter.size()>0){
			
			DataSet dataSet = getCostCenterByIds(orgCenter);
			
			String checkDesc = ResManager.loadKDString("请维护成本中心与生产组织对应表。",
					"CenterManuCheckAction_0", "macc-cad-business");
			String detailDesc = ResManager.loadKDString("“%1$s/%2$s”未维护成本中心与生产组织对应表。",
					"CenterManuCheckAction_2", "macc-cad-business");
			// Adds one detail row per cost center returned, with the message filled with that
			// center's number and name in that order.
			Iterator<Row> iterator = dataSet.iterator();
			while(iterator.hasNext()){
				Row next = iterator.next();
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
				info.setCostCenter(next.getLong("centerId"));
	    		info.setCheckDetailResult(String.format(detailDesc, next.getString("centerNumber"),next.getString("centerName")));
	    		getSingleCheckContext().getCheckDetailResult().add(info);
			}
			
			// The pass flag and the summary text are set once, after all detail rows are added.
			getSingleCheckContext().setPass(false);
			getSingleCheckContext().setCheckResult(checkDesc);
		}
	}
	
	
	/**
	 * With "manuOrgType", maps the production orgs the user may use for cad_mfgfeebill onto their
	 * cost centers. Any other value returns the cost centers configured under the "mfgfeebilltype"
	 * system parameter.
	 */
	private List<Object> getCostCenterIdList(CalcCheckContext context,String manuType) {
		if("manuOrgType".equals(manuType)){
			List<Long> manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(),
	                "cad_mfgfeebill", context.getAppNum());
	        Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(context.getOrgId(),manuList,context.getAppNum());
	        return new ArrayList<Object>(centerIds);
		}
		return SysParamHelper.getSysParamCostCenter(String.valueOf(context.getOrgId()),
				"mfgfeebilltype", SysParamEnum.COMPTYPE_SYS.getValue(), context.getAppNum());
			
	}
	
	
	/**
	 * The aliases centerId, centerNumber and centerName are the column names that doCheck reads
	 * from each row.
	 */
	private DataSet getCostCenterByIds(Set<Long> centerIds) {
		QFilter filter = new QFilter("id", "in", centerIds);
		return QueryServiceHelper.queryDataSet("CenterManuCheckAction_getCostCenter", "bos_costcenter", "id as centerId,number as centerNumber,name as centerName", new QFilter[] { filter }, null);
	}
	
	private DataSet getCostCenter(Long orgId) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		filter.and("enable", "=", true);
		return QueryServiceHelper.queryDataSet("CenterManuCheckAction_getCostCenter", "bos_costcenter", "id as centerId,number as centerNumber,name as centerName", new QFilter[] { filter }, null);
	}
	
	private DataSet getManuCenter(CalcCheckContext context) {
		Date nowTime = new Date();
		QFilter qFilter = new QFilter("org", "=", context.getOrgId());
		qFilter.and("billstatus", "=", "C");
		qFilter.and("effectdate", "<=", nowTime);
		qFilter.and("expdate", ">", nowTime);
		qFilter.and("appnum", "=", context.getAppNum());
		return QueryServiceHelper.queryDataSet("CenterManuCheckAction_getManuCenter", "cad_centermanuorg", "entryentity.costcenter as costcenterid", new QFilter[] { qFilter }, null);
	}
	
}
