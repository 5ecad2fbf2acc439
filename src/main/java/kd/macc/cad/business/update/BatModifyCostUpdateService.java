/*
 * Turns selected cost source rows into cost update request bills of entity cad_costupdatenew and
 * then starts the update. The sources are batch-modified standard costs, purchase price lists,
 * outsource price lists or material cost info. Nine of the ten public methods follow one path:
 * query the source rows, build a bill with fixed header values and one entry per material,
 * optionally add attached target cost types and caller fields, save it through the save operation,
 * then either open the update wizard on the given view or hand a CostUpdateTask to ThreadHelper.
 * Several overloads read the isAttTargetCostType parameter and fall back to a simpler overload
 * unless it is "1". The outsource price method instead copies prices once per target cost type.
 */
package kd.macc.cad.business.update;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Holds no state besides its logger, so every call builds, saves and starts its own bills; the
 * overloads differ in the source entity they read, in how the target cost type is found and in how
 * attached target cost types and extra fields are applied.
 */
public class BatModifyCostUpdateService {
    /**
     * Instance logger that records the saved-bill count, save failure details and exceptions
     * raised while starting the update task without the wizard.
     */
    private Log logger = LogFactory.getLog(BatModifyCostUpdateService.class);

    /**
     * 生成成本的更新申请，按源、目标成本类型分组保存申请，最后进行向导更新
     *
     * @param view            当前界面
     * @param filter           过滤条件
     * @param periodId          会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doUpdateByModifyCost(IFormView view, QFilter filter, Long periodId, boolean isUpdateWizard){
        // Reads the batch-modify rows picked by the caller's filter, renaming costtype to
        // srccosttype so the joined column can be called targetcosttype without a name clash in
        // the joined data set.
        QFilter[] filters = new QFilter[] {filter};
        String selectFields = "id,org,storageorg,costaccount,costtype srccosttype,material,configuredcode,tracknumber";
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate",
                "cad_batmodifyprice", selectFields, filters, null);
        // 按组织获取目标成本类型
        Date date = TimeServiceHelper.now();
        // Only org cost type mappings with business status 1 whose effective window covers the
        // current time are used; effectdate is inclusive and invaliddate exclusive, so a mapping
        // that becomes invalid exactly now is left out.
        filters = new QFilter[] {new QFilter("bizstatus", "=", "1"),
                                 new QFilter("effectdate", "<=", date),
                                 new QFilter("invaliddate", ">", date)};
        DataSet orgCostTypeDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate",
                "cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit,costtype",
                filters, null);
        // The left join matches on calculation org, cost account and storage org, keeps every
        // source field and adds the mapped cost type as targetcosttype; if two effective mappings
        // match one source row, that row comes out twice and can land in two groups and two bills
        // below.
        DataSet data = batModifyPriceDataSet.leftJoin(orgCostTypeDataSet)
                .on("org", "calorg")
                .on("costaccount", "costaccount")
                .on("storageorg", "storageorgunit")
                .select(batModifyPriceDataSet.getRowMeta().getFieldNames(),
                        new String[] {"costtype targetcosttype"}).finish();
        // Rows whose joined target cost type is 0 are dropped before grouping, so they neither get
        // a bill entry nor have their prices recalculated.
        data = data.filter("targetcosttype != 0L");
        // 按源成本类型归集源单Id
        Map<Long, List<Long>> costTypeIds = new HashMap<Long, List<Long>>(16);
        // 按源、目标成本类型分组
        Map<String, List<BatModifyCostInfo>> toUpdates = new HashMap<String, List<BatModifyCostInfo>>(16);
        String key;
        List<BatModifyCostInfo> batModifyCostInfos;
        BatModifyCostInfo batModifyCostInfo;
        Long srcCostTypeId;
        Long tarCostTypeId;
        List<Long> ids;
        // Each row is filed twice: its id goes under its source cost type for price recalculation,
        // and a BatModifyCostInfo goes under the key source@target. Example: row A (source 10,
        // target 20) and row B (source 10, target 30) give costTypeIds {10=[A,B]} and the keys
        // 10@20 and 10@30. That builds two bills but recalculates prices once, for cost type 10.
        for (Row row : data) {
            srcCostTypeId = row.getLong("srccosttype");
            // A row without a source cost type takes part in neither map.
            if (CadEmptyUtils.isEmpty(srcCostTypeId)) {
                continue;
            }
            ids = costTypeIds.get(srcCostTypeId);
            // Get-or-create: the first id of a source cost type starts a new list, the put below
            // stores it, and later rows append to the same list.
            if (CadEmptyUtils.isEmpty(ids)) {
                ids = new ArrayList<Long>(1);
            }
            ids.add(row.getLong("id"));
            costTypeIds.put(srcCostTypeId, ids);
            // The id is recorded for recalculation before this check, so a row with a source but
            // no target cost type still has its prices recalculated but gets no bill entry.
            tarCostTypeId = row.getLong("targetcosttype");
            if (CadEmptyUtils.isEmpty(tarCostTypeId)) {
                continue;
            }
            // Both ids are written into the key as text joined by '@', for example 10@20, so each
            // group holds exactly one source and target pair.
            key = row.getString("srccosttype") + '@' + row.getString("targetcosttype");
            batModifyCostInfos = toUpdates.get(key);
            // Same get-or-create as above, keyed by the source and target pair.
            if (CadEmptyUtils.isEmpty(batModifyCostInfos)) {
                batModifyCostInfos = new ArrayList<BatModifyCostInfo>(1);
            }
            // Keeps the row id and every value generateUpdateBill needs later, so the data set
            // does not have to be read again when the bills are built.
            batModifyCostInfo = new BatModifyCostInfo();
            batModifyCostInfo.setId(row.getLong("id"));
            batModifyCostInfo.setStorageOrgId(row.getLong("storageorg"));
            batModifyCostInfo.setSrcCostTypeId(row.getLong("srccosttype"));
            batModifyCostInfo.setTarCostTypeId(row.getLong("targetcosttype"));
            batModifyCostInfo.setMaterialId(row.getLong("material"));
            batModifyCostInfo.setConfiguredCodeId(row.getLong("configuredcode"));
            batModifyCostInfo.setTrackNumberId(row.getLong("tracknumber"));
            batModifyCostInfos.add(batModifyCostInfo);
            toUpdates.put(key, batModifyCostInfos);
        }
        // One recalculation call per distinct source cost type, passing all batch-modify row ids
        // collected for it; this runs before any bill is built or saved, so it has already
        // happened even if the save later fails.
        for (Map.Entry<Long, List<Long>> costTypeId : costTypeIds.entrySet()) {
            //计算物料最新的标准价格
            CostUpdateEstablishedHelper.doCalcByPurPrices("cad_batmodifyprice", costTypeId.getValue());
        }
        List<DynamicObject> updateBills = new ArrayList<DynamicObject>(toUpdates.size());
        // Bill numbers are fetched in one batch, one per group; numbers[i] is the number of the
        // i-th bill actually built.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("cad_costupdatenew", BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null, toUpdates.size());
        // Advanced only after a bill is created, so a skipped group consumes no number.
        int i = 0;
        // User and time are read once, so every bill from this call shares the same creator,
        // modifier, auditor and timestamps.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        // Maps each bill number to the batch-modify row ids placed in that bill; the wizard later
        // receives them as toUpdatePKs.
        Map<String,List<Long>> billNoToSrcIds = new HashMap<String,List<Long>>(16);
        for (Map.Entry<String, List<BatModifyCostInfo>> toUpdate : toUpdates.entrySet()) {
            batModifyCostInfos = toUpdate.getValue();
            // An empty group builds no bill and does not advance i.
            if (CadEmptyUtils.isEmpty(batModifyCostInfos)) {
                continue;
            }
            DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
            // The id is generated here rather than by the save, so it is known in advance and keys
            // the wizard and the update task below.
            updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
            updateBill.set("billno", numbers[i]);
            updateBill.set("billstatus", "C");
            updateBill.set("period_id", periodId);
            updateBill.set("isspecifymaterial", true);
            updateBill.set("iscalccurlevel", true);
            updateBill.set("isallupdate", false);
            updateBill.set("sourcepage", "batmodifyprice");
            updateBill.set("creator_id", userId);
            updateBill.set("createtime", time);
            updateBill.set("modifier_id", userId);
            updateBill.set("modifytime", time);
            updateBill.set("auditor_id", userId);
            updateBill.set("auditdate", time);
            updateBill.set("updatestatus", "N");
            updateBill.set("isquickupdate", Boolean.TRUE);
            // matgrpstd_id is given the same fixed id in every bill built by this class.
            updateBill.set("matgrpstd_id", 730148448254487552L);
            // Filled by generateUpdateBill with this group's row ids, in entry order.
            List<Long> srcIds = new ArrayList<Long>(16);
            // generateUpdateBill also copies the source and target cost type of the group's first
            // info onto the header; every info in a group shares that pair because the key
            // contains both.
            generateUpdateBill(updateBill, batModifyCostInfos, srcIds);
            // Stored under the bill number because the wizard loop below finds each bill's row ids
            // by its number.
            billNoToSrcIds.put(numbers[i], srcIds);
            updateBills.add(updateBill);
            i++;
        }
        // 判断更新申请单集合是否为空
        if(CadEmptyUtils.isEmpty(updateBills)){
            // No group had both cost types, so nothing is saved, no wizard opens and the caller
            // gets false, although price recalculation above has already run for any collected
            // source cost types.
            return false;
        }
        // References are loaded once for all bills, using the first bill's type, since every bill
        // is a cad_costupdatenew object; the later reads of srccosttype.id and targetcosttype.id
        // go through these references.
        BusinessDataServiceHelper.loadRefence(updateBills.toArray(new DynamicObject[0]), updateBills.get(0).getDynamicObjectType());
        // All bills go through a single save operation call.
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                updateBills.toArray(new DynamicObject[0]), OperateOption.create());
        // The saved count is logged before the success check, so a partly failed save still shows
        // in the log; a failure then throws KDBizException with the collected error text, and no
        // wizard or task starts.
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("批量修改标准成本更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("批量修改标准成本更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // 使用向导更新
        if (isUpdateWizard) {
            // Maps each bill id to its number; the lookup below misses only when a bill was built
            // with an empty number.
            Map<Long,String> idnumbers = new HashMap<Long,String>(updateBills.size());
            for (DynamicObject bl : updateBills) {
                idnumbers.put(bl.getLong("id"),bl.getString("billno"));
            }
            // A wizard is opened on the view for every bill in turn, each with its own bill id and
            // its own batch-modify row ids, with sourcePage and isPurMat fixed for this path.
            for (DynamicObject bl : updateBills) {
                DynamicObject bill = bl;
                String billNo = idnumbers.get(bill.getLong("id"));
                if (CadEmptyUtils.isEmpty(billNo)) {
                    logger.info("更新申请单ID：{}没有找到单据编号", bill.getLong("id"));
                    continue;
                }
                List<Long> srcIds = billNoToSrcIds.get(billNo);
                Map<String,Object> params = new HashMap<String, Object>(16);
                params.put("costUpdatePrimaryKey", Collections.singletonList(bill.getLong("id")));
                params.put("quickUpdateFlag", Boolean.TRUE);
                params.put("sourcePage", "cad_batmodifyprice");
                params.put("toUpdatePKs", srcIds);
                params.put("isPurMat",true);
                CostUpdateHelper.showUpdateWizard(view, params, bill.getLong("id"));
            }
        }else{
            // 不使用向导更新
            for (Object bl : updateBills) {
                // Each bill gets its own UpdateParam carrying the current request context, the
                // source cost type read through the loaded reference and only this bill's id;
                // setIsConfigUpdate is not called here, unlike on the price-list and material-cost
                // paths.
                DynamicObject bill = (DynamicObject) bl;
                UpdateParam updateParam = new UpdateParam();
                updateParam.setRc(RequestContext.get());
                updateParam.setPageId(null);
                updateParam.setQuickUpdateFlag(Boolean.TRUE);
                updateParam.setIsPurMat(Boolean.TRUE);
                updateParam.setSrcCostTypeId(bill.getLong("srccosttype.id"));
                updateParam.setUpdatBillIds(Lists.newArrayList(bill.getLong("id")));
                updateParam.setIsTrackUpdate(Boolean.FALSE);
                // An exclusive update mutex is requested on this bill's target cost type. A
                // non-empty message means it was not granted, and the bill is skipped quietly
                // while staying saved. Any exception from the lock or from starting the task is
                // logged, and the loop moves on to the next bill.
                try {
                    //xLock防阻塞
                    String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update",
                            Collections.singleton(bill.getLong("targetcosttype.id")));
                    if (StringUtils.isNotEmpty(lockErr)) {
                        continue;
                    }
                    // The task is built only after the mutex for the target cost type has been
                    // granted.
                    CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                    ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
                } catch (Exception ex) {
                    logger.error("批量修改标准成本，不显示向导更新异常：" + ex.getMessage(), ex);
                }
            }
        }
        // True means bills were saved and a wizard or task start was attempted for each; skipped
        // or failed starts do not change it.
        return true;
    }

    /**
     * 生成成本的更新申请，一个核算对象保存一个申请，最后进行向导更新
     *
     * @param view              当前界面
     * @param sourceIds         核算对象
     * @param targetCostTypeId  目标成本项目
     * @param attTarCostTypeIds  附加目标成本项目
     * @param periodId          会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doUpdateByModifyCost(IFormView view, List<Long> sourceIds, Long targetCostTypeId,
            List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard){
        // The parameter isAttTargetCostType defaults to "0". Unless it is "1", the call goes to
        // the filter-based overload on the same ids, which finds targets through the org mapping
        // and ignores targetCostTypeId and attTarCostTypeIds. Example: with the parameter unset,
        // ids [1,2] become the filter id in [1,2] and yield one bill per source and target pair.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if (!"1".equals(isAttTargetCostType)) {
            return  doUpdateByModifyCost(view, new QFilter("id", "in", sourceIds), periodId, isUpdateWizard);
        } else if (CadEmptyUtils.isEmpty(targetCostTypeId)) {
            return false;
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", sourceIds)};
        String selectFields = "id,org,storageorg,costaccount,costtype srccosttype,material,configuredcode,tracknumber";
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate",
                "cad_batmodifyprice", selectFields, filters, null);
        // Every row is given the caller's target cost type, so all rows go into this one bill
        // whatever their source cost types.
        Long srcCostTypeId = 0L;
        List<BatModifyCostInfo> batModifyCostInfos = new ArrayList<>(10);
        BatModifyCostInfo batModifyCostInfo;
        while(batModifyPriceDataSet.hasNext()) {
            Row row = batModifyPriceDataSet.next();
            // Null rows and rows without a source cost type are skipped and get no entry.
            if (row == null){
                continue;
            }
            srcCostTypeId = row.getLong("srccosttype");
            if (CadEmptyUtils.isEmpty(srcCostTypeId)) {
                continue;
            }
            batModifyCostInfo = new BatModifyCostInfo();
            batModifyCostInfo.setId(row.getLong("id"));
            batModifyCostInfo.setStorageOrgId(row.getLong("storageorg"));
            batModifyCostInfo.setSrcCostTypeId(srcCostTypeId);
            batModifyCostInfo.setTarCostTypeId(targetCostTypeId);
            batModifyCostInfo.setMaterialId(row.getLong("material"));
            batModifyCostInfo.setConfiguredCodeId(row.getLong("configuredcode"));
            batModifyCostInfo.setTrackNumberId(row.getLong("tracknumber"));
            batModifyCostInfos.add(batModifyCostInfo);
        }
        //计算物料最新的标准价格
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_batmodifyprice", sourceIds);
        // Prices were recalculated just above for all sourceIds, including rows the loop skipped.
        // A single number is requested because this path always builds exactly one bill.
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("sourcepage", "batmodifyprice");
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("updatestatus", "N");
        updateBill.set("isquickupdate", Boolean.TRUE);
        updateBill.set("matgrpstd_id", 730148448254487552L);
        // Each attached target cost type becomes one row of the attachtargetcosttype collection
        // that holds only its base data id; an empty or null list adds no rows.
        if (!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id", attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype", attachTargetCostTypes);
        }
        List<Long> srcIds = new ArrayList<Long>(16);
        // The header source cost type comes from the first usable row. With no usable rows, no
        // entries are added and neither header cost type is set.
        generateUpdateBill(updateBill, batModifyCostInfos, srcIds);
        // References are loaded for the single bill before saving, so the later read of
        // srccosttype.id resolves.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] {updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[] {updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("批量修改标准成本更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("批量修改标准成本更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // 使用向导更新
        if (isUpdateWizard) {
            // An empty bill number ends the call with false, although the bill is already saved at
            // this point.
            if (CadEmptyUtils.isEmpty(updateBill.getString("billno"))) {
                logger.info("更新申请单ID：{}没有找到单据编号", updateBill.getLong("id"));
                return false;
            }
            // The wizard receives the single bill id and the batch-modify row ids placed in its
            // entries.
            Map<String,Object> params = new HashMap<String, Object>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBill.getLong("id")));
            params.put("quickUpdateFlag", Boolean.TRUE);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat", true);
            CostUpdateHelper.showUpdateWizard(view, params, updateBill.getLong("id"));
        }else{
            // 不使用向导更新
            UpdateParam updateParam = new UpdateParam();
            // Unlike the filter-based overload, no mutex on the target cost type is requested
            // before the task starts; only exceptions from starting it are caught and logged.
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            updateParam.setIsPurMat(Boolean.TRUE);
            updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBill.getLong("id")));
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try {
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.error("批量修改标准成本，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        // True once the bill is saved and the wizard or task start has been attempted.
        return true;
    }

    /**
     * 生成成本的更新申请，一个核算对象保存一个申请，最后进行向导更新
     *
     * @param view              当前界面
     * @param sourceIds         核算对象
     * @param targetCostTypeId  目标成本项目
     * @param attTarCostTypeIds 附加目标成本项目
     * @param periodId          会计期间
     * @param isUpdateWizard    是否向导更新
     * @param updateBillExtFieldsMap 更新申请单附加信息
     */
    public boolean doUpdateByModifyCost(IFormView view, List<Long> sourceIds, Long targetCostTypeId,
            List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard,
            Map<String, Object> updateBillExtFieldsMap) {
        // Unlike the six-argument overload, this one never delegates. It always uses the given
        // target cost type, and the isAttTargetCostType parameter only decides whether
        // attTarCostTypeIds are attached. A missing target returns false before any query.
        if(CadEmptyUtils.isEmpty(targetCostTypeId)){
            return false;
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", sourceIds)};
        String selectFields = "id,org,storageorg,costaccount,costtype srccosttype,material,configuredcode,tracknumber";
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate",
                "cad_batmodifyprice", selectFields, filters, null);
        // Same row handling as the six-argument overload: every usable row goes into one bill
        // under the caller's target, and rows without a source cost type are left out.
        Long srcCostTypeId = 0L;
        List<BatModifyCostInfo> batModifyCostInfos = new ArrayList<BatModifyCostInfo>(10);
        BatModifyCostInfo batModifyCostInfo;
        while(batModifyPriceDataSet.hasNext()) {
            Row row = batModifyPriceDataSet.next();
            if(row == null){
                continue;
            }
            srcCostTypeId = row.getLong("srccosttype");
            if (CadEmptyUtils.isEmpty(srcCostTypeId)) {
                continue;
            }
            batModifyCostInfo = new BatModifyCostInfo();
            batModifyCostInfo.setId(row.getLong("id"));
            batModifyCostInfo.setStorageOrgId(row.getLong("storageorg"));
            batModifyCostInfo.setSrcCostTypeId(srcCostTypeId);
            batModifyCostInfo.setTarCostTypeId(targetCostTypeId);
            batModifyCostInfo.setMaterialId(row.getLong("material"));
            batModifyCostInfo.setConfiguredCodeId(row.getLong("configuredcode"));
            batModifyCostInfo.setTrackNumberId(row.getLong("tracknumber"));
            batModifyCostInfos.add(batModifyCostInfo);
        }
        // 计算物料最新的标准价格
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_batmodifyprice", sourceIds);
        // One number is requested, since this path always builds a single bill.
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("sourcepage", "batmodifyprice");
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("updatestatus", "N");
        updateBill.set("isquickupdate", Boolean.TRUE);
        updateBill.set("matgrpstd_id", 730148448254487552L);
        // The parameter is read after the header is filled. Attached target cost types are added
        // only when it is "1" and the list is non-empty; otherwise the list is ignored without
        // error.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if ("1".equals(isAttTargetCostType) && !CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id", attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype", attachTargetCostTypes);
        }
        List<Long> srcIds = new ArrayList<Long>(16);
        generateUpdateBill(updateBill, batModifyCostInfos, srcIds);
        // Extra fields are applied after generateUpdateBill, so dotted entry keys reach every
        // entry row just created. They also come after the header values above, so a plain key
        // naming an existing header field replaces the value set there.
        setUpdateBillExtFields(updateBill,updateBillExtFieldsMap);
        // References are loaded after the extra fields, so reference ids supplied through the map
        // are resolved together with the others.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] {updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("批量修改标准成本更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("批量修改标准成本更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // 使用向导更新
        if (isUpdateWizard) {
            // As in the six-argument overload, an empty bill number returns false after the bill
            // has been saved.
            if (CadEmptyUtils.isEmpty(updateBill.getString("billno"))) {
                logger.info("更新申请单ID：{}没有找到单据编号", updateBill.getLong("id"));
                return false;
            }
            // Wizard parameters match the other batch-modify paths, with toUpdatePKs holding only
            // the rows that got an entry.
            Map<String,Object> params = new HashMap<String, Object>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBill.getLong("id")));
            params.put("quickUpdateFlag", Boolean.TRUE);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat", true);
            CostUpdateHelper.showUpdateWizard(view, params, updateBill.getLong("id"));
        }else{
            // 不使用向导更新
            UpdateParam updateParam = new UpdateParam();
            // Same task start as the six-argument overload, with only this bill's id handed to the
            // task and no mutex requested.
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            updateParam.setIsPurMat(Boolean.TRUE);
            updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBill.getLong("id")));
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try {
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.error("批量修改标准成本，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }

    /**
     * 快速更新-随物料价目表
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doQuicklyUpdateByPurPrice(IFormView view, List<Long> srcIds,
            Long targetCostTypeId, Long periodId, boolean isUpdateWizard) {
        // Reads only cost type and material from the selected purchase price rows; no rows means
        // no bill, no recalculation and false.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(purPrices)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // This bill takes the caller's target cost type directly from the parameter and gets no
        // sourcepage value, unlike the batch-modify builders.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("isquickupdate", Boolean.TRUE);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        // Ends up holding the cost type of the last price row, which becomes both the bill's and
        // the task's source cost type. Example: rows with cost types 3, 3 and 4 leave 4.
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject purPrice : purPrices) {
            // One entry per price row carrying only the material; no configured code, track number
            // or source row id is set, so two rows with the same material give two entries.
            srcCostTypeId = purPrice.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        // Set after the loop so it takes the last row's cost type; stays 0 only if the loop does
        // not run, which the empty check above rules out.
        updateBill.set("srccosttype_id", srcCostTypeId);
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料标准价目表更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("物料标准价目表更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // Prices are recalculated from the purchase price rows only after a successful save, since
        // a failed save has already thrown; the batch-modify paths recalculate before saving.
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices", srcIds);
        Long updateBillId = updateBill.getLong("id");//更新申请单Id
        // The wizard receives the purchase price row ids as toUpdatePKs and the same sourcePage
        // value as the batch-modify path.
        if (isUpdateWizard) {
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", true);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat", true);
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
        } else {
            // The task uses the last price row's source cost type and explicitly turns off
            // configuration and track-number updates; a failure to start it is logged at info
            // level, and the method still returns true.
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            updateParam.setIsPurMat(Boolean.TRUE);
            updateParam.setSrcCostTypeId(srcCostTypeId);
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try {
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.info("物料标准价目表快速更新，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }

    /**
     * 快速更新-随物料价目表
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param attTarCostTypeIds     附加目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doQuicklyUpdateByPurPrice(IFormView view, List<Long> srcIds,
            Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard) {
        // With the parameter not "1", this delegates to the five-argument overload and drops
        // attTarCostTypeIds. Otherwise it builds the same bill, adding the attached target cost
        // types when the list is non-empty.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if (!"1".equals(isAttTargetCostType)) {
            return doQuicklyUpdateByPurPrice(view, srcIds, targetCostTypeId, periodId, isUpdateWizard);
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(purPrices)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("isquickupdate", Boolean.TRUE);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject purPrice : purPrices) {
            srcCostTypeId = purPrice.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        // No second check of the parameter is needed here, because the method already returned
        // unless it was "1".
        if (!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id", attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype", attachTargetCostTypes);
        }
        updateBill.set("srccosttype_id", srcCostTypeId);
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料标准价目表更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("物料标准价目表更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // Same order as the five-argument overload: recalculation only after a successful save.
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices", srcIds);
        Long updateBillId = updateBill.getLong("id");//更新申请单Id
        if (isUpdateWizard) {
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", true);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat", true);
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
        } else {
            // Same task settings as the five-argument overload, including configuration and
            // track-number updates switched off.
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            updateParam.setIsPurMat(Boolean.TRUE);
            updateParam.setSrcCostTypeId(srcCostTypeId);
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try {
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.info("物料标准价目表快速更新，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }

    /**
     * 快速更新-随物料价目表
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param attTarCostTypeIds     附加目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     * @param updateBillExtFieldsMap 更新申请单附加信息
     */
    public boolean doQuicklyUpdateByPurPrice(IFormView view, List<Long> srcIds,
            Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard,
            Map<String, Object> updateBillExtFieldsMap) {
        // Builds the same purchase-price bill without delegating. The parameter is checked inline,
        // so with it off the attached ids are simply ignored, and updateBillExtFieldsMap is
        // applied just before saving.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(purPrices)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("isquickupdate", Boolean.TRUE);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject purPrice : purPrices) {
            srcCostTypeId = purPrice.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        // Read only here, after the entries exist; attached rows are added only when it is "1" and
        // the list is non-empty.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if ("1".equals(isAttTargetCostType) && !CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id", attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype", attachTargetCostTypes);
        }

        updateBill.set("srccosttype_id", srcCostTypeId);
        // Extra fields come after the entries and the source cost type. A header key srccosttype
        // or targetcosttype with a DynamicObject value therefore replaces the _id set above, and
        // dotted keys reach every material entry.
        setUpdateBillExtFields(updateBill,updateBillExtFieldsMap);
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料标准价目表更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("物料标准价目表更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // Recalculation again runs only once the save, including any extra fields, has succeeded.
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices", srcIds);
        Long updateBillId = updateBill.getLong("id");//更新申请单Id
        if (isUpdateWizard) {
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", true);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat", true);
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
        } else {
            // Same task settings as the other purchase-price overloads.
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            updateParam.setIsPurMat(Boolean.TRUE);
            updateParam.setSrcCostTypeId(srcCostTypeId);
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try {
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.info("物料标准价目表快速更新，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }
    
    /**
     * 快速更新-随外协价目表
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param attTarCostTypeIds     附加目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doQuicklyUpdateByOutPrice(IFormView view, List<Long> srcIds,
            Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard) {
        // The parameter is read first but used only when copying for attached target cost types at
        // the end. Unlike the other builders, this path does not save the bill through the save
        // operation; outsource prices are copied through
        // CostUpdateEstablishedHelper.copyOutSourcePrice instead.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection outPrices = QueryServiceHelper.query("cad_outsourceprice", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(outPrices)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // The bill serves as the carrier of period, target and source cost types and material
        // entries for the copy calls below.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("isquickupdate", Boolean.TRUE);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        // As in the other builders, the last row's cost type becomes srccosttype_id.
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject outPrice : outPrices) {
            srcCostTypeId = outPrice.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", outPrice.getLong("material"));
        }
        updateBill.set("srccosttype_id", srcCostTypeId);
        // 生效日期，根据目标成本类型判断是否按期间进行日期控制更新
        Date effectTime = TimeServiceHelper.now();
        // The period start replaces the current time only when a period is given and
        // getIsUpdateByPeriod returns exactly the text "true" for the target cost type;
        // targetCostTypeId must be non-null here, because toString is called on it.
        if (!CadEmptyUtils.isEmpty(periodId)
                && Boolean.TRUE.toString().equals(CostUpdateHelper.getIsUpdateByPeriod(Long.parseLong(targetCostTypeId.toString())))) {
            // 按期间进行日期控制
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            // A missing result or one that is not a start and end pair aborts with false before
            // anything is copied.
            if (dates == null || dates.length != 2) {
                return false;
            }
            // 取期间开始日期
            effectTime = dates[0];
        }
        // References are loaded before each copy, so each copy sees the target cost type currently
        // set on the bill.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        // The primary target is copied first, with the price row ids passed as a set, so duplicate
        // ids in srcIds collapse to one; the third argument is passed as null.
        CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill, new HashSet<>(srcIds), null, effectTime);
        // For each attached target, the same bill object is given that target and copied again
        // with the same effective time, so after the loop the bill's target is the last attached
        // id. Example: target 5 with attached [6,7] copies for 5, then 6, then 7.
        if (!CadEmptyUtils.isEmpty(attTarCostTypeIds) && "1".equals(isAttTargetCostType)) {
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                updateBill.set("targetcosttype_id", attTarCostTypeId);
                BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
                CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill, new HashSet<>(srcIds), null, effectTime);
            }
        }
        // Returns true once the copies have been made; the outcome of copyOutSourcePrice is not
        // checked here.
        return true;
    }

    /**
     * 成本基础信息-物料成本信息-物料成本快速更新
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doUpdateByMatCostInfo(IFormView view, List<Long> srcIds,
                                            Long targetCostTypeId, Long periodId, boolean isUpdateWizard) {
        // Builds one bill from material cost info rows under the caller's target cost type; no
        // rows gives false and no bill.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(matCosts)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // Unlike the price-list builders, isquickupdate and sourcepage are not set here, and the
        // wizard and task below use quickUpdateFlag false and isPurMat false.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        // Holds the last row's cost type after the loop, as in the price-list builders; it feeds
        // both the header and the task.
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject matCost : matCosts) {
            // One material-only entry per cost info row; duplicate materials give duplicate
            // entries.
            srcCostTypeId = matCost.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", matCost.getLong("material"));
        }
        updateBill.set("srccosttype_id", srcCostTypeId);
        // No price recalculation runs on this path; the bill is saved straight after its
        // references are loaded.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料成本信息更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("物料成本信息更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        Long updateBillId = updateBill.getLong("id");//更新申请单Id
        // The wizard receives only the bill id and two false flags, with no sourcePage or
        // toUpdatePKs.
        if (isUpdateWizard) {
            Map<String,Object> params = new HashMap<>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", false);
            params.put("isPurMat", false);
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
        }else{
            // 不使用向导更新
            UpdateParam updateParam = new UpdateParam();
            // The task starts with quick update, material price, configuration and track-number
            // flags all false; start errors are logged at error level and the method still returns
            // true.
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            updateParam.setIsPurMat(Boolean.FALSE);
            updateParam.setSrcCostTypeId(srcCostTypeId);
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try{
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            }catch (Exception ex){
                logger.error("物料成本信息更新，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }

    /**
     * 成本基础信息-物料成本信息-物料成本快速更新
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param attTarCostTypeIds     附加目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     */
    public boolean doUpdateByMatCostInfo(IFormView view, List<Long> srcIds,
            Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard) {
        // With the parameter not "1", this delegates to the five-argument overload and drops the
        // attached ids; otherwise it builds the same material-cost bill plus attached target cost
        // types.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if (!"1".equals(isAttTargetCostType)) {
            return doUpdateByMatCostInfo(view, srcIds, targetCostTypeId, periodId, isUpdateWizard);
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(matCosts)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject matCost : matCosts) {
            srcCostTypeId = matCost.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", matCost.getLong("material"));
        }

        // The parameter is known to be "1" here, so only an empty list leaves the attached
        // collection untouched.
        if (!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id", attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype", attachTargetCostTypes);
        }

        updateBill.set("srccosttype_id", srcCostTypeId);
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料成本信息更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("物料成本信息更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        Long updateBillId = updateBill.getLong("id");//更新申请单Id
        // Wizard and task settings match the five-argument overload.
        if (isUpdateWizard) {
            Map<String,Object> params = new HashMap<>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", false);
            params.put("isPurMat", false);
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
        }else{
            // 不使用向导更新
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            updateParam.setIsPurMat(Boolean.FALSE);
            updateParam.setSrcCostTypeId(srcCostTypeId);
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try{
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            }catch (Exception ex){
                logger.error("物料成本信息更新，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }

    /**
     * 成本基础信息-物料成本信息-物料成本快速更新
     *
     * @param view        当前界面
     * @param srcIds      源单Id集合
     * @param targetCostTypeId      目标成本项目
     * @param attTarCostTypeIds     附加目标成本项目
     * @param periodId    会计期间
     * @param isUpdateWizard    是否向导更新
     * @param updateBillExtFieldsMap 更新申请单附加信息
     */
    public boolean doUpdateByMatCostInfo(IFormView view, List<Long> srcIds, Long targetCostTypeId,
            List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard, Map<String, Object> updateBillExtFieldsMap) {
        // Same material-cost bill as the other overloads, but never delegating: the parameter is
        // checked inline before attaching ids, and caller fields are applied just before saving.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", srcIds)};
        DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo", "costtype,material", filters);
        if (CadEmptyUtils.isEmpty(matCosts)) {
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        updateBill.set("billno", billNo);
        updateBill.set("billstatus", "C");
        updateBill.set("period_id", periodId);
        updateBill.set("isspecifymaterial", true);
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        updateBill.set("creator_id", userId);
        updateBill.set("createtime", time);
        updateBill.set("modifier_id", userId);
        updateBill.set("modifytime", time);
        updateBill.set("auditor_id", userId);
        updateBill.set("auditdate", time);
        updateBill.set("targetcosttype_id", targetCostTypeId);
        updateBill.set("updatestatus", "N");
        updateBill.set("matgrpstd_id", 730148448254487552L);
        Long srcCostTypeId = 0L;
        // 在生成向导时，更新申请单据需要存在物料,不存在申请单向导显示时不会显示该物料
        for (DynamicObject matCost : matCosts) {
            srcCostTypeId = matCost.getLong("costtype");
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", matCost.getLong("material"));
        }
        // Read after the entries are built; attached target cost types are added only when it is
        // "1" and the list is non-empty.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if ("1".equals(isAttTargetCostType) && !CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id", attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype", attachTargetCostTypes);
        }

        updateBill.set("srccosttype_id", srcCostTypeId);
        // Applied after the entries and header cost types, so dotted keys reach every material
        // entry and plain keys can replace the header values set above.
        setUpdateBillExtFields(updateBill,updateBillExtFieldsMap);
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew",
                new DynamicObject[]{updateBill}, OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料成本信息更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()) {
            logger.info("物料成本信息更新，更新申请单保存失败。失败详情：{}",
                    OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        Long updateBillId = updateBill.getLong("id");//更新申请单Id
        // The wizard and task use the same false flags as the other material-cost overloads.
        if (isUpdateWizard) {
            Map<String,Object> params = new HashMap<>(16);
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", false);
            params.put("isPurMat", false);
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
        }else{
            // 不使用向导更新
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            updateParam.setIsPurMat(Boolean.FALSE);
            updateParam.setSrcCostTypeId(srcCostTypeId);
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            try{
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            }catch (Exception ex){
                logger.error("物料成本信息更新，不显示向导更新异常：" + ex.getMessage(), ex);
            }
        }
        return true;
    }

    /**
     * Appends one entryentity row per info, carrying the material, configured code, track number
     * and, in salcalclogid, the batch-modify row id, and adds the same ids to srcIds in the same
     * order. Only the first info sets the header source and target cost types, so callers pass
     * infos sharing one pair or accept the first one's. An empty list leaves the bill unchanged.
     * Example: infos for rows 11 and 12 give two entries with salcalclogid 11 and 12, and srcIds
     * [11, 12].
     */
    private void generateUpdateBill(DynamicObject updateBill, List<BatModifyCostInfo> batModifyCostInfos, List<Long> srcIds){
        BatModifyCostInfo batModifyCostInfo;
        for (int i = 0; i < batModifyCostInfos.size(); i++) {
            batModifyCostInfo = batModifyCostInfos.get(i);
            if (i == 0) {
                updateBill.set("srccosttype_id", batModifyCostInfo.getSrcCostTypeId());
                updateBill.set("targetcosttype_id", batModifyCostInfo.getTarCostTypeId());
            }
            // The collection is fetched on every pass; addNew appends a row directly to the bill's
            // collection.
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", batModifyCostInfo.getMaterialId());
            entry.set("configuredcode_id", batModifyCostInfo.getConfiguredCodeId());
            entry.set("tracknumber_id", batModifyCostInfo.getTrackNumberId());
            entry.set("salcalclogid", batModifyCostInfo.getId());
            srcIds.add(batModifyCostInfo.getId());
        }
    }

    /**
     * Copies caller values onto the bill: a plain key sets a header field, and a key of the form
     * entry.field sets that field on every existing row of the named entry collection. A
     * DynamicObject value is stored as its id under the field name plus _id; any other value is
     * set as given. Keys whose field is not found in the metadata are skipped quietly, and a null
     * or empty map changes nothing.
     */
    private void setUpdateBillExtFields(DynamicObject updateBill,Map<String,Object> updateBillExtFieldsMap){
        if (CadEmptyUtils.isEmpty(updateBillExtFieldsMap)) {
            return;
        }
        // Metadata is fetched once, by the bill's entity name, and reused for every key.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(updateBill.getDataEntityType().getName());
        for (Map.Entry<String, Object> entry : updateBillExtFieldsMap.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            String entryEntity = "";
            String entryField = "";
            // 分录字段以"分录标识.字段标识"传入
            if(field.contains(".")){
                // Only the first two dot-separated parts are used: entryentity.material.x names
                // entry entryentity and field material, and the rest is ignored.
                String[] split = field.split("\\.");
                entryEntity = split[0];
                entryField = split[1];
                // The entry field is looked up on the main entity type returned above; if it is
                // not found, the whole key is skipped.
                if (dataEntityType.findProperty(entryField) == null) {
                    continue;
                }
                // Only rows present at this moment are changed, so this must run after the entries
                // are created, as every caller does.
                DynamicObjectCollection dynamicObjectCollection = updateBill.getDynamicObjectCollection(entryEntity);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    if (value instanceof DynamicObject) {
                        // Example: a DynamicObject with id 42 for field material stores 42 into
                        // material_id on each row.
                        dynamicObject.set(entryField+"_id", ((DynamicObject) value).getLong("id"));
                    }else{
                        dynamicObject.set(entryField, value);
                    }
                }
            }else{
                // A header key that the metadata does not know is skipped without error.
                if (dataEntityType.findProperty(field) == null) {
                    continue;
                }
                if (value instanceof DynamicObject) {
                    // A reference value is stored by id, for example a DynamicObject with id 7 for
                    // key srccosttype sets srccosttype_id to 7.
                    updateBill.set(field+"_id", ((DynamicObject) value).getLong("id"));
                }else{
                    updateBill.set(field, value);
                }
            }
        }
    }
}
