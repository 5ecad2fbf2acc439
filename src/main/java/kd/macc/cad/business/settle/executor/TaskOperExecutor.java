/*
 * Runs one configured business operation over every bill that matches the current settlement
 * period. execute parses the task's "calcparam" JSON into a TaskOperDto naming an entity, an
 * operation and optional field names, then checks that the entity exists. It builds filters from
 * those names, the CalcSettleContext (org, cost account, date range) and an optional saved filter
 * condition, and queries the matching ids. taskExecute splits the ids into batches, runs each
 * batch through OperationServiceHelper, and folds the outcome into one CalcSettleResult that
 * reports success only if no batch failed.
 */
package kd.macc.cad.business.settle.executor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.TaskOperDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务操作执行器
 */
public class TaskOperExecutor
{

    private static final Log logger = LogFactory.getLog(TaskOperExecutor.class);

    // 批大小最小值
    private static final int MIN_BATCH_SIZE = 10;
    // 默认批大小
    private static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * 按任务的操作参数查询业务单据并分批执行业务操作
     *
     * @param taskId
     * @param taskDyn
     * @param context
     * @return
     */
    public static CalcSettleResult execute(Long taskId, DynamicObject taskDyn, CalcSettleContext context)
    {

        //获取操作计算参数
        String operParam = taskDyn.getString("calcparam");
        logger.info("月结任务-操作执行：taskId:{},参数信息:{}", taskId, operParam);
        // An empty parameter fails the task before any query; a parse failure below shows the same
        // user message, but only that one adds the raw text as detail.
        if (StringUtils.isEmpty(operParam)) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("获取操作参数失败。","TaskOperExecutor_0", "macc-cad-business",new Object[0]), null);
        }
        TaskOperDto taskOperParam = null;
        try {
            // json-lib maps the JSON keys onto TaskOperDto bean properties; any exception here is
            // logged and turned into a failed result instead of propagating.
            taskOperParam = (TaskOperDto) JSONObject.toBean(JSONObject.fromObject(operParam), TaskOperDto.class);
        } catch (Exception ex) {
            logger.error("转换json报错", ex);
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("获取操作参数失败。","TaskOperExecutor_0", "macc-cad-business",new Object[0]), "json parse error:" + operParam);
        }
        // Entity key and operation key are both required; org, cost account, book date and data
        // filter stay optional.
        if (taskOperParam == null || StringUtils.isEmpty(taskOperParam.getBussiness()) || StringUtils.isEmpty(taskOperParam.getOper()))
        {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("操作校验失败。","TaskOperExecutor_1", "macc-cad-business",new Object[0]), taskOperParam == null ? "{}" : JSON.toJSONString(taskOperParam));
        }
        // The entity key must resolve to metadata, since that type is needed later to build the
        // saved filter condition.
        MainEntityType type = EntityMetadataCache.getDataEntityType(taskOperParam.getBussiness());
        if (type == null) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("业务操作对应的实体不存在，请确认业务操作配置是否正确。","TaskOperExecutor_2", "macc-cad-business",new Object[0]), taskOperParam == null ? "{}" : JSON.toJSONString(taskOperParam));
        }
        List<QFilter> qfilterList = getDataQFilter(taskOperParam, context, type);
        // Only the id column is fetched, with no ordering, so batch membership follows whatever
        // order the query returns.
        DataSet resultDs = QueryServiceHelper.queryDataSet("settleBusBill", taskOperParam.getBussiness(), "id", qfilterList.toArray(new QFilter[]{}), "");
        List<Long> ids = new ArrayList<>(10);

        // All ids are collected into memory before any operation runs.
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }
        return taskExecute(ids, taskOperParam);
    }

    /**
     * 任务执行
     *
     * @param ids
     * @param taskOperParam
     */
    private static CalcSettleResult taskExecute(List<Long> ids, TaskOperDto taskOperParam)
    {
        // Batch size comes from the "settleTaskOperBatch" background parameter, defaulting to 100;
        // any value under 10, including zero or negatives, is raised to 10.
        int batch = CadBgParamUtils.getCadParamForInt("settleTaskOperBatch", DEFAULT_BATCH_SIZE);
        if (batch < MIN_BATCH_SIZE) {
            batch = MIN_BATCH_SIZE;
        }

        boolean isHasFail = false;
        StringBuilder sbMsg = new StringBuilder();
        // Guava partitions into consecutive sublists of at most batch ids; for example, 250 ids
        // with batch 100 give batches of 100, 100 and 50, while no ids give no batches, so the
        // task reports success with a count of 0.
        List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), batch);
        logger.info("月结任务-操作执行：总单据数:{},批数:{}", ids.size(), splitLists.size());
        for (List<Long> list : splitLists) {
            // Each batch is a separate operation call with default options; a failing batch does
            // not stop the batches after it from running.
            OperationResult result = OperationServiceHelper.executeOperate(taskOperParam.getOper(), taskOperParam.getBussiness(), list.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                isHasFail = true;
                // Error text from every failed batch is appended in order, with no separator added
                // here, and becomes the detail of the failure result.
                sbMsg.append(OperationResultHelper.errorMsgHandle(result));
            }
        }

        if (!isHasFail) {
            // The reported count is the total number of ids queried, not the number that
            // succeeded.
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_SUCC.getValue(), String.format(ResManager.loadKDString("操作执行完成。执行单据数量：%s个。","TaskOperExecutor_3","macc-cad-business",new Object[0]),ids.size()),null);
        }
        return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), String.format(ResManager.loadKDString("操作执行存在失败项。执行单据数量：%s个。","TaskOperExecutor_4","macc-cad-business",new Object[0]), ids.size()), sbMsg.toString());
    }


    /**
     * Each non-empty field name in the parameter becomes a condition on that field of the target
     * entity, compared with the context value; fields left empty add no condition, so with none
     * set and no data filter every bill of the entity is selected.
     */
    private static List<QFilter> getDataQFilter(TaskOperDto taskOperParam, CalcSettleContext context, MainEntityType type)
    {
        List<QFilter> qfilterList = new ArrayList<>(10);
        if (!StringUtils.isEmpty(taskOperParam.getOrg())) {
            qfilterList.add(new QFilter(taskOperParam.getOrg(), "=", context.getOrgId()));
        }
        if (!StringUtils.isEmpty(taskOperParam.getCostaccount())) {
            qfilterList.add(new QFilter(taskOperParam.getCostaccount(), "=", context.getCostaccountId()));
        }
        // The book date range is inclusive at both ends, from the context start date to the end
        // date.
        if (!StringUtils.isEmpty(taskOperParam.getBookdate()))
        {
            qfilterList.add(new QFilter(taskOperParam.getBookdate(), ">=", context.getStartDate()));
            qfilterList.add(new QFilter(taskOperParam.getBookdate(), "<=", context.getEndDate()));
        }

        //业务单据过滤
        QFilter extFilter = getFilter(type, taskOperParam.getDatafilter());
        if (extFilter != null) {
            qfilterList.add(extFilter);
        }
        return qfilterList;
    }


    /**
     * Turns a serialized filter condition string into a QFilter for the given entity, or returns
     * null when no filter is configured.
     */
    private static QFilter getFilter(MainEntityType type, String filter)
    {
        if (StringUtils.isEmpty(filter)) {
            return null;
        }

        // The JSON is read first into a generic map, and then the DcJsonSerializer rebuilds the
        // condition object from it; the serializer knows only the FilterCondition and
        // SimpleFilterRow types registered below.
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(filter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        // FilterBuilder resolves the condition's fields against the entity metadata and is given
        // user and time services before building.
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getQFilter();
    }
}
