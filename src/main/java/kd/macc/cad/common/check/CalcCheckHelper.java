/*
 * Shared plumbing for legality checks. getCheckActionList turns configured check item ids into
 * bound action instances. The init methods create the report and sca_taskrecord rows that a run
 * writes its status into, all starting at the running status. The data set methods sum
 * manufacturing fee and non-production allocation amounts per cost center and expense item,
 * optionally collecting bill numbers. The filter methods turn the context or raw check parameters
 * into org, account, period, manufacturing org and cost center conditions.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.TaskHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 合法性检查：检查项实例化、检查报告与任务记录初始化、检查项共用的取数
 */
public class CalcCheckHelper {

    private static final String PROJECT = "macc-cad-common";
    /** 报告类型/任务状态的初始值：执行中(3 失败，5 警告由检查服务回写) */
    private static final String STATUS_RUNNING = "1";
    private static final String GROUP_FIELDS = "centerId,centerNumber,centerName,expenseitem,expNumber,expName";

    /**
     * 按检查任务(cad_checktask)中检查项配置的插件类(checkitem.plugin)实例化检查项，顺序同 checkItemIds
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
                                                                   String taskType, String appNum) {
        // An empty id list returns at once and skips the query.
        List<AbstractCalcCheckAction> actions = new ArrayList<>(checkItemIds.size());
        if (checkItemIds.isEmpty()) {
            return actions;
        }
        QFilter filter = new QFilter("caltype", QCP.equals, taskType);
        filter.and("appnum", QCP.equals, appNum);
        filter.and("entryentity.checkitem", QCP.in, checkItemIds);
        Map<Long, String> plugins = new HashMap<>(checkItemIds.size());
        for (DynamicObject row : QueryServiceHelper.query("cad_checktask",
                "entryentity.checkitem.id as checkitem,entryentity.checkitem.plugin as plugin", filter.toArray())) {
            // When an item appears in several matching check tasks, the last row read wins.
            plugins.put(row.getLong("checkitem"), row.getString("plugin"));
        }
        // Loops over checkItemIds rather than the query rows, so actions keep the caller's order;
        // items with no plugin are skipped without error.
        for (Long checkItemId : checkItemIds) {
            String plugin = plugins.get(checkItemId);
            if (plugin == null) {
                continue;
            }
            AbstractCalcCheckAction action;
            try {
                // The plugin must name a class that extends AbstractCalcCheckAction and has an
                // accessible no-argument constructor; any other case becomes a KDBizException that
                // names the plugin.
                action = (AbstractCalcCheckAction) Class.forName(plugin).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("检查项插件“%s”实例化失败。",
                        "CalcCheckHelper_0", PROJECT), plugin));
            }
            // Every new instance is bound to the shared context and its own item id.
            action.init(context, checkItemId);
            actions.add(action);
        }
        return actions;
    }

    /** 期末(type=1)/完工(type=2)成本结算的合法性检查报告 */
    public static Long initFinWipCalcCheckReport(JSONObject param, String type, Date calcDate) {
        // Any type other than "2" gets the period-end task name.
        String taskName = "2".equals(type)
                ? ResManager.loadKDString("完工产品结算合法性检查", "CalcCheckHelper_1", PROJECT)
                : ResManager.loadKDString("期末成本结算合法性检查", "CalcCheckHelper_2", PROJECT);
        // Uses the same TaskHelper.initRedutCalcReport call as the restore check report; only the
        // task name differs.
        return TaskHelper.initRedutCalcReport(null, param, calcDate, taskName);
    }

    /** 实际成本还原计算的合法性检查报告 */
    public static Long initReductCalcCheckReport(JSONObject param, Date calcDate) {
        return TaskHelper.initRedutCalcReport(null, param, calcDate,
                ResManager.loadKDString("实际成本还原计算合法性检查", "CalcCheckHelper_3", PROJECT));
    }

    /** 差异分摊计算的合法性检查报告(sca_restore_calcreport，组织字段为org) */
    public static Long initDiffCalcCheckReport(JSONObject param, String taskName, Date calcDate) {
        // The id is generated before saving so it can be returned and used to write the status
        // back.
        long id = ID.genLongId();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        report.set("id", id);
        report.set("taskname", taskName);
        // optLong stores 0 for any key missing from param.
        report.set("org", param.optLong("org"));
        report.set("costaccount", param.optLong("costaccount"));
        report.set("period", param.optLong("period"));
        report.set("type", STATUS_RUNNING);
        report.set("calcdate", calcDate);
        // Both time fields start at calcDate.
        report.set("modifytime", calcDate);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return id;
    }

    /** 检查任务的执行记录(sca_taskrecord)，检查服务按id回写进度和状态 */
    public static Long initTaskRecord(String taskName, List<Long> checkItemIds, String entity, String appNum) {
        long id = ID.genLongId();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        record.set("id", id);
        record.set("taskname", taskName);
        record.set("caltype", entity);
        record.set("appnum", appNum);
        // Item ids are stored as one comma-joined string; for example, ids 11 and 12 give "11,12",
        // and an empty list gives "".
        record.set("checkitems", checkItemIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        record.set("status", STATUS_RUNNING);
        record.set("progress", 0);
        record.set("starttime", new Date());
        record.set("ismainflow", false);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return id;
    }

    /**
     * 制造费用归集单(按分配类型)，按成本中心+费用项目汇总：centerId,centerNumber,centerName,expenseitem,expNumber,expName,amount
     */
    public static DataSet getMfgDataSet(String allocMold, CalcCheckContext context) {
        // Collects no bill numbers and includes fees attached to cost objects.
        return getMfgDataSet(allocMold, context, null, false);
    }

    /**
     * @param billNosMap 不为空时收集单据号，key为 成本中心id@费用项目编码
     * @param onlyCenterFee 只取归集到成本中心的费用(成本对象为空)，与基本生产分配引入的范围一致
     */
    public static DataSet getMfgDataSet(String allocMold, CalcCheckContext context, Map<String, List<String>> billNosMap,
                                        boolean onlyCenterFee) {
        QFilter filter = getCommonFilter(context, "costcenter");
        filter.and("appnum", QCP.equals, context.getAppNum());
        filter.and("allocmold", QCP.equals, allocMold);
        if (onlyCenterFee) {
            // A cost object id of 0 marks a fee booked to the cost center itself.
            filter.and("costobject", QCP.equals, 0L);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalcCheckHelper.getMfgDataSet", "cad_mfgfeebill",
                "billno,costcenter.id as centerId,costcenter.number as centerNumber,costcenter.name as centerName,"
                        + "expenseitem,expenseitem.number as expNumber,expenseitem.name as expName,totalamount as amount",
                filter.toArray(), null);
        // Rows are per bill before grouping, so several bills for the same center and expense item
        // are summed into one row.
        return groupAmount(dataSet, billNosMap);
    }

    /** 已确认的非生产分配单分配到指定职能(4 基本生产，5 辅助生产)成本中心的金额，字段同 getMfgDataSet */
    public static DataSet getNonProdDataSet(CalcCheckContext context, Long orgDuty) {
        return getNonProdDataSet(context, orgDuty, null);
    }

    public static DataSet getNonProdDataSet(CalcCheckContext context, Long orgDuty, Map<String, List<String>> billNosMap) {
        QFilter filter = getCommonFilter(context, "entryentity.benefcostcenter");
        filter.and("appnum", QCP.equals, context.getAppNum());
        // Status "2" is the confirmed status, the same value that AbstractSingleCalcCheckAction
        // excludes when it looks for unconfirmed bills.
        filter.and("allocstatus", QCP.equals, "2");
        // orgduty is tested on the receiving cost center of each entry, so only entries allocated
        // to that duty contribute.
        filter.and("entryentity.benefcostcenter.orgduty", QCP.equals, orgDuty);
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalcCheckHelper.getNonProdDataSet", "cad_nonprodalloc",
                "billno,entryentity.benefcostcenter.id as centerId,entryentity.benefcostcenter.number as centerNumber,"
                        + "entryentity.benefcostcenter.name as centerName,expenseitem,expenseitem.number as expNumber,"
                        + "expenseitem.name as expName,entryentity.allocamt as amount",
                filter.toArray(), null);
        return groupAmount(dataSet, billNosMap);
    }

    private static DataSet groupAmount(DataSet dataSet, Map<String, List<String>> billNosMap) {
        if (billNosMap != null) {
            // Reads a copy so the original data set is still available to the groupBy below.
            // distinct on bill, center and expense number lists a bill once per key even when it
            // has several lines there; for example, two lines of bill B1 for center 7 and item E01
            // give key 7@E01 the list [B1].
            for (Row row : dataSet.copy().select("billno,centerId,expNumber").distinct()) {
                billNosMap.computeIfAbsent(row.getLong("centerId") + "@" + row.getString("expNumber"),
                        k -> new ArrayList<>()).add(row.getString("billno"));
            }
        }
        // Sums amount over the six grouping fields, so each output row is one cost center and
        // expense item pair.
        return dataSet.groupBy(GROUP_FIELDS.split(",")).sum("amount").finish();
    }

    /** 检查参数中的组织、生产组织(manuOrgIds)、成本中心(costcenters) */
    public static QFilter getOrgAndCostCenterFilter(JSONObject checkParamJs) {
        // Reads the raw check parameters instead of a context, and adds no account or period
        // condition.
        QFilter filter = new QFilter("org", QCP.equals, checkParamJs.optLong("org"));
        List<Long> manuOrgIds = getLongList(checkParamJs, "manuOrgIds");
        if (!manuOrgIds.isEmpty()) {
            filter.and("manuorg", QCP.in, manuOrgIds);
        }
        List<Long> costCenterIds = getLongList(checkParamJs, "costcenters");
        if (!costCenterIds.isEmpty()) {
            filter.and("costcenter", QCP.in, costCenterIds);
        }
        return filter;
    }

    public static Set<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        // Puts the helper's result into a new HashSet, so duplicates collapse and the caller gets
        // its own set.
        return new HashSet<>(CostCenterHelper.getCostCenterByOrg(orgId, orgDuties));
    }

    /** 成本中心与生产组织对应表(cad_centermanuorg)中已维护的成本中心；生产组织为空时取全部 */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appNum) {
        // One timestamp serves both bounds: a row counts when its effect date is at or before now
        // and its expiry date is after now.
        Date now = new Date();
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        if (!manuOrgIds.isEmpty()) {
            filter.and("manuorg", QCP.in, manuOrgIds);
        }
        filter.and("billstatus", QCP.equals, "C");
        filter.and("effectdate", QCP.less_equals, now);
        filter.and("expdate", QCP.large_than, now);
        filter.and("appnum", QCP.equals, appNum);
        Set<Long> centerIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg",
                "entryentity.costcenter as costcenter", filter.toArray())) {
            // A center mapped to several manufacturing orgs appears only once in the set.
            centerIds.add(row.getLong("costcenter"));
        }
        return centerIds;
    }

    /**
     * Filters on org plus manufacturing orgs; an empty manufacturing org list means all of them.
     */
    static QFilter getOrgAndManuOrgFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", QCP.equals, context.getOrgId());
        if (!context.getManuOrgIds().isEmpty()) {
            filter.and("manuorg", QCP.in, context.getManuOrgIds());
        }
        return filter;
    }

    /**
     * Adds account and period to the org scope. The cost center condition goes on the caller's
     * field, such as entryentity.benefcostcenter for non-production allocations.
     */
    static QFilter getCommonFilter(CalcCheckContext context, String costCenterField) {
        QFilter filter = getOrgAndManuOrgFilter(context);
        filter.and("costaccount", QCP.equals, context.getCostAccountId());
        filter.and("period", QCP.equals, context.getPeriodId());
        if (!context.getCostCenterIds().isEmpty()) {
            filter.and(costCenterField, QCP.in, context.getCostCenterIds());
        }
        return filter;
    }

    static List<Long> getLongList(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        List<Long> result = new ArrayList<>(array == null ? 0 : array.size());
        if (array != null) {
            for (Object value : array) {
                // Each element is converted through its string form, so numbers and numeric
                // strings both work; for example, [1, "2"] gives 1 and 2. A non-numeric element
                // throws NumberFormatException, and a missing key gives an empty list.
                result.add(Long.valueOf(String.valueOf(value)));
            }
        }
        return result;
    }
}
