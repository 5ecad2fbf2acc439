/*
 * Fails the calculation check when a cost type's material standard price lists include bills whose
 * billstatus is not C, adding one detail message per bill number. It first reads price ids from
 * cad_calcpurprices for the context's cost type, then looks those ids up in cad_purprices. A
 * partial update narrows the first query with the keycolids parameter. If either query finds
 * nothing, the method returns without touching the pass flag.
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
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 计算方案校验-物料标准价目表存在未审核单据时提示单据编号
 *
 */
public class PurPriceCheck extends AbstractSingleCalcCheckAction {

    private Log logger = LogFactory.getLog(PurPriceCheck.class);

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        Long costTypeId = context.getCostTypeId();
        JSONObject params = context.getCheckParamJs();
        List<QFilter> filters = new ArrayList<>(16);
        Boolean isAllUpdate = params.getBoolean("isallupdate");
        // 物料标准价目表上产品有成本类型字段
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        filters.add(costTypeFilter);
        // 本期部分更新时需要根据要素组合过滤条件
        if (Boolean.FALSE.equals(isAllUpdate)) {
            List<Long> keyColIds = (List<Long>) params.get("keycolids");
            filters.add(new QFilter("keycolid", "in", keyColIds));
        }
        logger.info("物料标准价目表filter:{}", filters);
        DynamicObjectCollection calcPurPrices = QueryServiceHelper.query("cad_calcpurprices",
            "priceid", filters.toArray(new QFilter[] {}));
        if (calcPurPrices.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(calcPurPrices.size());
        calcPurPrices.forEach(p -> ids.add(p.getLong("priceid")));
        // The list is reused for the second query, so the cost type and keycol filters are dropped
        // here and cad_purprices is matched by id alone.
        filters.clear();
        filters.add(new QFilter("id", "in", ids));
        // 状态非已审核
        filters.add(new QFilter("billstatus", "!=", "C"));
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
            "billno", filters.toArray(new QFilter[] {}));
        if (CadEmptyUtils.isEmpty(purPrices)) {
            return;
        }
        for (DynamicObject purPrice : purPrices) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(String.format(
                ResManager.loadKDString("物料标准价目表“%s”不是审核状态。", "PurPriceCheck_2", "macc-cad-business", new Object[] {}),
                purPrice.getString("billno")));
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // 未通过
        getSingleCheckContext().setPass(false);
    }
}
