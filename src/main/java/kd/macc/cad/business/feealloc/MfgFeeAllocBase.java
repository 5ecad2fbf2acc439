/*
 * Shared helpers for manufacturing overhead allocation. They build QFilters from an
 * MfgFeeAllocImportParam, query fee bills, allocation bills and allocation standards as DataSets,
 * check whether bills exist, are confirmed or carry vouchers, and batch-update or delete bills.
 * Most bill queries resolve their entity through getMfgEntity, so the param's actMfg flag picks
 * the actual or the plan variant of the same bill type. buildAllocDim must run before
 * getMfgCollocBills or getNonProdBills, because those two prepend the param's allocDim string to
 * their select list. Standard queries expand cost center groups into member cost centers and map
 * sub-elements to expense items before merging rows.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 制造费用分配单接口
 */
public class MfgFeeAllocBase {
    /**
     * Logger used by dealAllocStatus when a status string cannot be parsed as a number.
     */
    private static final Log logger = LogFactory.getLog(MfgFeeAllocBase.class);

    /**
     * Prefix for the algo keys passed to QueryServiceHelper.queryDataSet, so each query is tagged
     * with this class name plus a method suffix.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeAllocBase.class.getCanonicalName();

    /**
     * The %s is filled with the entity's table alias. Parameters are bound in the order org, bill
     * status, id, as expireMfgFeeBill builds them.
     */
    private static final String EXPIRE_UPDATE_SQL = "update %s set forgid = ?,fbillstatus=? where fid = ?";

    /**
     * Used by expireCalcReport, which rewrites only the org; parameters are bound in the order
     * org, id.
     */
    private static final String EXPIRE_UPDATE_REPORT_SQL = "update %s set forgid = ? where fid = ?";

    /**
     * Parameters are bound in the order alloc status, modifier, modify time, bill status, id,
     * matching the array built in updateAllocStatusBill.
     */
    private static final String UPDATE_CONFIRM_SQL = "update %s set fallocstatus=?,fmodifierid=?,fmodifytime=?,fbillstatus=? where fid = ?";

    /**
     * Fixed list of allocation-dimension field keys, held in a mutable Guava list shared by all
     * instances and subclasses.
     */
    protected static final List<String> SYS_ALLOC_DIM = Lists.newArrayList("projectnumber", "tracknumber", "lot");
    /**
     *获取成本中心范围
     * @param importDto
     * @param allocType
     * @return
     */
    public DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto, MfgFeeAllocTypeEnum allocType) {
        // Delegates with isGetCostobject false, so basic production queries of actual fee bills
        // keep only rows whose costobject is 0 (see the three-argument overload).
        return getMfgCollocBills(importDto, allocType, false);
    }

    /**
     * Resolves the display name of an allocation dimension value, using comboNameMap as a cache
     * owned by the caller. On a miss it reads the allocdim combo items of sca_overheadallotcost
     * and puts every item's value and localized name into the map, so later lookups of any listed
     * value are answered from the map. A value not among the items returns "" and repeats the
     * metadata read on each call.
     */
    public String getComboName(Map<String, String> comboNameMap, String allocDim) {
        if (comboNameMap.containsKey(allocDim)) {
            return comboNameMap.get(allocDim);
        }
        MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_overheadallotcost");
        IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");

        List<ValueMapItem> comboItems = new ArrayList<>();
        if (allocDimProperty != null) {
            // The cast requires allocdim to be a multi-select combo property; any other property
            // type throws ClassCastException here.
            comboItems = ((MulComboProp) allocDimProperty).getComboItems();
        }

        String comboName = "";
        for (ValueMapItem combo : comboItems) {
            comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
            if (combo.getValue().equals(allocDim)) {
                comboName = combo.getName().getLocaleValue();
            }
        }
        return comboName;
    }


    /**
     * 获取分配维度
     * @param importParam
     */
    public void buildAllocDim(MfgFeeAllocImportParam importParam) {
        // 已审核状态数据
        QFilter filter = new QFilter("org", QCP.equals, importParam.getOrg());
        filter.and("appnum", QCP.equals, importParam.getAppnum());
        filter.and("billstatus", QCP.equals, "C"); // 审核状态

        // The bill entity type selects the allocmold restriction. Entities not listed, such as
        // cad_mfgfeeallocco, leave allocType empty, so audited standards of every allocmold are
        // read.
        String allocType = "";
        switch (importParam.getEntityType()) {
            case "cad_basicalloc":
                allocType = MfgFeeAllocTypeEnum.BASIXPROD.getValue(); break;
            case "cad_nonprodalloc":
                allocType = MfgFeeAllocTypeEnum.NONPROD.getValue(); break;
            case "cad_auxprodalloc":
                allocType = MfgFeeAllocTypeEnum.AUXPROD.getValue(); break;
            default:break;
        }

        if(!CadEmptyUtils.isEmpty(allocType)){
            filter.and("allocmold", QCP.equals, allocType);
        }

        // Cost-center-to-cost-center allocation reads its dimensions from sca_overheadallotcost;
        // every other entity type reads sca_mfgfeeallocstdnew.
        String allocDimEntity = "cad_mfgfeeallocco".equals(importParam.getEntityType()) ? "sca_overheadallotcost" : "sca_mfgfeeallocstdnew";

        DataSet allocStdDs = QueryServiceHelper.queryDataSet("getCostCenterAllocDim",
                allocDimEntity, "allocdim", new QFilter[]{filter}, null);
        Set<String> allocDimSet = new HashSet<>(6);
        // Each audited standard's allocdim is split on commas and the non-empty parts are
        // collected; the same key from several standards is kept once by the set.
        allocStdDs.forEach(s -> {
            String allocDim = s.getString("allocdim");
            if(!CadEmptyUtils.isEmpty(allocDim)){
                String[] split = allocDim.split(",");
                if(split != null && split.length > 1){
                    for (String arr : split) {
                        if(!CadEmptyUtils.isEmpty(arr)){
                            allocDimSet.add(arr);
                        }
                    }
                }
            }
        });
        importParam.setAllocDimSet(allocDimSet);

        // Joins the keys with a trailing comma, so {lot, tracknumber} becomes "lot,tracknumber,"
        // (set order is not fixed). That string can be put directly in front of a select list such
        // as "id,billno,..."; an empty set yields "" and leaves the list unchanged.
        StringBuilder sb = new StringBuilder();
        allocDimSet.forEach(s->{
            sb.append(s).append(",");
        });

        importParam.setAllocDim(sb.toString());

    }

    /**
     * Maps an entity between its actual and plan variants. actMfg true returns the actual key
     * (cad_plannonprodalloc becomes cad_nonprodalloc), false returns the plan key. Any other
     * entity, including cad_mfgfeeallocco, is returned unchanged.
     */
    public String getMfgEntity(boolean actMfg, String entity){

        if("cad_plannonprodalloc".equals(entity) || "cad_nonprodalloc".equals(entity)){
            return actMfg?"cad_nonprodalloc":"cad_plannonprodalloc";
        }

        if("cad_planauxprodalloc".equals(entity) || "cad_auxprodalloc".equals(entity)){
            return actMfg?"cad_auxprodalloc":"cad_planauxprodalloc";
        }

        if("cad_planbasicalloc".equals(entity) || "cad_basicalloc".equals(entity)){
            return actMfg?"cad_basicalloc":"cad_planbasicalloc";
        }

        return entity;
    }
    /**
     * 是否计划制造费用
     * @param entity
     * @return
     */
    public boolean isPlanMfg(String entity){
        // cad_planfeebill also counts as plan data here, although getMfgEntity has no mapping for
        // it.
        boolean planCad = "cad_plannonprodalloc".equals(entity) || "cad_planauxprodalloc".equals(entity) || "cad_planbasicalloc".equals(entity) || "cad_planfeebill".equals(entity);
        return planCad ;
    }

    /**
     * Base filter shared by the import queries: org, cost account, period, app number and plan
     * scheme from the param. When multi-factory is enabled it also limits costcenterField to the
     * param's cost center ids. The field name is passed in because non-production bills keep the
     * cost center on the entry (entryentity.benefcostcenter).
     */
    public QFilter getImportParamFilter(MfgFeeAllocImportParam importDto, String costcenterField){
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and(costcenterField, QCP.in, importDto.getCostCenterIds());
        }
        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());

        // Checked after the filter is built, so a missing app number fails with KDBizException
        // before any query runs.
        if(StringUtils.isEmpty(importDto.getAppnum())){
            throw new KDBizException(ResManager.loadKDString("无应用标识", "MfgFeeAllocBase_0", "macc-cad-business"));
        }

        return filter;
    }
    /**
     * 获取成本中心范围
     * @param importDto
     * @param allocType
     * @param isGetCostobject 是否获取成本对象，基本生产分配结果需要区分是否成本对象
     * @return
     */
    public DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto, MfgFeeAllocTypeEnum allocType,
        Boolean isGetCostobject) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgCollocBills()";
        QFilter filter = getImportParamFilter(importDto, "costcenter");

        // Fee bills bound to a cost object are excluded only when all three hold: isGetCostobject
        // is false, the type is BASIXPROD, and the entity is not cad_planbasicalloc.
        if (!isGetCostobject
            && StringUtils.equals(allocType.getValue(), MfgFeeAllocTypeEnum.BASIXPROD.getValue()) && !"cad_planbasicalloc".equals(importDto.getEntityType())) {
            filter.and("costobject", QCP.equals, 0L);
        }
        filter.and("allocmold", QCP.equals, allocType.getValue());
        DataSet mfgfeebillList;
        // Plan fee bills are read without dimension columns, and constants 0 fill costobject,
        // material and productgroup to match the actual query's layout. Both branches add the
        // literal type 'feebill', so these rows stay distinguishable from non-production rows
        // after a union.
        if(!importDto.isActMfg()){
            mfgfeebillList = QueryServiceHelper.queryDataSet(algoKey, "cad_planfeebill",
                "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,"
                    + "currency.amtprecision amtprecision,'feebill' type,0 costobject,0 material,0 productgroup",
                filter.toArray(), null);
        }else {
            // The allocDim prefix must be "" or end with a comma, as buildAllocDim makes it:
            // "lot," + "id,billno,..." gives "lot,id,billno,...".
            mfgfeebillList = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeebill",
                importDto.getAllocDim() + "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,"
                    + "currency.amtprecision amtprecision,'feebill' type,costobject,costobject.material material,"
                    + "productgroup",
                filter.toArray(), null);
        }
        return mfgfeebillList;
    }

    /**
     * 获取已确认的非生产分配单中受益成本中心为辅助生产或基本生产的数据
     * @param importDto
     * @param allocType
     * @return
     */
    public DataSet getNonProdBills(MfgFeeAllocImportParam importDto, MfgFeeAllocTypeEnum allocType) {
        // Reads confirmed non-production allocation entries whose beneficiary cost center is
        // auxiliary production (orgduty 5) or basic production (orgduty 4). The beneficiary is
        // renamed costcenter and the entry amount totalamount, so the rows line up with
        // getMfgCollocBills output. Any other allocation type throws KDBizException before a query
        // runs.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getNonProdBills()";
        QFilter filter = getImportParamFilter(importDto, "entryentity.benefcostcenter");
        filter.and("allocstatus", QCP.equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        if (allocType == MfgFeeAllocTypeEnum.AUXPROD) {
            filter.and("entryentity.benefcostcenter.orgduty", QCP.equals, 5L); // 辅助生产
        } else if (allocType == MfgFeeAllocTypeEnum.BASIXPROD) {
            filter.and("entryentity.benefcostcenter.orgduty", QCP.equals, 4L); // 基本生产
        } else {
            throw new KDBizException(ResManager.loadKDString("只能导入辅助生产和基本生产类型的数据。", "MfgFeeAllocBase_1", "macc-cad-business"));
        }
        // The literal type 'nonprod' marks these rows. Cost object, material and product group are
        // constant 0 here.
        return QueryServiceHelper.queryDataSet(algoKey, getMfgEntity(importDto.isActMfg(), "cad_nonprodalloc"),
            importDto.getAllocDim() + "id,billno,org,costaccount,manuorg,period,entryentity.benefcostcenter costcenter,expenseitem,"
                + "entryentity.allocamt totalamount,currency,currency.amtprecision amtprecision,"
                + "'nonprod' type,0 costobject,0 material,0 productgroup",
            filter.toArray(), null);
    }

    /**
     * 判断导入参数对应的单据是否已生成凭证
     * @param importDtos
     * @param entityName
     * @return true：已生成；false：没有生成凭证
     */
    public boolean isBillGenVounums(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        // Returns true on the first param whose bills have a voucher, so later params are not
        // queried; an empty list returns false.
        for (MfgFeeAllocImportParam importDto : importDtos) {
            if (isBillGenVounums(importDto, entityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断导入参数对应的单据是否已生成凭证
     * @param importDto
     * @param entityName
     * @return true：已生成；false：没有生成凭证
     */
    public boolean isBillGenVounums(MfgFeeAllocImportParam importDto, String entityName) {
        // Unlike getImportParamFilter, this limits by the param's manuorg rather than by cost
        // center, and it does not check the app number.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }
        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        // A bill whose voucher number differs from a single space counts as having a voucher.
        filter.and("vouchernum", QCP.not_equals, " ");
        return QueryServiceHelper.exists(getMfgEntity(importDto.isActMfg(), entityName), filter.toArray());
    }

    /**
     * 费用分配单据是否存在数据
     * @param importDtos
     * @param entityName
     * @return true：存在；false：不存在
     */
    public boolean isBillHasData(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        // Short-circuits like isBillGenVounums: true on the first param that has any matching
        // bill, false for an empty list.
        for (MfgFeeAllocImportParam importDto : importDtos) {
            if (isBillHasData(importDto, entityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 费用分配单据是否存在数据
     * @param importDto
     * @param entityName
     * @return true：存在；false：不存在
     */
    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName) {
        return isBillHasData(importDto, entityName,"");
    }

    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName, String allocStatus){
        // A null or empty status becomes an empty array, which the array overload treats as any
        // status.
        return isBillHasData(importDto, entityName, StringUtils.isEmpty(allocStatus)?new String[0]:new String[]{allocStatus});
    }

    /**
     * 费用分配单据是否存在指定分配状态的数据
     * @param importDto
     * @param entityName
     * @param allocStatus
     * @return true：存在；false：不存在
     */
    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName, String[] allocStatus) {
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }
        // A null or empty array adds no status restriction.
        if (allocStatus != null && allocStatus.length > 0) {
            filter.and("allocstatus", QCP.in, allocStatus);
        }
        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        return QueryServiceHelper.exists(getMfgEntity(importDto.isActMfg(), entityName), filter.toArray());
    }

    /**
     * Collects the ids of bills with one of the given allocation statuses, running one query per
     * period key of the param's calcPeriodMap. Ids are grouped by the period read from each row,
     * and the LinkedHashMap keeps periods in first-seen order. The param's period is overwritten
     * on each pass and is left at the last key iterated.
     */
    public Map<Long, List<Long>> getEntityBillIdsFromStatus(MfgFeeAllocImportParam importDto, String entityName, String[] billstatus){
        Map<Long, List<Long>> entryMap = new LinkedHashMap<>();
        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            importDto.setPeriod(periodId);
            QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
            filter.and("costaccount", QCP.equals, importDto.getCostaccount());
            filter.and("period", QCP.equals, importDto.getPeriod());
            if (importDto.isEnableFactory()) {
                filter.and("manuorg", QCP.in, importDto.getManuorg());
            }
            filter.and("appnum", QCP.equals, importDto.getAppnum());
            filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
            // The cost center restriction applies whenever ids are present, whatever the
            // multi-factory flag.
            if(!CadEmptyUtils.isEmpty(importDto.getCostCenterIds())){
                filter.and("costcenter", QCP.in, importDto.getCostCenterIds());
            }
            filter.and("allocstatus", QCP.in, billstatus);
            // 按分配状态查询，并按期间归集单据id
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()",
                    getMfgEntity(importDto.isActMfg(), entityName), "id,period", new QFilter[]{filter}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // The list is created on the first id of a period, so periods without matching
                    // bills get no key.
                    entryMap.computeIfAbsent(row.getLong("period"), (t) -> new ArrayList<>(10))
                            .add(row.getLong("id"));
                }
            }
        }
        return entryMap;
    }

    /**
     * 获取所有的单据id
     * @param importDtos
     * @param entityName
     * @return
     */
    public Set<Long> getEntityBillIds(List<MfgFeeAllocImportParam> importDtos, String entityName){
        // Union of the ids over all params; an id found for several params appears once.
        Set<Long> ids = new HashSet<>(16);
        for (MfgFeeAllocImportParam importDto : importDtos) {
            ids.addAll(getEntityBillIds(importDto, entityName));
        }
        return ids;
    }

    /**
     * 获取所有的单据id
     * @param importDto
     * @param entityName
     * @return
     */
    public Set<Long> getEntityBillIds(MfgFeeAllocImportParam importDto, String entityName) {
        // Matches every bill of the period whatever its allocation status, and filters by manuorg
        // only when multi-factory is enabled.
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }
        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        // 不限制状态
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()",
            getMfgEntity(importDto.isActMfg(), entityName), "id", new QFilter[] {filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Index 0 is id, the only selected field.
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * 获取未分配或已分配（未确认）的制造费用分配单id
     * @param importDto
     * @return 未确认的单据id
     */
    public Set<Long> getCoUnConfirmEntityBillIds(MfgFeeAllocImportParam importDto){
        // Always queries cad_mfgfeeallocco, so actMfg does not switch the entity here. Confirmed
        // bills are left out because only the unallocated and allocated statuses are accepted.
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        filter.and("allocstatus", QCP.in, new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(),ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }
        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()",
                "cad_mfgfeeallocco", "id", new QFilter[] {filter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }
    /**
     * 失效制造费用单据
     * @param billIds
     * @param entityType
     */
    protected void expireMfgFeeBill(Set<Long> billIds, String entityType) {
        // A null or empty id set returns without touching the database.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // The table name comes from the entity's alias in metadata via String.format; ids and
        // values are bound as parameters.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[3];
            // Each batch row sets org to the fixed value 999999 and bill status to "A" for one
            // bill id. All rows run as one batch on the "cal" route.
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            params[1] = new SqlParameter("billstatus", Types.VARCHAR, "A");
            params[2] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(EXPIRE_UPDATE_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }


    /**
     * 失效计算报告数据
     * @param billIds
     * @param entityType
     */
    protected void expireCalcReport(Set<Long> billIds, String entityType) {
        if (CadEmptyUtils.isEmpty(billIds)) {
            return;
        }
        // Same org rewrite as expireMfgFeeBill, but no bill status is written.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            params[1] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(EXPIRE_UPDATE_REPORT_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 更新单据分配状态，确认时单据状态置为已审核，否则置为暂存
     * @param billIds
     * @param entityType
     */
    protected void updateAllocStatusBill(Set<Long> billIds, String entityType, String status) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        // The current user id is parsed as a long; a non-numeric id throws NumberFormatException
        // before any update.
        Long curId = Long.parseLong(RequestContext.get().getUserId());
        // One timestamp is shared by every row of the batch.
        Date curDate = new Date();
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[5];
            params[0] = new SqlParameter("fallocstatus", Types.VARCHAR, status);
            params[1] = new SqlParameter("fmodifierid", Types.BIGINT, curId);
            params[2] = new SqlParameter("fmodifytime", Types.DATE, curDate);
            // The confirmed status sets bill status "C"; every other allocation status sets "A".
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(status)) {
                params[3] = new SqlParameter("fbillstatus", Types.VARCHAR, "C");
            } else {
                params[3] = new SqlParameter("fbillstatus", Types.VARCHAR, "A");
            }
            params[4] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(UPDATE_CONFIRM_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 删除制造费用单据
     * @param billIds
     * @param entityType
     */
    protected void deleteMfgFeeBill(Set<Long> billIds, String entityType) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Deletes through DeleteServiceHelper with the entity metadata, not through raw SQL like
        // the status updates above.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityType);
        DeleteServiceHelper.delete(dt, billIds.toArray());
    }

    protected ExecuteResult getCostCenterNotExistResult(List<Long> costcenters) {
        // Builds a result whose error notification names the given cost centers, formatted by
        // getCostCenterNameStr into the localized message.
        ExecuteResult result = new ExecuteResult();
        // 存在未设置间接费用分配标准单的成本中心
        String costcenterStr = getCostCenterNameStr(costcenters);
        result.setErrorNotification(String.format(
            ResManager.loadKDString("存在%s未设置成本中心间分配标准，不能进行引入操作。", "MfgFeeAllocBase_7",
                "macc-cad-business"), costcenterStr));
        return result;
    }

    protected String getCostCenterNameStr(List<Long> costcenters) {
        QFilter filter = new QFilter("id", QCP.in, costcenters);
        List<String> costcenterNames = new ArrayList<>();
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterNotExistResult()",
            "bos_costcenter", "name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                costcenterNames.add(costcenterDs.next().getString("name"));
            }
        }
        // Names are wrapped in 【】 and joined with 、, then the trailing 、 is cut. ["A","B"] gives
        // "【A】、【B】", and no rows give "".
        StringBuilder sb = new StringBuilder();
        for (String str : costcenterNames) {
            sb.append("【").append(str).append("】").append("、");
        }
        String sbStr = sb.toString();
        if (!CadEmptyUtils.isEmpty(sbStr)) {
            sbStr = sbStr.substring(0, sbStr.length() - 1);
        }
        return sbStr;
    }

    /**
     * Maps cost center id to name; ids without a bos_costcenter row are absent from the map.
     */
    protected Map<Long, String> getCostCenterMap(Collection<Long> costcenters) {
        Map<Long, String> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, costcenters);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterDs()",
            "bos_costcenter", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), row.getString("name"));
            }
        }
        return map;
    }

    /**
     * Labels expense items as "number/name": number 001 and name Rent give "001/Rent".
     */
    protected Map<Long, String> getFeeMap(Collection<Long> feeids) {
        Map<Long, String> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, feeids);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getFeeMap()",
                "er_expenseitemedit", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
            }
        }
        return map;
    }

    /**
     * Same "number/name" label, for cost sub-elements.
     */
    protected Map<Long, String> getSubelementMap(Collection<Long> subelementIds) {
        Map<Long, String> map = new HashMap<>(16);
        QFilter filter = new QFilter("id", QCP.in, subelementIds);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getSubelementMap()",
                "cad_subelement", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
            }
        }
        return map;
    }

    /**
     * Maps cost driver ids to their names.
     */
    protected Map<Long, String> getCostDriverMap(Collection<Long> costDriverids) {
        Map<Long, String> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, costDriverids);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostDriverMap()",
                "cad_costdriver", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), row.getString("name"));
            }
        }
        return map;
    }

    /**
     * 获取费用分摊方式
     * @param orgId
     * @param costAccounts
     * @param appnum
     * @return
     */
    protected DataSet getCostParam(Long orgId, List<Long> costAccounts, String appnum) {
        // One row per org and cost account from cad_sysparam, with the assistant field exposed as
        // allocmethod.
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costaccount", QCP.in, costAccounts);
        filter.and("appnum", QCP.equals, appnum);
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostParam()",
            "cad_sysparam", "org,costaccount,assistant allocmethod", filter.toArray(), null);
    }

    /**
     * Schedules the deletion on a thread pool and returns at once, so the bills may still exist
     * when this method returns. The work runs in a new transaction, apart from any transaction of
     * the caller. The ids set is read later on the worker thread, so changes the caller makes to
     * it afterwards reach the deletion.
     */
    protected void asyncDeleteData(Set<Long> ids, String entity) {

        ThreadPools.executeOnce("MfgFeeAllocBase.asyncDeleteData", new Runnable() {

            @Override
            public void run() {
                try (TXHandle h = TX.requiresNew()) {
                    if (ids.size() > 0) {
                        deleteMfgFeeBill(ids, entity);
                    }
                }
            }

        });

    }

    /**
     * Keeps the bills that may be operated on, in input order, and adds one "billno:message" entry
     * to errorMsgs for each rejected bill. Actual bills must be in their cost account's current
     * period, and with multi-factory enabled their production organization must not be closed for
     * that period. Plan bills, chosen by entityId, only need their plan scheme period to be open.
     * Lookups are cached per cost account and per org, manuorg, account and period, so repeated
     * rows do not query again.
     */
    public List<DynamicObject> validateCommon(DynamicObjectCollection dynCols, List<String> errorMsgs,
        String entityId, String appNum) {

        Map<Long, Long> accCurPeriodMap = new HashMap<>();
        Map<Long, Boolean> accEnableFactoryMap = new HashMap<>();
        Map<String, Boolean> closeAccountMap = new HashMap<>();
        Map<String, String> manuorgNameMap = null;

        List<DynamicObject> successObj = new ArrayList<>();
        for (DynamicObject dynObj : dynCols) {
            Long costaccountId = dynObj.getLong("costaccount");
            Long orgId = dynObj.getLong("org");
            // 计划制造费用不需要验证当前期间和关账
            if(!isPlanMfg(entityId)){
                Long curPeriodId = 0L;
                // A missing current period leaves curPeriodId at 0 and is not cached, so the
                // lookup repeats for each such row and the period check rejects it.
                if (!accCurPeriodMap.containsKey(costaccountId)) {
                    DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccountId);
                    if (dyn != null) {
                        curPeriodId = dyn.getLong("id");
                        accCurPeriodMap.put(costaccountId, dyn.getLong("id"));
                    }
                }else{
                    curPeriodId = accCurPeriodMap.get(costaccountId);
                }
                // 验证当前期间
                if (!curPeriodId.equals(dynObj.getLong("period"))) {
                    String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。",
                            "MfgFeeAllocBase_3", "macc-cad-business");
                    errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    continue;
                }
                if (!accEnableFactoryMap.containsKey(costaccountId)) {
                    Boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
                    accEnableFactoryMap.put(costaccountId, enableMulFactory);
                }
                if (accEnableFactoryMap.get(costaccountId)) {
                    // 启用多工厂的情况下，要校验生产组织是否关账
                    Long manuorgId = dynObj.getLong("manuorg");
                    // The key joins org, manuorg, cost account and current period, e.g.
                    // "10@20@30@1001", so each combination is checked once per call.
                    String key = String.format("%s@%s@%s@%s", orgId, manuorgId, costaccountId, curPeriodId);
                    if (!closeAccountMap.containsKey(key)) {
                        closeAccountMap.put(key, CostCloseAccountHelper.checkIsCloseAccount(orgId,
                                manuorgId, costaccountId, curPeriodId));
                    }
                    if (closeAccountMap.get(key)) {
                        // The production organization name map is loaded on the first closed bill,
                        // using that bill's org, and then reused for the rest of the call.
                        if (manuorgNameMap == null) {
                            manuorgNameMap = getManuOrgName(orgId, entityId, appNum);
                        }
                        errorMsgs.add(String.format(ResManager
                                        .loadKDString("%1$s:生产组织“%2$s”+成本账簿+当前期间已关账，不允许进行操作。", "MfgFeeAllocBase_5",
                                                "macc-cad-business"),
                                dynObj.getString("billno"), manuorgNameMap.get(manuorgId.toString())));
                        continue;
                    }
                }
            }else{
                // 计划制造费用费用期间 为已关账的情况不能进行操作
                Long planSchemeId = dynObj.getLong("planscheme");
                // A non-empty tip from PlanFeeAllocHelper means the plan period is closed, and the
                // tip text itself becomes the error.
                String tips = PlanFeeAllocHelper.checkPeriodClosed(planSchemeId, dynObj.getLong("period"));
                if(!CadEmptyUtils.isEmpty(tips)){
                    errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    continue;
                }
            }

            successObj.add(dynObj);
        }
        return successObj;
    }

    /**
     * 刷新进度条
     *
     * @param opContent
     * @param nowComplete
     * @param total
     * @param isAddNum    是否是累加操作。true.是 false.否
     */
    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum,
        String progressId) {
        // If no progress param is stored under the id, nothing is updated.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum true, nowComplete is added to the stored count (3 stored plus 2 gives 5);
        // otherwise it replaces the count.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // Only a total that CadEmptyUtils does not treat as empty replaces the stored total.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "MfgFeeAllocBase_6", "macc-cad-business"));
        paramDto.setDurationTimes(0);
        // -1 marks completion: complete is set to the total, either the new one or the stored one,
        // overriding the value set above.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    private Map<String, String> getManuOrgName(Long orgId, String entityId, String appNum) {
        // Maps each production organization's value string to its caption, for the orgs offered
        // for this org, entity and app. validateCommon looks names up with manuorgId.toString().
        List<ComboItem> permProOrgsByAccOrg = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, entityId, appNum);
        Map<String, String> map = new HashMap<>(permProOrgsByAccOrg.size());
        for (ComboItem item : permProOrgsByAccOrg) {
            map.put(item.getValue(), item.getCaption().toString());
        }
        return map;
    }

    /**
     * 判断是否有未确认的单据
     * @param importDtos
     * @param entityName
     * @return
     */
    public boolean isHasNotConfirmBill(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        // True on the first param that has an unconfirmed bill; an empty list returns false.
        for (MfgFeeAllocImportParam importDto : importDtos) {
            if (isHasNotConfirmBill(importDto, entityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否含有未确认的单据
     * @param importDto
     * @param entityName
     * @return true：含有；false：不存在
     */
    public boolean isHasNotConfirmBill(MfgFeeAllocImportParam importDto, String entityName) {
        // Uses getImportParamFilter, so an empty app number throws and cost centers are limited
        // when multi-factory is enabled. Any status other than confirmed counts as unconfirmed.
        QFilter filter = getImportParamFilter(importDto, "costcenter");
        filter.and("allocstatus", QCP.not_equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        boolean exists = QueryServiceHelper.exists(getMfgEntity(importDto.isActMfg(), entityName), filter.toArray());
        if (exists) {
            return true;
        }
        return false;
    }

    /**
     * Flattens the audited allocation standards of one org and allocation type into rows of cost
     * center and expense item with driver details. Standards on a single cost center (issender
     * true) are kept as they are. Standards on a cost center group are expanded to each member
     * cost center valid at the period end. Sub-element entries (isexpense false) become expense
     * items through the org's sub-element mapping, and the four parts are unioned on the column
     * order of selectFields with duplicates removed.
     */
    public DataSet getMfgAllocStd(Long orgId, String allocmold, String appnum, Long periodId) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgAllocStd()";
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("allocmold", QCP.equals, allocmold);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);
        String selectFields = "org,manuorg,costcenter,noproduction,execondition,allocmold,expenseitem,costdriver,"
            + "isrelatedwork,costdriverstatus,costdriverenable,unit,allocdim";

        DataSet allocStdDs = null;
        // The two queries differ only in unit: auxiliary production reads it from the cost
        // driver's work activity, other types from the cost driver itself.
        if (MfgFeeAllocTypeEnum.AUXPROD.getValue().equals(allocmold)) {
            allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,execondition,allocmold,"
                    + "entryentity.expenseitem expenseitem,entryentity.subelement subelement,"
                    + "entryentity.costdriver costdriver,"
                    + "entryentity.costdriver.isrelatedwork isrelatedwork,"
                    + "entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,"
                    + "entryentity.costdriver.workactivity.unit unit," + "allocdim",
                filter.toArray(), null);
        } else {
            allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,execondition,allocmold,"
                    + "entryentity.expenseitem expenseitem,entryentity.subelement subelement,"
                    + "entryentity.costdriver costdriver,"
                    + "entryentity.costdriver.isrelatedwork isrelatedwork,"
                    + "entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,"
                    + "entryentity.costdriver.unit unit," + "allocdim",
                filter.toArray(), null);
        }

        // 分成费用成本中心和费用成本中心组，要统一
        // 成本中心费用
        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        // 成本中心组费用
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true")
            .select("org,manuorg,costcentergroup,noproduction,execondition,allocmold,expenseitem,"
                + "costdriver,isrelatedwork,unit,allocdim,costdriverstatus,costdriverenable");

        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // The left join keeps a group row even when the group has no valid member, leaving
        // costcenter null. A group with members C1 and C2 turns one standard row into two.
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup)
            .on("costcentergroup", "id")
            .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[] {"costcenter"})
            .finish();
        // 成本中心组展开成2成本中心的费用标准数据
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense);

        // 要素费用，成本中心组和成本中心分开处理
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").
                select("org,manuorg,costcenter,noproduction,execondition,allocmold,subelement,"
                        + "costdriver,isrelatedwork,unit,allocdim,costdriverstatus,costdriverenable");
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").
                select("org,manuorg,costcentergroup,noproduction,execondition,allocmold,subelement,"
                        + "costdriver,isrelatedwork,unit,allocdim,costdriverstatus,costdriverenable");

        // 成本中心组转换成成本中心的
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup)
            .on("costcentergroup", "id")
            .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[] {"costcenter"})
            .finish();
        // 成本中心组展开成2成本中心的费用标准数据
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

        // 关联对应的费用项目
        DataSet subElementDs = getSubElementDs(orgId);
        // A sub-element mapped to several expense items yields one row per item; an unmapped
        // sub-element keeps a null expenseitem.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs)
            .on("subelement", "subelement")
            .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[] {"expenseitem"})
            .finish();

        // distinct drops rows that are identical across parts, such as one cost center and expense
        // item reached both directly and through a group with the same other fields.
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();
        return costCenterExpense;
    }

    /**
     * The org's sub-element to expense item mapping, joined on subelement by both standard
     * builders.
     */
    private DataSet getSubElementDs(Long orgId) {
        String algoKey = "kd.macc.cad.business.feealloc.MfgFeeAllocBase.getSubElementDs";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey, "cad_subelementexpense",
            "element,subelement,expenseitem", orgFilter.toArray(), null);
        return subElementDs;
    }

    /**
     * Audited, enabled cost center groups with one row per member cost center, valid at a
     * reference date. The reference date is the end of the period's last day when periodId is
     * given and resolves, otherwise the current moment.
     */
    protected DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        String algoKey = "kd.macc.cad.business.feealloc.MfgFeeAllocBase.getCostCenterGroupDs";
        Date date = new Date();
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }
        // A group counts as valid when effectdate <= date < expdate, so a group that expires
        // exactly at the reference date is excluded.
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", QCP.large_than, date);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and("enable", QCP.equals, Boolean.TRUE);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter",
            new QFilter[] {orgFilter, dateFilter, statusFilter}, null);
        return costCenterGroup;
    }

    /**
     * Aligns ds2 to ds1's field names before the union. ds2 must contain every field of ds1, and
     * any extra fields of ds2 are dropped.
     */
    protected DataSet union(DataSet ds1, DataSet ds2) {
        ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
        return ds1.union(ds2);
    }

    /**
     * Current-moment filter with the same half-open effectdate/expdate range as
     * getCostCenterGroupDs.
     */
    protected QFilter getEffectDateFilter() {
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", QCP.large_than, date);
        return dateFilter;
    }

    /**
     * Does the same flattening as getMfgAllocStd for the cost-center-to-cost-center standards in
     * sca_overheadallotcost, across every allocation type and with islinkresource added. A flag
     * column shows where each row came from: rows from direct expense entries get a null flag,
     * rows derived from sub-elements get 1.
     */
    public DataSet getMfgAllocInnerStd(Long orgId, String appnum, Long periodId) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgAllocInnerStd()";
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);
        String selectFields =
            "org,manuorg,costcenter,allocmold,expenseitem,costdriver,costdriverstatus,costdriverenable,isrelatedwork,"
                + "islinkresource,unit,allocdim";
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost",
            "org,manuorg,costcenter,costcentergroup,issender,isexpense,allocmold,"
                + "entryentity.expenseitem expenseitem,entryentity.subelement subelement,"
                + "entryentity.costdriver costdriver,entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,entryentity.costdriver.isrelatedwork isrelatedwork,"
                + "entryentity.costdriver.islinkresource islinkresource,entryentity.costdriver.unit unit,"
                + "allocdim",
            filter.toArray(), null);

        // 分成费用成本中心和费用成本中心组，要统一
        // 成本中心费用
        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        // 成本中心组费用
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true")
            .select("org,manuorg,costcentergroup,allocmold,expenseitem,"
                + "costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,allocdim");
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup)
            .on("costcentergroup", "id")
            .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[] {"costcenter"})
            .finish();
        // 成本中心组展开成2成本中心的费用标准数据
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense).addNullField("flag");

        // 要素费用，成本中心组和成本中心分开处理
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").
                select("org,manuorg,costcenter,allocmold,subelement,costdriver,"
                        + "costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,allocdim");
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").
                select("org,manuorg,costcentergroup,allocmold,subelement,"
                        + "costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,allocdim");

        // 成本中心组转换成成本中心的
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup)
            .on("costcentergroup", "id")
            .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[] {"costcenter"})
            .finish();
        // 成本中心组展开成2成本中心的费用标准数据
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

        // 关联对应的费用项目
        DataSet subElementDs = getSubElementDs(orgId);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs)
            .on("subelement", "subelement")
            .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[] {"expenseitem", "1 as flag"})
            .finish();

        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();
        return costCenterExpense;
    }

    /**
     * Accumulates DataSets. A null target takes the source as it is, and an empty source leaves
     * the target unchanged, even if it is null. Otherwise the target is reselected to the source's
     * field names and unioned with it.
     */
    public DataSet unionDs(DataSet targetDs, DataSet sourceDs) {
        if (!sourceDs.isEmpty()) {
            if (targetDs == null) {
                targetDs = sourceDs;
            } else {
                targetDs = targetDs.select(sourceDs.getRowMeta().getFieldNames()).union(sourceDs);
            }
        }
        return targetDs;
    }

    /**
     * Finds cost centers that fall under more than one audited standard of the given entity. A
     * cost center set directly and also reached through a group with the same manuorg yields a row
     * naming that group. A cost center reached through several groups yields a row with
     * costcentergroup 0. A blank allocmoId matches every allocation type.
     */
    protected DataSet getMulStandOnCostCenter(String appNum, Long orgId, String allocmoId, String entity, Long periodId) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMulStandOnCostCenter()";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter filter = new QFilter("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appNum);
        if (StringUtils.isNotBlank(allocmoId)) {
            filter.and("allocmold", QCP.equals, allocmoId);
        }
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, entity,
            "org,manuorg,costcenter,costcentergroup,issender", new QFilter[]{orgFilter, filter}, null);

        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,manuorg,costcenter");
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,manuorg,costcentergroup");
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // Each group member row gets count 1, so the groupBy below can count how many groups cover
        // a cost center.
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup)
            .on("costcentergroup", "id")
            .select(costCenterGroupDs.getRowMeta().getFieldNames(), new String[] {"costcenter", "1 as count"})
            .finish();
        // The inner join on manuorg and cost center keeps only cost centers present both directly
        // and in a group; null or zero cost centers are removed afterwards.
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs, JoinType.INNER)
            .on("manuorg", "manuorg")
            .on("costcenter", "costcenter")
            .select(costCenterDs.getRowMeta().getFieldNames(), new String[] {"costcentergroup"})
            .finish().filter("costcenter is not null and costcenter != 0");
        // C1 in groups G1 and G2 under the same org and manuorg sums to count 2 and is reported
        // with group 0.
        DataSet groupMulStandDs = costCenterGroupDs.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("count")
                .finish().filter("count > 1");
        if (!groupMulStandDs.isEmpty()) {
            // The column order org, manuorg, costcenter, costcentergroup matches mulStandDs, so
            // the positional union lines up.
            groupMulStandDs = groupMulStandDs.select("org, manuorg, costcenter, 0 as costcentergroup");
            mulStandDs = mulStandDs.union(groupMulStandDs);
        }
        return mulStandDs;
    }

    /**
     * Cost centers with resource use in the period: audited sca_resourceuse rows with nonzero
     * actual hours and a book date inside the period, counted per org and cost center.
     */
    public DataSet getHasInputCostenterDs(Long orgId, Long periodId, String appnum) {
        String algokey = ALGO_KEY_CLASS_NAME + ".getHasInputCostenterDs";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", QCP.equals, "C");
        basefilter.and("appnum", QCP.equals, appnum);
        basefilter.and("entryentity.facthour", QCP.not_equals, 0L);

        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse",
            "id,org,manuorg,costcenter", new QFilter[] {orgFilter, datefilter, basefilter}, null);
        resourceCollect = resourceCollect.groupBy(new String[] {"org", "costcenter"}).count("id").finish();
        return resourceCollect;
    }

    /**
     * 获取当前会计期间产生产成品的完工入库单的成本中心
     * @param orgId
     * @param periodId
     * @param appNum
     * @return
     */
    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, String appNum){
        // Audited completion output rows booked within the period, summed per org and cost center.
        // Only cost centers whose total completeqty is not zero remain, so quantities that net to
        // zero drop out.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getHasWipCompleteCenter";
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appNum);
        QFilter dateFilter = getBookDateFilter(periodId);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty", new QFilter[]{filter, dateFilter}, null);
        factDs = factDs.groupBy(new String[]{"org", "costcenter"}).sum("completeqty").finish();
        factDs = factDs.filter(" completeqty !=0");
        return factDs;
    }

    private QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", QCP.equals, periodId);
        DynamicObject period =
                QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * Builds an inclusive range on bookdate from the period's begin and end dates in bd_period.
     */
    protected QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", QCP.equals, periodId);
        DynamicObject period =
                QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        // 按记账日期落在期间内过滤
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * Builds an error text for pairs of cost center and expense item. Each pair is formatted with
     * tips, whose two %s take the cost center name and the expense item label, and added to
     * errorInfo. The returned text has one line per cost center listing all its items: for C1 with
     * items a and b the line is tips filled with C1 and "【a】,【b】". Lines are joined with \r\n, and
     * the last \r\n is cut.
     */
    protected String getCostcenterFeeTip(DataSet costdriverNullDs, String tips, Set<String> errorInfo){
        StringBuilder sb = new StringBuilder();
        Map<Long, Set<Long>> map = new HashMap<>();
        Set<Long> expenseitemSet = new HashSet<>(256);
        while (costdriverNullDs.hasNext()){
            Row row = costdriverNullDs.next();
            Long costcenter = row.getLong("costcenter");
            Long expenseitem = row.getLong("expenseitem");
            Set<Long> feeSet = map.computeIfAbsent(costcenter, (t) -> new HashSet<>());
            feeSet.add(expenseitem);
            expenseitemSet.add(expenseitem);
        }
        Map<Long, String> costcenterMap = getCostCenterMap(map.keySet());
        Map<Long, String> experMap = getFeeMap(expenseitemSet);
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            Set<Long> feeSet = entry.getValue();
            StringBuilder feeSb = new StringBuilder();
            for (Long fee : feeSet) {
                feeSb.append("【").append(experMap.get(fee)).append("】").append(",");
                String errorMsg = String.format(tips, costcenterMap.get(entry.getKey()), experMap.get(fee));
                errorInfo.add(errorMsg);
            }
            // The substring cuts the final comma of the item list, leaving "【a】,【b】" rather than
            // "【a】,【b】,".
            sb.append(String.format(tips, costcenterMap.get(entry.getKey()), feeSb.toString().substring(0, feeSb.length() - 1))).append("\r\n");
        }
        return sb.toString().substring(0, sb.length() - 2);
    }

    /**
     * Mappings from production organization to cost center in cad_centermanuorg for the param's
     * org: audited, valid now, and fixed to app number "sca".
     */
    protected DataSet getManuOrgCostcenterDs(MfgFeeAllocImportParam importDto) {
        QFilter qFilter = new QFilter("org", QCP.equals,
                importDto.getOrg());
        Date nowtime = new Date();
        qFilter.and("billstatus", QCP.equals, "C");
        qFilter.and("effectdate", "<=", nowtime);
        qFilter.and("expdate", QCP.large_than, nowtime);
        qFilter.and("appnum", QCP.equals, "sca");
        return QueryServiceHelper.queryDataSet("MfgFeeAllocBase.getManuOrgCostcenterDs",
                "cad_centermanuorg", "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray(), null);
    }

    /**
     * With multi-factory enabled, replaces each row's manuorg with the production organization
     * mapped to its cost center field and keeps every other column; otherwise ds is returned
     * unchanged. A cost center mapped under several production organizations yields one row per
     * mapping.
     */
    protected DataSet replaceManuOrgFromDs(DataSet ds, MfgFeeAllocImportParam importDto, String costcenterField){
        if (importDto.isEnableFactory()) {
            DataSet manuorgCostcenterDs = getManuOrgCostcenterDs(importDto);
            List<String> fieldNames = new ArrayList<>();
            fieldNames.addAll(Arrays.asList(ds.getRowMeta().getFieldNames()));
            fieldNames.remove("manuorg");
            ds = ds.join(manuorgCostcenterDs)
                    .on(costcenterField, "costcenterid")
                    .select(fieldNames.toArray(new String[0]), new String[]{"manuorg"})
                    .finish();
        }
        return ds;
    }

    /**
     * Returns the larger of two numeric status codes. src "2" with tar "1" gives "2"; equal codes
     * give the target. An empty source returns the target; a value that is not a number is logged
     * and the target returned.
     */
    protected String dealAllocStatus(String srcstatus, String tarstatus){
        try {
            // 原状态为空时直接取目标状态
            if(CadEmptyUtils.isEmpty(srcstatus)){
                return tarstatus;
            }
            // 取两者中较大的状态
            int tar = Integer.parseInt(tarstatus);
            int src = Integer.parseInt(srcstatus);
            if(src <= tar){
                return tarstatus;
            }else{
                return srcstatus;
            }
        }catch (Exception ex){
            logger.error("转换状态失败", ex);
            return tarstatus;
        }
    }

    protected String getPeriodName(Long periodId) {
        // Loads the period through the cache; an id with no period returns "".
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if(periodDyn != null){
            return periodDyn.getString("name");
        }
        return "";
    }
}
