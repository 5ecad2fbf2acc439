/*
 * Settlement task that reports the confirm status with confirm set to false and one jump page to
 * the cad_costobject list for the current org id, after blocking its thread for about two seconds.
 */
package kd.macc.cad.business.settle.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

public class TestConfirmPlugin extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        result.setConfirm(false);
        result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
        result.setRemark(ResManager.loadKDString("正常执行", "TestConfirmPlugin_0", "macc-cad-business"));
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本核算对象列表", "TestConfirmPlugin_1", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_costobject");
        // orgId comes from the inherited context, so that context must be set before doExecute
        // runs.
        Map<String, Object> param = new HashMap<>(10);
        param.put("orgId", context.getOrgId());
        page.setParam(param);
        jumpPages.add(page);
        result.setJumpPages(jumpPages);
        try {
            // Blocks the calling thread for 2000 ms; if interrupted, the exception is only logged
            // and the already built result is returned early.
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            logger.error("TestConfirmPlugin.doExecute", e);
        }
        return result;
    }

}
