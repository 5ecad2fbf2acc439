/*
 * Fails the check when cost routing settings of the context's cost type are either not in status C
 * or disabled, reporting each setting's number. In a partial update the query keeps only settings
 * with a material entry whose keycolid is in keycolids. An empty result returns without changing
 * the pass flag.
 */
package kd.macc.cad.business.updatecheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

import net.sf.json.JSONObject;

/**
 * 有效性校验-成本工艺路线 存在未审核或已禁用的单据,未通过校验
 *
 */
public class RouterSettingCheck extends AbstractSingleCalcCheckAction {

    private Log logger = LogFactory.getLog(RouterSettingCheck.class);

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        Long costTypeId = context.getCostTypeId();
        JSONObject params = context.getCheckParamJs();
        List<QFilter> filters = new ArrayList<>(16);
        Boolean isAllUpdate = params.getBoolean("isallupdate");
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        filters.add(costTypeFilter);
        // As in the price check, only an explicit false applies the keycol filter; a null
        // isallupdate reads all settings of the cost type.
        if (Boolean.FALSE.equals(isAllUpdate)) {
            // 成本工艺路线分录有要素组合
            List<Long> keyColIds = (List<Long>) params.get("keycolids");
            filters.add(new QFilter("materialentry.keycolid", "in", keyColIds));
        }
        QFilter allocateFilter = new QFilter("status", "!=", "C");
        // 已禁用的单据同样不通过
        allocateFilter.or("enable", "=", "0");
        // The or-combined status and enable condition goes in as one filter, so it is ANDed with
        // the cost type filter: a setting with status C and enable 0 still fails, while one with
        // status C and enable 1 passes.
        filters.add(allocateFilter);
        logger.info("成本工艺路线设置filter:{}", filters);
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_routersetting",
            "number", filters.toArray(new QFilter[] {}));
        if (bomSettings.isEmpty()) {
            return;
        }
        for (DynamicObject bomSetting : bomSettings) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(String.format(
                ResManager.loadKDString("成本工艺路线设置“%s”不是审核状态。", "RouterSettingCheck_2", "macc-cad-business", new Object[] {}),
                bomSetting.getString("number")));
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // 未通过
        getSingleCheckContext().setPass(false);
    }
}
