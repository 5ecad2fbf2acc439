/*
 * Fails when inventory accounting has not closed up to the end of the current period for the cost
 * account's accounting system and org. It loads the enabled cost account and builds a
 * "calsystem@calorg" key. It then finds the accounting systems whose business entries use the org
 * as accounting org and reads the close dates of their owners from leaf close-account rows. Each
 * close date is indexed under "systemId@calorgId". The check passes only if the date for the cost
 * account's key falls on or after the period's last day.
 */
package kd.macc.cad.business.check;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.utils.TimeUtils;

public class CostAccountCloseCheckAction extends AbstractSingleCalcCheckAction
{

    @Override
    protected void doCheck()
    {
        CalcCheckContext context = this.getContext();
        String splitSign = "@";
        
        QFilter qfCostAccount = new QFilter("id", "=", context.getCostAccountId());
        QFilter qfOrg = new QFilter("calorg", "=", context.getOrgId());
        QFilter qfEnable = new QFilter("enable", "=", Boolean.TRUE);
        String selectFields = "id,name,calorg,calsystem";
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", selectFields, new QFilter[]{qfCostAccount,qfOrg,qfEnable});
        // This key uses the same "@" layout as the map filled below, for example "100@200". The
        // lookup matches only when calsystem equals the accounting system id and calorg equals
        // that entry's accounting org.
        String key = costAccount.getString("calsystem") + splitSign + costAccount.getString("calorg");
        
        DynamicObjectCollection accSysColl = getAccountSys(context.getOrgId());
        Set<Long> ownerIds = new HashSet<>();
        Map<String,Date> curCloseAccount = new HashMap<>(16);
        accSysColl.forEach(p->ownerIds.add(p.getLong("ownerid")));
        if (ownerIds.size() > 0) {
        	Map<String, Date> map = getCloseAccount(ownerIds);
        	if (map.size() > 0) {
        		for (DynamicObject accSys : accSysColl) {
        			// Close dates are keyed by the owner's primary key as a string, so the owner
        			// id is read as a string to match.
        			Date closeDate = map.get(accSys.getString("ownerid"));
        			if (closeDate == null) {
						continue;
					}
        			curCloseAccount.put(accSys.getString("id") + splitSign + accSys.getString("calorgid"), closeDate);
				}
        	}
		}
        // A missing entry, meaning no owner, no leaf close row or no matching key, leaves
        // closeDate null, and the check fails.
        Date closeDate = curCloseAccount.get(key);
        Date periodEndDate = TimeUtils.getDayStartTime(context.getPeriodEndDate());
        // Both sides are cut to the start of the day. A close on the period's last day at any hour
        // counts as closed.
        if (closeDate != null && TimeUtils.getDayStartTime(closeDate).compareTo(periodEndDate) >= 0)
        {
        	return;
        }
        
        String checkDesc = String.format(ResManager.loadKDString("成本账簿当期在存货核算未关账。",
				"CostAccountCloseCheckAction_0", "macc-cad-business"), getPeriodName(context.getPeriodId()));
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(checkDesc);
    }
    
    private String getPeriodName(Long periodId) {
    	QFilter qfId = new QFilter("id", "=" , periodId);
    	DynamicObject period = QueryServiceHelper.queryOne("bd_period", "name", new QFilter[] {qfId});
    	// Falls back to the id's text when no period row is found.
    	return period != null ? period.getString("name") : String.valueOf(periodId);
    }
    
    /**
     * Only leaf close-account rows are read. If several share an owner, the one loaded last
     * overwrites the others.
     */
    private Map<String, Date> getCloseAccount(Set<Long> owners) {
    	QFilter qfOwner = new QFilter("owner","in",owners);
    	QFilter qfIsLeaf = new QFilter("isleaf","=",Boolean.TRUE);
    	DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable",
				"owner,closedate", new QFilter[] { qfOwner,qfIsLeaf });
    	Map<String, Date> map = new HashMap<>(16);
    	for (DynamicObject info : infos) {
			map.put(info.getDynamicObject("owner").getPkValue().toString(), info.getDate("closedate"));
		}
    	return map;
    }
    
    /**
     * Returns one row per business-org entry, so an accounting system can appear more than once.
     * Entries whose business org is 0 are excluded.
     */
    private DynamicObjectCollection getAccountSys(Long orgId) {
    	QFilter qfBizOrg = new QFilter("bizorgentry.bizorg","<>",0L);
    	QFilter qfBizAcctOrg = new QFilter("bizorgentry.bizacctorg", "=", orgId);
    	String accountSysSelects = "id,bizorgentry.bizorg as ownerid,bizorgentry.bizacctorg as calorgid";
    	return QueryServiceHelper.query("bd_accountingsys", accountSysSelects, new QFilter[] {qfBizOrg,qfBizAcctOrg}, null);
    }
    
}
