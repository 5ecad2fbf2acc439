/*
 * A manual step for maintaining equivalent coefficients. doExecute performs no import and always
 * returns a confirm status with one list link, whose target page depends on the app number.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**
 * description: 约当系数引入
 *
 */
public class EquvalentTask extends DataSysImportBaseTask {

    protected static final Log logger = LogFactory.getLog(EquvalentTask.class);

    @Override
    public CalcSettleResult doExecute() {
        // No service call and no generateProgressId here, so getProgress keeps returning 0 for
        // this task.
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("约当系数维护", "EquvalentTask_0", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        // Only "sca" and "aca" choose a page (sca_equivalent or aca_equivalent). Any other app
        // number leaves the source page unset, while the name and the parameters are still filled
        // in.
        if ("sca".equals(this.context.getAppnum())) {
            page.setSourcepage("sca_equivalent");
        } else if ("aca".equals(this.context.getAppnum())) {
            page.setSourcepage("aca_equivalent");
        }
        Map<String, Object> param = new HashMap<>(10);
        param.put("source", "HyperLink");
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
