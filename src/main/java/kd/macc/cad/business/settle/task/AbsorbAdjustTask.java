/*
 * Builds the result for the absorbed cost adjustment settle step. doExecute runs no calculation of
 * its own. It marks the step as awaiting confirmation and attaches the single list page that
 * getSourcePageParam describes, filtered by the context's organization and cost account.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * 吸收成本调整
 */
public class AbsorbAdjustTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        // No work runs here, so the only outcome is the confirm status plus the page link added
        // below.
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());

        List<SettleJumpPage> pages = this.getSourcePageParam();
        result.getJumpPages().addAll(pages);

        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage report1Page = new SettleJumpPage();
        report1Page.setName(ResManager.loadKDString("吸收成本调整单", "AbsorbAdjustTask_0", "macc-cad-business", new Object[0]));
        report1Page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        report1Page.setSourcepage("sca_absorbadjust");

        // The page gets org and costaccount from the settle context, and source set to HyperLink.
        // The returned list is immutable, so callers must copy its entries before adding pages, as
        // doExecute does with addAll.
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        report1Page.setParam(param);

        return Collections.singletonList(report1Page);
    }
}
