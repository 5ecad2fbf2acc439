/*
 * Fails the update check when cad_calchangerecord holds rows for the cost type whose bill status
 * is C but whose own status is not C. For a non-full update the query is limited to the key column
 * ids in the parameters. Each row's businessbill entity picks a localized template: resource
 * rates, outsourcing prices, BOM settings or routing settings. The row's source bill number is
 * formatted into that template. Rows from any other entity are skipped, so they never fail the
 * check.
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
 * Fails when audited change records of the cost type have not been processed yet.
 */
public class CalcIsOverCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        Long costTypeId = context.getCostTypeId();
        JSONObject params = context.getCheckParamJs();

        List<QFilter> filters = new ArrayList<>(16);
        Boolean isAllUpdate = params.getBoolean("isallupdate");

        filters.add(new QFilter("costtype", "=", costTypeId));
        // Only an explicit false for isallupdate applies the key-column limit.
        if(Boolean.FALSE.equals(isAllUpdate)){

            List<Long> keyColIds = (List<Long>) params.get("keycolids");
            filters.add(new QFilter("keycolid", "in", keyColIds));
        }

        // Both conditions are AND-ed: the bill is audited (billstatus C) while the record's own
        // status is not yet C.
        filters.add(new QFilter("status", "!=", "C"));
        filters.add(new QFilter("billstatus", "=", "C"));

        DynamicObjectCollection records = QueryServiceHelper.query("cad_calchangerecord",
            "businessbill,srcbillno", filters.toArray(new QFilter[0]));


        if(records.isEmpty()){
            return;
        }

        // Templates are loaded once, outside the loop, and each holds one %s for the source bill
        // number.
        String res = ResManager.loadKDString("资源标准费用价目表编码%s，发生了变动。", "CalcIsOverCheck_2", "macc-cad-business");
        String out = ResManager.loadKDString("产品委外标准价价目表编码%s发生了变动。", "CalcIsOverCheck_3", "macc-cad-business");
        String bom = ResManager.loadKDString("成本BOM设置编码%s，发生了变动。", "CalcIsOverCheck_4", "macc-cad-business");
        String rou = ResManager.loadKDString("成本工艺路线设置编码%s发生了变动。", "CalcIsOverCheck_5", "macc-cad-business");

        for(DynamicObject record : records) {
            String entityName = record.getString("businessbill");
            String error = null;
            switch (entityName){
                case "cad_resourcerate":
                    error = res;
                    break;
                case "cad_outsourceprice":
                    error = out;
                    break;
                case "cad_bomsetting":
                    error = bom;
                    break;
                case "cad_routersetting":
                    error = rou;
                    break;
                default:
                    break;
            }
            // An unmatched entity leaves error null and is skipped. If every row is of such an
            // entity, the check still passes.
            if(CadEmptyUtils.isEmpty(error)) {
                continue;
            }
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(String.format(error, record.getString("srcbillno")));

            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            // The pass flag is set for each matched row, so one match is enough to fail the check.
            getSingleCheckContext().setPass(false);
        }
    }
}
