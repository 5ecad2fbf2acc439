package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadPermissionUtil;

public class ImportServiceHelper {

    /** The "view" permission item. */
    private static final String VIEW_PERM = "47150e89000000ac";

    /** Production orgs of the accounting org in which the current user may view the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entity, VIEW_PERM, appnum);
    }

    /** Production orgs of the accounting org in which the current user has the permission item on the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String permItem, String appnum) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> result = new ArrayList<>(16);
        for (Long proOrgId : OrgHelper.getProOrgsByAccOrg(accOrgId)) {
            if (CadPermissionUtil.check(userId, String.valueOf(proOrgId), false, appnum, entity, permItem)) {
                result.add(proOrgId);
            }
        }
        return result;
    }

    /** As getUserHasPermProOrgsByAccOrg, as combo items (value = org id, caption = org name). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        List<ComboItem> items = new ArrayList<>(16);
        List<Long> orgIds = getUserHasPermProOrgsByAccOrg(accOrgId, entity, appnum);
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter("id", "in", orgIds).toArray(), "number asc")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** Orgs of the view type (e.g. "05" inventory) that belong to the accounting org. */
    public static List<Long> getUserHasPermOrgs(Long accOrgId, String viewType) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg("10", viewType, accOrgId, false);
        return orgIds == null ? new ArrayList<>(0) : new ArrayList<>(orgIds);
    }
}
