/*
 * Supplies the target-side data sets for checking resource-use bills (sca_resourceuse) against
 * their source bills. Both target queries share one filter from getTarFilter and read the three
 * quantity columns of each entry, which are added into a single tarqty. The source side is
 * delegated to the base class helpers, keyed by the same target entity. The detail variant differs
 * from the total one only in also returning the bill number and in naming the source entry column
 * sourcebillentry instead of sourcebillentryid.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ResourceBillNumCheckServiceImpl extends BaseNumCheckService {

    private static final String QTY_FIELDS = "entryentity.facthour facthour,entryentity.factuse factuse,entryentity.factbatch factbatch";

    @Override
    public DataSet getTotalNumTarResultDs() {
        String selectField = "manuorg,id tarid," + QTY_FIELDS + ",srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,srcentryid sourcebillentryid";
        DataSet ds = QueryServiceHelper.queryDataSet("numcheckresource", getTarEntity(), selectField, new QFilter[]{getTarFilter()}, null);
        // Rows are per entry, because the quantity fields come from entryentity; for example,
        // facthour 2, factuse 0 and factbatch 3 give tarqty 5.
        return ds.select("manuorg,tarid,facthour+factuse+factbatch as tarqty,billtype,billtypename,tarauditdate,sourcebillentryid");
    }

    @Override
    public DataSet getTotalNumSrcResultDs() {
        return getTotalSrcDataSetByBill(getTarEntity());
    }

    @Override
    public DataSet getDetailConTarResultDs() {
        String selectField = "billno tarbillno,manuorg,id tarid," + QTY_FIELDS + ",srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,srcentryid sourcebillentry";
        DataSet ds = QueryServiceHelper.queryDataSet("numcheckresource", getTarEntity(), selectField, new QFilter[]{getTarFilter()}, null);
        return ds.select("tarbillno,manuorg,tarid,facthour+factuse+factbatch as tarqty,billtype,billtypename,tarauditdate,sourcebillentry");
    }

    @Override
    public DataSet getDetailConSrcResultDs() {
        return getDetailSrcDataSetByBill(getTarEntity());
    }

    @Override
    public String getTarEntity() {
        return "sca_resourceuse";
    }

    /**
     * Builds the target filter from getParam(). Org, status, source, app and the book date range
     * are fixed conditions, and the range includes the start date but excludes the end date.
     * Manufacturing orgs, bill types and cost-object bills are added only when given.
     */
    private QFilter getTarFilter() {
        LogarithmParam param = getParam();
        QFilter qFilter = new QFilter("org", QCP.equals, param.getOrgId());
        qFilter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty((List) param.getBizorgIds())) {
            qFilter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            qFilter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        qFilter.and("source", QCP.equals, "CONFIG");
        qFilter.and(new QFilter("bookdate", QCP.large_equals, param.getStartDate()));
        qFilter.and(new QFilter("bookdate", QCP.less_than, param.getEndDate()));
        qFilter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));
        // The cost-object bill condition applies only when entry ids are given and the search type
        // is "0"; the ids go to InFilterHelper with the batch size shown.
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            qFilter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill",
                    new ArrayList<>(param.getEntryIds()), QCP.in, 480000));
        }
        return qFilter;
    }
}
