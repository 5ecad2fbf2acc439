/*
 * Builds the two sides of a quantity reconciliation for planned resource bills (cad_planresource).
 * The target side queries bills of the org in status A, with bizdate between startDate and
 * endDate, both ends included. The source side comes unchanged from the base class's per-bill
 * source queries, with no log rows added.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanResourceNumCheckServiceImpl extends BaseNumCheckService {

    @Override
    public DataSet getTotalNumTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "A"));
        if (!CadEmptyUtils.isEmpty((List) param.getBizorgIds())){
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())){
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        filter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bizdate", QCP.less_equals, param.getEndDate()));
        filter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));
        // srcentryid is exposed here as sourcebillentryid, while the detail query below names it
        // sourcebillentry.
        String selectField = "manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,auditdate tarauditdate,srcentryid sourcebillentryid";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter},null);
    }

    @Override
    public DataSet getTotalNumSrcResultDs() {
        return getTotalSrcDataSetByBill(getTarEntity());
    }

    @Override
    public DataSet getDetailConTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "A"));
        if (!CadEmptyUtils.isEmpty((List) param.getBizorgIds())){
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())){
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        filter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bizdate", QCP.less_equals, param.getEndDate()));
        filter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));
        String selectField = "billno tarbillno,manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,auditdate tarauditdate,srcentryid sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter},null);
    }

    @Override
    public DataSet getDetailConSrcResultDs() {
        return getDetailSrcDataSetByBill(getTarEntity());
    }

    @Override
    public String getTarEntity() {
        return "cad_planresource";
    }
}
