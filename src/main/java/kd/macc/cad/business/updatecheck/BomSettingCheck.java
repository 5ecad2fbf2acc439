/*
 * Fails the update check when the cost type has BOM settings that are not in status C or are
 * disabled. It reads the cost type and JSON parameters from the check context and builds
 * AND-combined filters on cad_bomsetting. A non-full update narrows the query to the parameter's
 * key column ids. Each matching setting adds one detail message carrying its number. The check is
 * marked failed once after the loop, and left untouched when nothing matches.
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

import net.sf.json.JSONObject;

/**
 * Fails when a BOM setting of the cost type is not audited or is disabled.
 */
public class BomSettingCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {

        CalcCheckContext context = this.getContext();
        Long costTypeId = context.getCostTypeId();
        JSONObject params = context.getCheckParamJs();

        List<QFilter> filters = new ArrayList<>(16);
        // Only an explicit false narrows by key columns. A true value or a missing one checks
        // every setting of the cost type.
        Boolean isAllUpdate = params.getBoolean("isallupdate");

        filters.add(new QFilter("costtype", "=", costTypeId));
        if(Boolean.FALSE.equals(isAllUpdate)) {
            List<Long> keyColIds = (List<Long>) params.get("keycolids");
            filters.add(new QFilter("keycolid", "in", keyColIds));
        }

        // Status and enable form one OR condition that is AND-ed with the filters above, so the
        // query means costtype AND (keycol) AND (status != C OR enable = 0).
        QFilter filter = new QFilter("status", "!=", "C");
        filter.or("enable", "=", "0");
        filters.add(filter);

        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting",
            "number", filters.toArray(new QFilter[0]));

        // An empty result leaves the pass flag as it was.
        if(bomSettings.isEmpty()) {
            return;
        }

        for(DynamicObject bomSetting : bomSettings) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(String.format(ResManager.loadKDString("成BOM设置“%s”不是审核状态。", "BomSettingCheck_2", "macc-cad-business"),
                bomSetting.getString("number")));

            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        getSingleCheckContext().setPass(false);
    }
}
