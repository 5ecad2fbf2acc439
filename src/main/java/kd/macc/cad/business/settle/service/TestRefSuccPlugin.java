/*
 * Reference-task implementation that works entirely on JSON strings: each call parses the incoming
 * context text into a CalcSettleContext and returns its answer serialized with fastjson. doExecute
 * answers with a success result holding one cad_costobject list page keyed by orgId after a 20
 * second pause, getSourcePageParam returns just that page list, and the progress methods expose a
 * counter shared by all calls on the same instance.
 */
package kd.macc.cad.business.settle.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.ICalcSettleRefTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

public class TestRefSuccPlugin implements ICalcSettleRefTask {

    protected static final Log logger = LogFactory.getLog(TestRefSuccPlugin.class);

    private AtomicInteger progress = new AtomicInteger();

    @Override
    public String doExecute(String context) {
        // The context argument must be JSON that maps onto CalcSettleContext, since its org id is
        // read from the parsed object below.
        CalcSettleContext contextIns = JSON.parseObject(context, CalcSettleContext.class);
        CalcSettleResult result = new CalcSettleResult();
        result.setConfirm(false);
        result.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
        result.setRemark(ResManager.loadKDString("正常执行", "TestRefSuccPlugin_0", "macc-cad-business"));

        List<SettleJumpPage> jumpPages = new ArrayList<SettleJumpPage>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本核算对象列表", "TestRefSuccPlugin_1", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_costobject");
        Map<String, Object> param = new HashMap<String, Object>(10);
        param.put("orgId", contextIns.getOrgId());
        page.setParam(param);
        jumpPages.add(page);

        result.setJumpPages(jumpPages);

        try {
            // Holds the thread for 20000 ms; an interruption is logged and the result is still
            // serialized and returned.
            Thread.sleep(20000L);
        } catch (InterruptedException e) {
            logger.error("TestRefSuccPlugin.doExecute", e);
        }

        return JSON.toJSONString(result);
    }

    @Override
    public String getSourcePageParam(String context) {
        CalcSettleContext contextIns = JSON.parseObject(context, CalcSettleContext.class);
        List<SettleJumpPage> jumpPages = new ArrayList<SettleJumpPage>(10);
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本核算对象列表", "TestRefSuccPlugin_1", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_costobject");
        Map<String, Object> param = new HashMap<String, Object>(10);
        param.put("orgId", contextIns.getOrgId());
        page.setParam(param);
        jumpPages.add(page);

        // Returns a JSON array with the single page, matching the jump pages that doExecute embeds
        // in its result.
        return JSON.toJSONString(jumpPages);
    }

    @Override
    public int getProgress() {
        // Increments before returning, so successive calls yield 1, 2, 3 and so on, with no cap or
        // reset for this instance.
        return progress.addAndGet(1);
    }

    @Override
    public boolean enableProgress() {
        return true;
    }
}
