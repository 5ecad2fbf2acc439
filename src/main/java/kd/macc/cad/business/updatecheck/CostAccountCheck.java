/*
 * Fails the update check when a cost account tied to the target cost type has not enabled standard
 * cost accounting. It first reads cal_bd_costtypeorg rows for the target cost type that are in
 * business status 1 and valid at the current time. From these it builds one OR filter of (org,
 * cost account) pairs and a map from account id to "number/name". It then queries sca_startstdcost
 * for enabled entries of the sca application that match those pairs. Each mapped account missing
 * from that result adds a detail message. The check fails when the context's detail list is
 * non-empty.
 */
package kd.macc.cad.business.updatecheck;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * Fails when a cost account of the target cost type has not enabled standard cost accounting.
 */
public class CostAccountCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {

        CalcCheckContext context = this.getContext();
        JSONObject params = context.getCheckParamJs();

        // A single timestamp bounds both dates, so only rows effective now, inclusive at both
        // ends, are read.
        Date date = TimeServiceHelper.now();
        QFilter[] filters =  {new QFilter("costtype", "=", params.getLong("tarcosttype")),
            new QFilter("bizstatus", "=", "1"),
            new QFilter("effectdate", "<=", date),
            new QFilter("invaliddate", ">=", date)};

        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costtypeorg",
            "calorg,costaccount.id accountid,costaccount.number accountnumber,costaccount.name accountname",
            filters);

        if(accounts.isEmpty()) {
            return;
        }

        // Keyed by account id. When an account appears under several organizations, the map keeps
        // one entry, the last one read.
        Map<Long, String> accountInfos = new HashMap<>(10);

        QFilter filter = null;
        for(DynamicObject account : accounts) {
            QFilter f = new QFilter("org", "=", account.getLong("calorg"));
            f.and("entryentity.costaccount", "=", account.getLong("accountid"));
            // Each pair condition is OR-ed onto the first one, giving (org1 AND acct1) OR (org2
            // AND acct2) and so on. Accounts is non-empty here, so filter is never null below.
            if(filter == null) {
                filter = f;
            } else {
                filter.or(f);
            }

            accountInfos.put(account.getLong("accountid"), account.getString("accountnumber") + "/" +
                account.getString("accountname"));
        }

        QFilter appFilter = new QFilter("appnum", "=", "sca");
        QFilter enableFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);


        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
            "entryentity.costaccount.id accountid",
            new QFilter[]{filter, appFilter, enableFilter});

        // Ids of accounts with an enabled standard-cost entry matching one of the pairs.
        Set<Long> accountIds = new HashSet<>(startStdCosts.size());
        startStdCosts.forEach(p -> accountIds.add(p.getLong("accountid")));


        for(Map.Entry<Long, String> accountInfo : accountInfos.entrySet()) {
            if(accountIds.contains(accountInfo.getKey())) {
                continue;
            }

            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(String.format(ResManager.loadKDString("“%s”未启用标准成本核算。", "CostAccountCheck_2", "macc-cad-business"),
                accountInfo.getValue()));

            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }

        // Tests the whole detail list of the single-check context, not only the entries added
        // above. With no details, the pass flag is left unchanged.
        if(CadEmptyUtils.isEmpty((List) getSingleCheckContext().getCheckDetailResult())){
            return;
        }
        getSingleCheckContext().setPass(false);
    }
}
