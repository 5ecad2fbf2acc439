package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class OrgHelper {

    /** Whether the accounting org works with production orgs (multi-factory), per its cost parameters. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("enablemulfactory", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /** Cost centres of any duty mapped to the given production orgs; {-1} when there are none. */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appnum) {
        if (CadEmptyUtils.isEmpty(appnum)) {
            // A blank appnum falls back to "sca".
            appnum = "sca";
        }
        Date now = new Date();
        QFilter filter = new QFilter("org", "=", orgId);
        // Only mappings that are audited (C) and effective now (effectdate <= now < expdate) are
        // read.
        filter.and("manuorg", "in", manuOrgIds);
        filter.and("billstatus", "=", "C");
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">", now);
        filter.and("appnum", "=", appnum);
        Set<Long> centerIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.getCenterIdsByManuOrgIds", "cad_centermanuorg",
                "entryentity.costcenter as costcenterid", filter.toArray(), null)) {
            for (Row row : ds) {
                centerIds.add(row.getLong("costcenterid"));
            }
        }
        if (centerIds.isEmpty()) {
            // The -1 id keeps an "in" filter built from this set valid while matching no real
            // centre.
            centerIds.add(-1L);
        }
        return centerIds;
    }

    /** Basic production cost centres (duty 4) of the accounting org. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        return CostCenterHelper.getCostCenterByOrg(orgId, new Long[]{4L});
    }

    /** Production orgs of the accounting org that the current user may view the entity in. */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entity, String appnum) {
        return ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entity, appnum);
    }

    /** Production orgs linked to the accounting org (accounting -> production relation, itself included). */
    public static List<Long> getProOrgsByAccOrg(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setNumber("Accounting_TO_Production_S");
        param.setOrgId(orgId);
        param.setToViewType("04");
        param.setFromViewType("10");
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);
        List<Long> orgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        // A null result becomes an empty list. The list is a new ArrayList that the caller may
        // modify.
        return orgIds == null ? new ArrayList<>(0) : new ArrayList<>(orgIds);
    }

    /** The inventory org a production org belongs to: itself when it has the inventory function, else its parent. */
    public static Long getInvOrgIdByProduce(Long manuOrgId) {
        // Function "05" is checked on the production org itself before falling back to its direct
        // superior.
        if (OrgUnitServiceHelper.checkOrgFunction(manuOrgId, "05")) {
            return manuOrgId;
        }
        // This is null when no direct superior of view type "04" is returned for the org.
        return OrgUnitServiceHelper.getDirectSuperiorOrg("04", Collections.singletonList(manuOrgId)).get(manuOrgId);
    }
}
