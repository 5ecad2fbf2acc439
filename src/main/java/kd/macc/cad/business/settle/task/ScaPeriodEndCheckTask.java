/*
 * Runs the legality check step of the period-end cost calculation wizard for sca_wipcalwizards.
 * After the permission check it gathers the cost object range and builds the request itself in
 * buildCheckParam, which looks up the cost centres of those cost objects through getCostcenterIds.
 * It then adds check items, creates the check report and task record, and calls CostCalcService
 * periodEndCalcCheck. The reply status, overridden by the task record status when present, becomes
 * fail or warn, and a link to the check report is attached.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 期末成本计算向导-检查任务
 */
public class ScaPeriodEndCheckTask extends ScaCalcBaseTask{
    @Override
    public CalcSettleResult doExecute() {
        // Without the check permission for this wizard in the context organisation, the step stops
        // as a sub-step failure before anything is created.
        boolean permission = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false,
                context.getAppnum(), "sca_wipcalwizards", "0K6+MBJCKDS2");
        if (!permission) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无“期末成本计算向导”的“检查”权限，请联系管理员。", "ScaPeriodEndCheckTask_3", "macc-cad-business"), null);
        }
        // The range is passed on unchanged; buildCheckParam uses it both as the costobjects list
        // and as the input for the cost centre lookup.
        Set<Long> calcRangeIds = getCalcRange("sca_wipcalwizards", "1");
        JSONObject jsonObj = buildCheckParam(calcRangeIds);
        // 计算检查项
        List<Long> checkItemIds = CalcSettleHelper.getCheckitemIds("sca_wipcalwizards", context.getAppnum());
        jsonObj.put("checkItemList", checkItemIds);
        // 创建合法性检查报告
        Long checkReport = CalcCheckHelper.initFinWipCalcCheckReport(jsonObj, "1", new Date());
        String checkType = ResManager.loadKDString("期末成本结算合法性检查", "ScaPeriodEndCheckTask_0", "macc-cad-business");
        taskRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList<>(checkItemIds),  "sca_wipcalwizards", context.getAppnum());
        jsonObj.put("taskRecordId", taskRecordId);
        jsonObj.put("calcReportId", 0L);
        jsonObj.put("checkReportId", checkReport);
        // This put replaces the fixed appNum value "sca" written by buildCheckParam with the
        // context's app number.
        jsonObj.put("appNum", context.getAppnum());
        //期末成本结算-合法性检查
        String resultInfo = (String)DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", "periodEndCalcCheck", new Object[]{jsonObj.toString()});
        logger.info("期末成本计算-合法性检查：{}", resultInfo);
        // A null or empty reply ends the step as a failure without parsing.
        if (StringUtils.isEmpty(resultInfo)) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESTATUS_FAIL.getValue(),
                    ResManager.loadKDString("未获取到返回的计算结果。", "ScaPeriodEndCheckTask_1", "macc-cad-business"), null);
        }
        com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(resultInfo);
        // 解析任务结果
        CalcSettleResult result = new CalcSettleResult();
        // A non-null task record status wins over the reply's status field; 3 maps to fail, 5 to
        // warn, and other values leave the status as CalcSettleResult was constructed.
        String recordStatus = getCalStatus(checkReport, taskRecordId);
        String calcStatus = resultObj.getString("status");
        // 优先取任务记录的状态
        if (recordStatus != null) {
            calcStatus = recordStatus;
        }
        if ("3".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
        } else if ("5".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESTATUS_WARN.getValue());
        }
        // 计算任务-合法性检查单据
        if (!CadEmptyUtils.isEmpty(checkReport)) {
            SettleJumpPage jumpPage = new SettleJumpPage();
            jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            jumpPage.setName(ResManager.loadKDString("合法性检查报告", "ScaPeriodEndCheckTask_2", "macc-cad-business"));
            jumpPage.setSourcepage("sca_calcreport");
            jumpPage.getParam().put("id", checkReport);
            result.getJumpPages().add(jumpPage);
        }
        return result;
    }

    private JSONObject buildCheckParam(Set<Long> calcRangeIds) {
        JSONObject checkParamJs = new JSONObject();
        // On a new key, net.sf.json accumulate just stores the value, and each key here is written
        // once, so the object holds single values rather than arrays.
        checkParamJs.accumulate("org", context.getOrgId());
        checkParamJs.accumulate("costaccount", context.getCostaccountId());
        checkParamJs.accumulate("currencyId", context.getCurrencyId());
        List<Long> manuIdList = getManuorgIds("sca_wipcalwizards");
        // manuorglist always carries the wizard's manufacturing organisations, while manuOrgIds
        // below carries them only when the organisation runs multiple factories.
        checkParamJs.accumulate("manuorglist", manuIdList);
        checkParamJs.accumulate("costcenters", new ArrayList(1));
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
        if (enableMulFactory) {
            checkParamJs.put("manuOrgIds", manuIdList);
        }else{
            checkParamJs.put("manuOrgIds", new ArrayList<>(0));
        }
        checkParamJs.accumulate("period", context.getPeriodId());
        // Period bounds are sent as strings in the yyyy-MM-dd HH:mm:ss pattern.
        checkParamJs.accumulate("startDate", DateUtils.formatDate(context.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        checkParamJs.accumulate("endDate", DateUtils.formatDate(context.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        checkParamJs.accumulate("checkway", "0");
        // Cost centres are derived from the cost objects in range rather than taken from the
        // context.
        checkParamJs.accumulate("entrycostcenters", getCostcenterIds(calcRangeIds));
        checkParamJs.accumulate("costobjects", calcRangeIds);
        checkParamJs.accumulate("appNum", "sca");
        return checkParamJs;
    }

    private Set<Long> getCostcenterIds(Set<Long> calcRangeIds) {
        // Reads cad_costobject rows whose id is in the range and keeps each row's costcenter; the
        // set drops duplicates, so three cost objects sharing two cost centres yield two ids.
        QFilter filter = new QFilter("id", "in", calcRangeIds);
        DataSet ds = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "costcenter,id", filter.toArray(), null);
        Set<Long> costcenterIds = new HashSet<>(10);
        for (Row row : ds) {
            costcenterIds.add(row.getLong("costcenter"));
        }
        return costcenterIds;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        return getSourcePageParamFromEntity("sca_wipcalwizards");
    }


}
