/*
 * Shared base for settlement tasks that import data through a service and report progress.
 * generateProgressId stores a fresh ProgressParamDto under a new UUID, and getProgress later reads
 * that same dto to compute a percentage, so a subclass must call generateProgressId before the
 * service runs for progress to show. It also adds the subclass's source page to every failure
 * result, builds the collection-report jump page, and offers two ways to collect cost center ids:
 * from production-org mappings or directly from the accounting org.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class DataSysImportBaseTask extends AbstractSettleTask {

    /**
     * The id of the most recent run. It is volatile so that a getProgress call on another thread
     * sees the id written by generateProgressId. Each new call replaces it, so progress always
     * refers to the latest run.
     */
    private volatile String progressId;


    /**
     * 生成进度参数
     * @return 进度ID
     */
    protected String generateProgressId() {
        //初始化进度参数对象
        this.progressId = UUID.randomUUID().toString();
        // An empty dto is registered under the new id before any work starts, so getProgress finds
        // a dto right away and reports 0 until its counts are filled.
        ProgressParamDto progressParamDto = new ProgressParamDto();
        ProgressHelper.setProgressParam(this.progressId, progressParamDto);
        return this.progressId;
    }

    @Override
    protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
        // Subclasses build their early failures through this method, which is why permission and
        // lock failures still carry a link to the task's source page.
        CalcSettleResult result = super.getCalcSettleResult(status, remark, remarkTag);
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    protected  SettleJumpPage getColReportJumpPage(Long reportId){
        // Opens the cad_colreport record in bill mode, keyed by the report id under pkId.
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("归集报告", "DataSysImportBaseTask_0", "macc-cad-business", new Object[0]));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
        jumpPage.setSourcepage("cad_colreport");
        jumpPage.getParam().put("pkId", reportId);
        return jumpPage;
    }

    /**
     * 根据生产组织id获取成本中心id
     *
     * @param manuList 生产组织id集合
     * @return 成本中心id集合
     */
    protected Set<Long> getCenterIdsByManuOrgIds(Long orgId,List<Long> manuList,String appId){
        //如果等于空默认是标准成本
        if (CadEmptyUtils.isEmpty(appId)){
            // An empty app number falls back to "sca", so the mapping query always filters on some
            // appnum.
            appId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        // Mapping rows count only when they belong to the org, match one of the production orgs,
        // have billstatus C, and are in force now, meaning effectdate <= now < expdate.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate","<=",nowTime);
        qFilter.and("expdate",">",nowTime);/*多版本*/
        qFilter.and("appnum","=",appId);
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg",
                "entryentity.costcenter as costcenterid", qFilter.toArray(), null);
        for (Row costCenter : costCenterDs) {
            allCenterIds.add(costCenter.getLong("costcenterid"));
        }
        // The second query keeps only those mapped ids whose bos_costcenter record has orgduty 4;
        // it is skipped when the mapping query returned nothing.
        if (!CadEmptyUtils.isEmpty(allCenterIds)){
            QFilter ccFilter= new QFilter("id","in",allCenterIds);
            ccFilter.and(new QFilter("orgduty","=",4L));
            DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds", "bos_costcenter",
                    "id", ccFilter.toArray(), null);
            for (Row costCenter : basicCostCenterDs) {
                //成本中心id
                centerIds.add(costCenter.getLong("id"));
            }
        }
        //该组织下没有任何成本中心，塞进去一个-1的id,以免塞一个空的数据点进去
        if (CadEmptyUtils.isEmpty(centerIds)){
            // An empty result is replaced by {-1}, so callers always pass a non-empty id list
            // downstream. For example, no mapping rows give the result {-1}.
            centerIds.add(-1L);
        }
        return centerIds;
    }

    protected static List<Long> getCostCenterByOrg(Long orgId) {
        List<Long> result = new ArrayList<>();
        // Selects cost centers by accountorg and orgduty 4. Unlike getCenterIdsByManuOrgIds, it
        // returns an empty list when none match, and a null query result is treated the same way.
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{orgFilter, orgdutyFilter}, null);
        if (costCenters != null) {
            for (DynamicObject costCenter : costCenters) {
                result.add(costCenter.getLong("id"));
            }
        }
        return result;
    }

    @Override
    public boolean enableProgress() {
        return true;
    }

    @Override
    public int getProgress() {
        // Returns 0 when no run has started, when no dto is stored under the id, or when either
        // count is empty according to CadEmptyUtils.
        if (StringUtils.isEmpty(this.progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(this.progressId);
        if (paramDto == null) {
            return 0;
        }
        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return 0;
        }
        // The percentage is truncated, not rounded: 3 complete of 8 total gives 3.0 / 8 * 100 =
        // 37.5, which becomes 37.
        return (int) ((double)paramDto.getComplete() / paramDto.getTotal() * 100);
    }
}
