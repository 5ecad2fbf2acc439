/*
 * Fails the check when any outsourced resource rate bill whose id is listed in the resourceOuts
 * parameter belongs to the context's cost type and has a billstatus other than C, reporting each
 * such bill number.
 */
package kd.macc.cad.business.updatecheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 有效性校验-外协资源标准费率
 *
 */
public class ResourceOutCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        Long costTypeId = context.getCostTypeId();
        JSONObject params = context.getCheckParamJs();

        List<Long> ids = (List<Long>) params.get("resourceOuts");
        // A null or empty id list means there is nothing to check, so the method returns and
        // leaves the pass flag as it was.
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }

        List<QFilter> filters = new ArrayList<>(16);
        QFilter idFilter = new QFilter("id", "in", ids);
        filters.add(idFilter);
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        filters.add(costTypeFilter);
        // The three filters are ANDed, so an id from another cost type, or any bill already in
        // status C, is ignored.
        QFilter filter = new QFilter("billstatus", "!=", "C");
        filters.add(filter);
        DynamicObjectCollection resourceRates = QueryServiceHelper.query("cad_resourceout",
            "billno", filters.toArray(new QFilter[] {}));
        if (resourceRates.isEmpty()) {
            return;
        }
        // One detail result per bill, with its billno formatted into the localized message; two
        // bills give two messages and a single failure.
        for (DynamicObject resourceRate : resourceRates) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(
                String.format(ResManager.loadKDString("外协资源标准费率价目表“%s”不是审核状态。", "ResourceOutCheck_0",
                    "macc-cad-business", new Object[] {}), resourceRate.getString("billno")));
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // 未通过
        getSingleCheckContext().setPass(false);
    }
}
