/*
 * Settlement task that reports success with one cad_costobject list page for the context's org id
 * after a ten second pause. Its after-execute step appends a second identical page to the result
 * it receives. Progress is an instance counter that grows by one each time it is queried.
 */
package kd.macc.cad.business.settle.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

public class TestSuccPlugin extends AbstractSettleTask {

    private AtomicInteger progress = new AtomicInteger();

    @Override
    public CalcSettleResult doExecute() {
        CalcSettleResult result = new CalcSettleResult();
        result.setConfirm(false);
        result.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
        result.setRemark(ResManager.loadKDString("正常执行", "TestSuccPlugin_0", "macc-cad-business"));
        List<SettleJumpPage> jumpPages = new ArrayList<>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本核算对象列表", "TestSuccPlugin_1", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_costobject");
        Map<String, Object> param = new HashMap<>(10);
        param.put("orgId", context.getOrgId());
        page.setParam(param);
        jumpPages.add(page);
        result.setJumpPages(jumpPages);
        try {
            // Blocks for 10000 ms; an interruption is logged and the built result is returned
            // early.
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            logger.error("TestSuccPlugin.doExecute", e);
        }
        return result;
    }

    @Override
    public CalcSettleResult doAfterExecute(CalcSettleResult result) {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本核算对象列表", "TestSuccPlugin_1", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_costobject");
        Map<String, Object> param = new HashMap<>(10);
        param.put("orgId", context.getOrgId());
        page.setParam(param);
        // Requires result.getJumpPages() to be non-null and mutable; given the result of
        // doExecute, whose list is an ArrayList, this leaves two identical pages.
        result.getJumpPages().add(page);
        return result;
    }

    @Override
    public boolean enableProgress() {
        return true;
    }

    @Override
    public int getProgress() {
        // addAndGet(1) means the first call returns 1 and the next returns 2, with no upper bound.
        return progress.addAndGet(1);
    }
}
