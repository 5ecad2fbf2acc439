/*
 * Fails the check when any selected product outsource standard price list of the context's cost
 * type is not audited (billstatus C). The candidate ids come from the purOuts parameter, narrowed
 * to the keycolids parameter when isallupdate is false. Each unaudited bill number yields one
 * detail message.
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
 * 产品委外标准价
 * 要求：产品委外标准价目表已审核
 */
public class OutSourcePriceCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        Long costTypeId = context.getCostTypeId();
        JSONObject params = context.getCheckParamJs();
        List<Long> ids = (List<Long>)params.get("purOuts");
        // No price lists selected means nothing to check, and the context is left unchanged.
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(16);
        Boolean isAllUpdate = params.getBoolean("isallupdate");
        filters.add(new QFilter("id", "in", ids));
        filters.add(new QFilter("costtype", "=", costTypeId));
        // Only an explicit false restricts to the listed key columns; true or a missing value
        // checks all selected price lists.
        if (Boolean.FALSE.equals(isAllUpdate)) {
            List<Long> keyColIds = (List<Long>)params.get("keycolids");
            filters.add(new QFilter("keycolid", "in", keyColIds));
        }
        // Selects only non-audited bills, so every returned row is a failure.
        QFilter filter = new QFilter("billstatus", "!=", "C");
        filters.add(filter);
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_outsourceprice", "billno", filters.toArray(new QFilter[0]));
        if (purPrices.isEmpty()) {
            return;
        }

        for (DynamicObject purPrice : purPrices) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(String.format(
                    ResManager.loadKDString("产品委外标准价目表“%s”不是审核状态。", "OutSourcePriceCheck_2", "macc-cad-business"), purPrice.getString("billno")));
            this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // Marked failed once, after one detail per offending bill.
        this.getSingleCheckContext().setPass(false);
    }
}
