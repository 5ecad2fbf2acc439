/*
 * Builds the datasets a quantity check compares for material allocation records. Target rows are
 * queried from the allocation entity chosen by the app number, and source rows come from inherited
 * helpers keyed by that same entity. getDetailConResultDs left-joins source entries to targets by
 * entry id, and diffJudge then adds difference, reason and suggestion columns. Optional project
 * and differences-only filters run last. All queries read the shared LogarithmParam, so it must be
 * populated before any method is called.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocNumCheckServiceImpl extends BaseNumCheckService {

    @Override
    public DataSet getTotalNumTarResultDs() {
        LogarithmParam param = getParam();
        QFilter qFilter = new QFilter("org", QCP.equals, param.getOrgId());
        // The manufacturing-org and bill-type restrictions are applied only when their lists are
        // non-empty, so an empty list means no restriction rather than no rows.
        if(!CadEmptyUtils.isEmpty((List) param.getBizorgIds())) {
            qFilter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if(!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            qFilter.and("srcbilltype", QCP.in, param.getBillTypes());
        }

        qFilter.and(new QFilter("costaccount", QCP.equals, param.getCostaccountId()));
        // The two bizdate bounds form a half-open range, start inclusive and end exclusive, so a
        // record dated exactly on the end date falls outside the window.
        qFilter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        qFilter.and(new QFilter("bizdate", QCP.less_than, param.getEndDate()));
        qFilter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));

        String costrecordName = ResManager.loadKDString("请先选择核算组织。", "MatAllocNumCheckServiceImpl_0", "macc-cad-business");
        // Every target row gets the same constant billtype and billtypename, with the localized
        // text spliced in as a quoted literal column.
        String selectField = "billno tarbillno,manuorg,id tarid,useqty tarqty,'cal_costrecord_subentity' billtype,'"
                + costrecordName
                + "' billtypename,auditdate tarauditdate,matusesrcbillentryid sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{qFilter}, null);
    }

    @Override
    public DataSet getTotalNumSrcResultDs() {
        return getTotalSrcDataSetByBill(getTarEntity());
    }

    @Override
    public DataSet getDetailConTarResultDs() {
        LogarithmParam param = getParam();
        QFilter qFilter = new QFilter("org", QCP.equals, param.getOrgId());

        qFilter.and(new QFilter("costaccount", QCP.equals, param.getCostaccountId()));
        qFilter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        qFilter.and(new QFilter("bizdate", QCP.less_than, param.getEndDate()));
        qFilter.and(new QFilter("appnum", QCP.equals, param.getAppnum()));

        // Unlike the total query, this one adds no manuorg or bill-type filters and also selects
        // useamount as taramt so amounts can be compared. The bill type columns are blank because
        // the join takes them from the source side.
        String selectField = "billno tarbillno,manuorg,id tarid,useqty tarqty,useamount taramt,'' billtype,'' billtypename,auditdate tarauditdate,matusesrcbillentryid sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{qFilter}, null);
    }

    @Override
    public DataSet getDetailConSrcResultDs() {
        return getDetailSrcDataSetByBill(getTarEntity());
    }

    @Override
    public String getTarEntity() {
        // Any app number other than "sca", null included, selects aca_matalloc.
        return !"sca".equals(getParam().getAppnum()) ? "aca_matalloc" : "sca_matalloc";
    }

    @Override
    public DataSet getDetailConResultDs() {
        DataSet targetDs = getDetailConTarResultDs();
        DataSet srcDs = getDetailConSrcResultDs();
        // The left join keeps every source entry, and an entry with no matching target has null
        // target columns. A null tarid is what diffJudge later reads as "no allocation record".
        DataSet resultDs = srcDs.leftJoin(targetDs).on("entryId", "sourcebillentry")
                .select(new String[]{"id", "srcauditdate","srcbillno", "billstatus", "billtype", "billtypeName", "manuorg", "entryId", "entryseq", "srcqty","srcamt","bizobject","bookdate","project","billsrc"},
                        new String[]{"tarbillno", "tarid", "tarqty","tarauditdate","sourcebillentry","taramt"}).finish();

        // diffJudge must run before the diff='1' filter below, because the diff column does not
        // exist until it is added there.
        resultDs = diffJudge(resultDs);

        if (param.getProjectId() != null) {
            // Rows are kept only where their project equals the parameter's project id under
            // Objects.equals, so rows with a null project are dropped whenever a project is set.
            resultDs = resultDs.filter(new FilterFunction() {
                public boolean test(Row row) {
                    return Objects.equals(MatAllocNumCheckServiceImpl.this.param.getProjectId(), row.getLong("project"));
                }
            });
        }

        if (param.isShowdiffonly()) {
            resultDs = resultDs.filter("diff='1'");
        }

        return resultDs;
    }

    /**
     * Keeps every existing column and appends three computed columns, diff, diffreason and
     * suggest, as select expressions.
     */
    private DataSet diffJudge(DataSet resultDs) {
        List<String> fieldNames = new ArrayList(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        String srcNoCostCenterMappingDiffSuggest = ResManager.loadKDString("建议配置对应的成本中心映射", "MatAllocNumCheckServiceImpl_6", "macc-cad-business");
        String rcAndTarDiffSuggest = ResManager.loadKDString("建议重新执行引入", "MatAllocNumCheckServiceImpl_1", "macc-cad-business");
        String unAuditSuggest = ResManager.loadKDString("建议查看核算成本记录单据是否已审核", "MatAllocNumCheckServiceImpl_2", "macc-cad-business");
        // This reuses the resource key from the re-import suggestion, so uncollected rows and
        // mismatched rows show the same advice.
        String unCollectSuggest = ResManager.loadKDString("建议重新执行引入", "MatAllocNumCheckServiceImpl_1", "macc-cad-business");

        String srcNoCostCenterMappingDiffName = ResManager.loadKDString("成本中心映射配置错误或者未配置", "MatAllocNumCheckServiceImpl_7", "macc-cad-business");
        String srcAndTarDiffName = ResManager.loadKDString("源单与目标单据存在差异", "MatAllocNumCheckServiceImpl_3", "macc-cad-business");
        String unAuditName = ResManager.loadKDString("核算成本记录未审核", "MatAllocNumCheckServiceImpl_4", "macc-cad-business");
        String unCollectName = ResManager.loadKDString("成本未归集", "MatAllocNumCheckServiceImpl_5", "macc-cad-business");

        // For example, srcqty 10 with tarqty 8, or equal quantities with different amounts, gives
        // diff '1'.
        fieldNames.add("case when srcqty<>tarqty or srcamt<>taramt  then '1' else '0' end diff");
        // Branches are tested in order: a null billsrc is reported as a mapping problem, then a
        // matched but differing row, then an unmatched row whose billstatus is not 'C', then any
        // other unmatched row. Matched rows with equal values get an empty string; for example,
        // tarid null with billstatus 'B' yields the not-audited reason.
        fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and (srcqty<>tarqty or srcamt<>taramt) then '%2$s' when tarid is null and billstatus!='C' then '%3$s' when tarid is null then '%4$s' else '' end diffreason",
                srcNoCostCenterMappingDiffName, srcAndTarDiffName, unAuditName, unCollectName));
        // This uses the same branch order as diffreason so each suggestion lines up with its
        // reason.
        fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and (srcqty<>tarqty or srcamt<>taramt) then '%2$s' when tarid is null and billstatus!='C' then '%3$s' when tarid is null then '%4$s' else '' end suggest",
                srcNoCostCenterMappingDiffSuggest, rcAndTarDiffSuggest, unAuditSuggest, unCollectSuggest));

        resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        return resultDs;
    }
}
