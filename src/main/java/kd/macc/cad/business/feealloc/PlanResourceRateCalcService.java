/*
 * Computes planned resource rates for each accounting period and saves them as rate bills. For
 * every period it first deletes that scope's earlier rate bills. It then collects cost-center fee
 * amounts from several plan bill sources, matches them to allocation standards and sub-elements,
 * and joins them with planned resource quantities inside one AlgoX job session. The job outputs
 * one result set, which is inserted in batches as bills with resource entries, and four mismatch
 * sets, which become check details on an AllocReport saved once per period. The import parameter
 * object is the shared state: the period is set on it before each run, and every query reads org,
 * cost account, period, plan scheme and cost centers from it.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.resourcerate.function.PlanResColSubelementNullFunction;
import kd.macc.cad.algox.resourcerate.function.PlanResRateCalcFunction;
import kd.macc.cad.algox.resourcerate.function.PlanResUnitConvisionFunction;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Relies on helpers inherited from MfgFeeAllocBase, such as getPeriodName, refreshProgress,
 * getMfgAllocStd, unionDs and replaceManuOrgFromDs, to fill in period names, progress, standards
 * and unions.
 */
public class PlanResourceRateCalcService extends MfgFeeAllocBase {
    /**
     * Prefix for the algo keys passed to the query calls below; it takes the canonical name of
     * MfgFeeInnerCostcenterAllocService, so keys built from it carry that class name rather than
     * this one.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeInnerCostcenterAllocService.class.getCanonicalName();
    /**
     * The logger is also bound to MfgFeeInnerCostcenterAllocService, so log lines from this
     * service appear under that class name.
     */
    private static final Log logger = LogFactory.getLog(MfgFeeInnerCostcenterAllocService.class);
    /**
     * The 23 placeholders must stay in the same order as the Object[] built in
     * savePlanResourceRateData; adding a column means changing both places together.
     */
    private static final String INSERT_PLANRESOURCERATE_BILL_SQL =  "insert into t_cad_resourcplanrate(fid,fbillno,forgid,fcostaccountid,fmanuorgid,fperiodid,fcostcenterid,felementid,fsubelementid,famount,fcurrencyid,fresourceunit,fqty,fplanrate,fbillstatus,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fauditdate,fauditorid,fappnum,fplanschemeid) " +
            "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * One row per resource that contributed to a rate bill: fpkid is a new id, fid is the parent
     * bill id and fbasedataid is the resource id.
     */
    private static final String INSERT_PLANRESOURCE_ENTRY_SQL = "insert into t_cad_resourcplanrate_res(fpkid,fid,fbasedataid) values(?,?,?)";
    /**
     * 计划资源费率计算
     */
    public String resourceRateCalc(MfgFeeAllocImportParam dto, String progressId) {
        // totalSize is the number of periods to process; currentSize advances in the finally
        // block, so progress still moves when a period fails.
        int totalSize=dto.getCalcPeriodMap().size(),currentSize=0;
        StringBuilder msgBuilder = new StringBuilder();
        // Periods are processed one at a time, and the same dto object is reused and changed on
        // each pass.
        for(Long periodId:dto.getCalcPeriodMap().keySet()){
            boolean isError=false;
            // This must run before anything else in the loop, because the deletion, queries and
            // report below all read the period back from the dto.
            dto.setPeriod(periodId);
            String periodName = getPeriodName(periodId);
            msgBuilder.append(periodName);
            // The currency is looked up from the cost account on each pass and is written both to
            // the report and to every saved bill.
            Long currencyId = CurrencyHelper.getCurrency(dto.getCostaccount());
            refreshProgress(String.format(ResManager.loadKDString("%s计划资源费率计算","PlanResourceRateCalcService_0","macc-cad-business",new Object[0]),periodName), currentSize, totalSize,false,progressId);

            // A new report is created for each period; the arguments "9" and "sca" are passed
            // through to the helper unchanged.
            AllocReport report = AllocReportHelper.initReport(dto.getOrg(), dto.getCostaccount(), periodId, currencyId, "9", "sca");
            report.setPlanschemeId(dto.getPlanscheme());
            report.setReportType(ResManager.loadKDString("计算报告","PlanResourceRateCalcService_25","macc-cad-business",new Object[0]));
            report.setPlandata(true);
            // Any exception in one period is caught here, so the remaining periods are still
            // calculated.
            try{
                int size = periodResourceCalc(dto, report);
                msgBuilder.append(String.format(ResManager.loadKDString("生成了%s张单据。","PlanResourceRateCalcService_1","macc-cad-business",new Object[0]),size));
            }catch (Exception ex){
                logger.error("计划资源费率计算报错:",ex);
                // The failure is recorded as a check detail with a null item key and cost center
                // 0, so it shows in the report without being tied to a cost center.
                AllocReportHelper.addCheckDatail(report, null, 0L, String.format(ResManager.loadKDString("计算出现异常：%s","PlanResourceRateCalcService_2","macc-cad-business",new Object[0]),ex.getMessage()));
                isError=true;
            }finally {
                currentSize++;
                // The report is saved in finally, so a period that threw still leaves a saved
                // report that holds the exception text.
                AllocReportHelper.saveReport(report);
                // The hint to open the report is added when this period threw, or when the helper
                // left the report with status "3" after the checks were added.
                if (isError|| "3".equals(report.getStatus())){

                    msgBuilder.append(ResManager.loadKDString("计算存在异常信息，详情请点击计算报告查询。","PlanResourceRateCalcService_3","macc-cad-business",new Object[0]));
                }
            }
        }
        // Passing -1 and 0 as the counters marks the run as finished for the progress display.
        refreshProgress(ResManager.loadKDString("计划资源费率计算完成","PlanResourceRateCalcService_4","macc-cad-business",new Object[0]),-1,0,false,progressId);
        // The result joins one fragment per period: the period name, then either the bill count or
        // the exception hint, or both.
        return msgBuilder.toString();
    }

    /**
     * 计划资源费率计算
     */
    private int periodResourceCalc(MfgFeeAllocImportParam importDto, AllocReport report){
        // Existing rate bills in the same scope are removed first, so a rerun replaces the earlier
        // results instead of adding duplicates.
        delResurcePlanRate(importDto);
        // The check item "2" is registered before getFeeAllocDs runs, because that method writes
        // its standard and sub-element problems as details under "2".
        AllocReportHelper.addCheckItem(report, "2", ResManager.loadKDString("成本中心没有符合的分配标准。","PlanResourceRateCalcService_6","macc-cad-business",new Object[0]));
        // This holds fee amounts per cost center, expense item, sub-element and cost driver,
        // already limited to enabled drivers that are linked to resources.
        DataSet billAndStdDs = getFeeAllocDs(importDto, report);
        // The pairs of cost driver and resource, covering both drivers that list resources
        // directly and drivers that match by resource type.
        DataSet resourceDriverDs = getResourceCostdriver();
        // Cost center, cost driver and sub-element rows taken from the allocation standards, with
        // cost center groups expanded to their member cost centers.
        DataSet innerStdDs = getMfgAllocInnerBySubelementStd(importDto.getOrg(), "sca",  importDto.getPeriod());
        // The sub-element to element lookup has no filter; it supplies element ids and sub-element
        // numbers and names to three later joins.
        OrmInput elementDs = new OrmInput("getProCostDataSetInfo","cad_elementdetail","subelement,subelement.number subelementnum,subelement.name subelementname, element,element.number elementnum,element.name elementname",null);
        // The planned resource collection rows for this org, period, cost account, plan scheme and
        // optional cost centers.
        DataSet resourceData = getResourceDs(importDto);
        // All DataSetX steps below only describe the job; nothing runs until session.commit, and
        // results can be read only after that.
        JobSession session = AlgoX.createSession("matchPeriodByBookDate");
        DataSetX resourceDsx = session.fromInput(new DataSetInput(resourceData));
        DataSetX innerStdDsx = session.fromInput(new DataSetInput(innerStdDs));
        DataSetX resourceDriverDsx = session.fromInput(new DataSetInput(resourceDriverDs));
        DataSetX billAndStdDsx = session.fromInput(new DataSetInput(billAndStdDs));
        DataSetX elementDsx = session.fromInput(elementDs);
        //资源表与资源算子表进行关联
        resourceDsx = resourceDsx.leftJoin(resourceDriverDsx).on("resource","resource")
                .select(resourceDsx.getRowMeta().getFieldNames(),new String[]{"costdriverid"});
        //资源表与内部标准进行关联匹配，这里尽早匹配成本中心与成本驱动匹配的数据
        resourceDsx = resourceDsx.leftJoin(innerStdDsx).on("costcenter","costcenter")
                .on("costdriverid","costdriver").select(resourceDsx.getRowMeta().getFieldNames(), new String[]{"subelement"});

        // This is built from resourceDsx before the sub-element filter, so it still sees rows
        // whose sub-element did not match. PlanResColSubelementNullFunction reduces each
        // collection bill's rows, and distinct on cost center and bill number keeps one report
        // line per bill.
        DataSetX resourceNoSubelementDsx = resourceDsx.groupBy(new String[]{"resourceid"}).reduceGroup(new PlanResColSubelementNullFunction()).distinct("costcenter","billno");
        //将成本子要素为null的数据过滤掉
        resourceDsx = resourceDsx.filter("subelement>0");
        //资源表数量首先全部转化为主基本单位数量，后续按照资源单位分组合计
        resourceDsx = resourceDsx.groupBy(new String[]{"resourceunit"}).reduceGroup(new PlanResUnitConvisionFunction());
        // Rows that leave the unit conversion with a resource unit that is not positive are kept
        // aside, one per cost center and bill, for the unit check in showUnitNoChange.
        DataSetX resourceUnitDsx = resourceDsx.filter("resourceunit<=0").distinct("costcenter","billno");
        //先根据组织、制造组织、成本中心、资源、成本子要素、成本驱动、资源单位分组再合计 这里资源如果有相同的单位后面会在分组的时候进行合并
        resourceDsx = resourceDsx.filter("resourceunit>0").groupBy(new String[]{"org","manuorg","costcenter", "resource", "subelement", "costdriverid","resourceunit"}).sum("qty");
        //添加成本账簿与会计期间字段
        resourceDsx = resourceDsx.addFields(new Field[]{new Field("costaccount", DataType.LongType), new Field("period", DataType.LongType)}, new Object[]{importDto.getCostaccount(), importDto.getPeriod()});
        //分配单按照成本中心、成本子要素、成本动因寻找金额字段，按照组织。核算对象、制造组织、会计期间、成本中心、成本子要素、成本动因合计金额
        billAndStdDsx = billAndStdDsx.groupBy(new String[]{"org", "costaccount","manuorg","period", "costcenter","subelement","costdriver"}).sum("totalamount");
        //分配单关联资源表，得到每个成本中心每种资源的数量，每个成本中心每个成本动因的金额，那么就是每个资源的包含的金额
        DataSetX resultDsx = resourceDsx.join(billAndStdDsx).on("costcenter","costcenter").on("costdriverid","costdriver").on("subelement","subelement").select(new String[]{"costdriverid", "resource", "resourceunit", "qty"},billAndStdDsx.getRowMeta().getFieldNames());
        //成本中心资源有数量，没有对应的费用金额
        DataSetX resultNoFeeDsx = resourceDsx.leftJoin(billAndStdDsx).on("costcenter","costcenter").on("costdriverid","costdriver").on("subelement","subelement").select(resourceDsx.getRowMeta().getFieldNames(),new String[]{"costdriver","totalamount"}).filter("costdriver is null");
        //成本中心费用有金额，没有对应的资源数量
        DataSetX resultNoResDsx = billAndStdDsx.leftJoin(resourceDsx).on("costcenter","costcenter").on("costdriver","costdriverid").on("subelement","subelement").select(billAndStdDsx.getRowMeta().getFieldNames(),new String[]{"resource"}).filter("resource is null");
        //寻找成本子要素，显示成本子要素的编码和名称
        resultNoFeeDsx = resultNoFeeDsx.distinct("costcenter","subelement","resource").leftJoin(elementDsx).on("subelement","subelement").select(new String[]{"costcenter","resource","subelement"},new String[]{"subelementnum","subelementname"});
        resultNoResDsx = resultNoResDsx.distinct("costcenter","subelement").leftJoin(elementDsx).on("subelement","subelement").select(new String[]{"costcenter","subelement"},new String[]{"subelementnum","subelementname"});
        //根据成本子要素，寻找成本要素
        resultDsx = resultDsx.leftJoin(elementDsx).on("subelement","subelement").select(resultDsx.getRowMeta().getFieldNames(),new String[]{"element"});
        //计算费用率并保存到单据上
        resultDsx = resultDsx.addFields(new Field[]{new Field("planrate", DataType.BigDecimalType), new Field("mulresource", DataType.StringType)}, new Object[]{BigDecimal.ZERO,""});
        // One output row per org, cost account, manufacturing org, period, cost center and
        // sub-element. savePlanResourceRateData reads element, totalamount, resourceunit, qty,
        // planrate and the comma-separated mulresource from these rows.
        resultDsx = resultDsx.groupBy(new String[]{"org", "costaccount","manuorg","period", "costcenter","subelement"}).reduceGroup(new PlanResRateCalcFunction());
        // Every output must be created from its set's row meta and attached with output() before
        // commit; otherwise session.readDataSet has nothing under that id.
        DataSetOutput dataSetOutput = new DataSetOutput(resultDsx.getRowMeta());
        DataSetOutput resourceNoSubelementOutput = new DataSetOutput(resourceNoSubelementDsx.getRowMeta());
        DataSetOutput resourceUnitOutput = new DataSetOutput(resourceUnitDsx.getRowMeta());
        DataSetOutput resultNoResDsOutput = new DataSetOutput(resultNoResDsx.getRowMeta());
        DataSetOutput resultNoFeeDsOutput = new DataSetOutput(resultNoFeeDsx.getRowMeta());
        resultDsx.output(dataSetOutput);
        resourceNoSubelementDsx.output(resourceNoSubelementOutput);
        resourceUnitDsx.output(resourceUnitOutput);
        resultNoResDsx.output(resultNoResDsOutput);
        resultNoFeeDsx.output(resultNoFeeDsOutput);
        try {
            // The commit runs the whole job and waits up to 60 minutes; the timeout exceptions are
            // rethrown, so they reach the catch in resourceRateCalc and are recorded in the
            // report.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        // Results are fetched by the output ids registered above, and only now hold data.
        DataSet resultDs = session.readDataSet(dataSetOutput.getId());
        DataSet resourceNoSubelementDs = session.readDataSet(resourceNoSubelementOutput.getId());
        DataSet resourceUnitDs = session.readDataSet(resourceUnitOutput.getId());
        DataSet resultNoResDs = session.readDataSet(resultNoResDsOutput.getId());
        DataSet resultNoFeeDs = session.readDataSet(resultNoFeeDsOutput.getId());
        // The report checks are written before the bills are saved, so the mismatch details are in
        // the report even if the insert later throws.
        showResultNoRes(resultNoResDs,report);
        showResultNoFee(resultNoFeeDs,report);
        showUnitNoChange(resourceUnitDs,report);
        showResourceNoSubelementMsg(resourceNoSubelementDs,report);
        // The returned value is the number of rate bills inserted, which resourceRateCalc shows in
        // its message.
        return savePlanResourceRateData(importDto, resultDs,report.getCurrencyId());
    }

    private void showResultNoRes(DataSet resultNoResDs,AllocReport report) {
        // The check item "5" is registered with the extra argument "4" whether or not any rows
        // follow.
        AllocReportHelper.addCheckItem(report, "5", ResManager.loadKDString("成本中心费用有金额，对应的资源没有数量。","PlanResourceRateCalcService_7","macc-cad-business",new Object[0]),"4");
        String msg = ResManager.loadKDString("成本中心下成本子要素【%s】对应的资源没有数量。","PlanResourceRateCalcService_20","macc-cad-business",new Object[0]);
        // One detail per cost center and sub-element pair, with the sub-element shown as
        // number/name.
        for(Row row:resultNoResDs){
            AllocReportHelper.addCheckDatail(report, "5", row.getLong("costcenter"), String.format(msg, row.getString("subelementnum")+"/"+row.getString("subelementname")));
        }
    }

    private void showResultNoFee(DataSet resultNoFeeDs,AllocReport report) {
        // The check item "5" is registered before the empty check, and the details below are
        // written under "6".
        AllocReportHelper.addCheckItem(report,  "5",ResManager.loadKDString("成本中心费用没有金额，对应的资源有数量。","PlanResourceRateCalcService_9","macc-cad-business",new Object[0]));
        String msg = ResManager.loadKDString("成本中心下成本子要素【%1$s】对应的资源【%2$s】有数量，费用无金额。","PlanResourceRateCalcService_21","macc-cad-business",new Object[0]);
        if(resultNoFeeDs.isEmpty()){
            return;
        }
        // A copy is iterated to collect resource ids, because walking a DataSet consumes it and
        // the original is needed again in the final loop.
        DataSet resultNoFeeCopyDs = resultNoFeeDs.copy();
        Set<Long> resourceIds=new HashSet<>(10);
        for(Row row:resultNoFeeCopyDs){
            resourceIds.add(row.getLong("resource"));
        }
        // Resource numbers and names are queried in a single batch for all ids, instead of one
        // query per row.
        QFilter filter = new QFilter("id","in", resourceIds);
        DataSet ds = QueryServiceHelper.queryDataSet("resource","mpdm_resources","id,number,name", filter.toArray(), null);
        Map<Long,String> resMap=new HashMap<>(10);
        for(Row row:ds){
            // putIfAbsent keeps the first row seen for an id, so each id maps to one text.
            resMap.putIfAbsent(row.getLong("id"),String.format("%s/%s",row.getString("number"),row.getString("name")));
        }
        for(Row row:resultNoFeeDs){
            // If a resource id is missing from resMap, String.format writes the text "null" in
            // that position.
            AllocReportHelper.addCheckDatail(report, "6", row.getLong("costcenter"), String.format(msg, String.format("%s/%s",row.getString("subelementnum"),row.getString("subelementname")),resMap.get(row.getLong("resource"))));
        }
    }

    /**
     * The parameter receives the rows whose resource unit did not convert. Unlike
     * showResourceNoSubelementMsg, it returns before registering check item "4", so an empty set
     * adds no item at all.
     */
    private void showUnitNoChange(DataSet resourceNoSubelementDs,AllocReport report) {
        if(resourceNoSubelementDs.isEmpty()){
            return;
        }
        AllocReportHelper.addCheckItem(report,  "4",ResManager.loadKDString("计划资源归集单的资源单位无法转换成分。","PlanResourceRateCalcService_11","macc-cad-business",new Object[0]));
        String msg = ResManager.loadKDString("计划资源归集单【%s】对应的资源单位无法转换成【分】。","PlanResourceRateCalcService_12","macc-cad-business",new Object[0]);
        for(Row row:resourceNoSubelementDs){
            // One detail per collection bill number, tied to the bill's cost center.
            AllocReportHelper.addCheckDatail(report, "4", row.getLong("costcenter"), String.format(msg, row.getString("billno")));
        }
    }

    private void showResourceNoSubelementMsg(DataSet resourceNoSubelementDs,AllocReport report) {
        // Check item "3" is always registered, even when no rows follow.
        AllocReportHelper.addCheckItem(report,  "3",ResManager.loadKDString("成本中心对应的资源未匹配上成本子要素。","PlanResourceRateCalcService_13","macc-cad-business",new Object[0]));
        if(resourceNoSubelementDs.isEmpty()){
            return;
        }
        String msg = ResManager.loadKDString("成本中心下计划资源归集单【%s】对应的资源未匹配上成本子要素。","PlanResourceRateCalcService_22","macc-cad-business",new Object[0]);
        for(Row row:resourceNoSubelementDs){
            // One detail per collection bill number, tied to its cost center, as the set was made
            // distinct on both.
            AllocReportHelper.addCheckDatail(report, "3", row.getLong("costcenter"), String.format(msg, row.getString("billno")));
        }
    }

    /**
     * 保存计划资源费率单
     */
    private static int savePlanResourceRateData(MfgFeeAllocImportParam importDto,DataSet resDs,Long currencyId){
        // Turns each result row into one bill row plus zero or more entry rows, writes them with
        // JDBC batches on the "cal" route, and returns the count of bills written.
        int size=0;
        List<Object[]> bills = new ArrayList<>(10);
        List<Object[]> entrys = new ArrayList<>(10);
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        // The rows are counted on a copy, because count consumes the DataSet and resDs must still
        // be iterated below.
        int dataSize = resDs.copy().count("org",false);
        // One bill number is reserved per result row, and batchNumber[count] is consumed in
        // iteration order. The array length equals dataSize, so the count and the loop must see
        // the same rows.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_resourcplanrate", BusinessDataServiceHelper.newDynamicObject("cad_resourcplanrate"), RequestContext.get().getLoginOrg(), dataSize);
        int count=0;
        for(Row row:resDs){
            // The same id is used as the bill's fid and as the parent fid of its resource entries.
            Long id = ID.genLongId();
            // Bill status is "A" and the app number is "sca"; the same timestamp and user fill the
            // create, modify and audit columns.
            Object[] bill = new Object[]{id,batchNumber[count],row.getLong("org"),row.getLong("costaccount"),row.getLong("manuorg"),
                    row.getLong("period"),row.getLong("costcenter"),row.getLong("element"),
                    row.getLong("subelement"),row.getBigDecimal("totalamount"),currencyId,row.getLong("resourceunit"),row.getBigDecimal("qty"),row.getBigDecimal("planrate"),
                    "A",date,userId,date,userId,date,userId,"sca",importDto.getPlanscheme()};
            bills.add(bill);
            count++;
            // mulresource is a comma-separated list of resource ids; empty pieces are skipped, so
            // "101,102," yields two entries. A piece that is not a number makes Long.valueOf
            // throw.
            String mulresource = row.getString("mulresource");
            if(!CadEmptyUtils.isEmpty(mulresource)){
                String[] resources = mulresource.split(",");
                for(String re:resources){
                    if(!CadEmptyUtils.isEmpty(re)){
                        entrys.add(new Object[]{ID.genLongId(),id,Long.valueOf(re)});
                    }
                }
            }
            // The flush happens once more than 500 bills are held, that is at 501. Pending entries
            // are flushed together with the bills, so entries never wait for a later bill batch.
            if(bills.size()>500){
                DB.executeBatch(DBRoute.of("cal"), INSERT_PLANRESOURCERATE_BILL_SQL, bills);
                // size counts only bill rows; entry rows are not included in the returned total.
                size+=bills.size();
                bills.clear();
                if(!entrys.isEmpty()){
                    DB.executeBatch(DBRoute.of("cal"), INSERT_PLANRESOURCE_ENTRY_SQL, entrys);
                    entrys.clear();
                }
            }
        }
        // The final partial batches are written after the loop; an empty resDs writes nothing and
        // returns 0.
        if(!bills.isEmpty()){
            DB.executeBatch(DBRoute.of("cal"), INSERT_PLANRESOURCERATE_BILL_SQL, bills);
            size+=bills.size();
            bills.clear();
        }
        if(!entrys.isEmpty()){
            DB.executeBatch(DBRoute.of("cal"), INSERT_PLANRESOURCE_ENTRY_SQL, entrys);
            entrys.clear();
        }
        return size;
    }

    /**
     * 查询计划资源归集单数据
     */
    private DataSet getResourceDs(MfgFeeAllocImportParam importDto){
        // The scope matches delResurcePlanRate: an empty cost center list means no cost center
        // filter, so all cost centers of the org are read.
        QFilter filter = new QFilter("org","=", importDto.getOrg());
        filter.and("period", QCP.equals, importDto.getPeriod());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        if(!CadEmptyUtils.isEmpty(importDto.getCostCenterIds())){
            filter.and(new QFilter("costcenter", QCP.in, importDto.getCostCenterIds()));
        }
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        // The collection bill id is aliased as resourceid, and PlanResColSubelementNullFunction
        // groups by that column.
        return QueryServiceHelper.queryDataSet("planresource","cad_planresource","org,id as resourceid,billno,manuorg,costcenter,resource,resourceunit,qty", filter.toArray(),null);
    }

    /**
     * 查询关联资源的成本动因数据
     */
    private DataSet getResourceCostdriver(){
        // Only cost drivers that are not complex, are linked to resources and have allocation
        // class COSTOBJECT in the "sca" app are considered; resource.fbasedataid returns one row
        // per selected resource.
        QFilter filter = new QFilter("appnum", QCP.equals, "sca");
        String algoKey = "kd.macc.cad.algox.resourcerate.helper.PlanResourceRateImportHelper#getPlanFeeDs#getResourceInfo";
        filter.and("islinkresource", QCP.equals, true);
        filter.and("iscomplexcd",QCP.equals,false);
        filter.and("allocclass", QCP.equals, "COSTOBJECT");
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id costdriverid,matchpattern,resource.fbasedataid resource,resourcetype", filter.toArray(), null);
        // 取出所有指定资源的成本动因
        DataSet resourceDs = resourceDriver.filter("matchpattern = 'resource'").select("costdriverid,resource");
        // 取出按资源类型匹配的成本动因
        DataSet resourcetype = resourceDriver.filter("matchpattern = 'resourcetype'").select("costdriverid,resource,resourcetype");

        // 多选的资源类型拆分成单行
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Row row : resourcetype) {
            String resourcetype1=row.getString("resourcetype");
            // resourcetype holds several codes separated by commas; each non-empty code becomes
            // its own row, so "A,C" produces two rows for the same driver.
            String[] split = resourcetype1.split(",");
            for(String str:split){
                if(!kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(str)){
                    // The whole row is copied value by value, and then only the resourcetype slot
                    // is overwritten with the single code.
                    Object[] rowData = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        Object val = row.get(i);
                        rowData[i] = val;
                    }
                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }
        // The codes A to E are mapped to the resource entity names listed here. Any other code
        // becomes null and drops out at the inner join below.
        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta).select("costdriverid,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype");
        // All resources are read without a filter, one row per entry with its item class type, so
        // that types can be expanded to resource ids.
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        // The inner join gives one row per resource whose item class type equals the driver's
        // mapped type, so a type-based driver is expanded to every resource of that type.
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype")
                .select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid"}).finish();
        // The resource column from the driver is dropped and replaced by the matched resource id,
        // so both sets share the layout costdriverid,resource.
        resourcetype = resourcetype.select("costdriverid,resourceid resource");
        // 合并指定资源与按资源类型匹配的资源
        resourceDs = resourceDs.union(resourcetype).distinct();
        return resourceDs;
    }

    /**
     * 删除计划资源费率单
     */
    private int delResurcePlanRate(MfgFeeAllocImportParam importDto){
        QFilter filter = new QFilter("org","=", importDto.getOrg());
        filter.and(new QFilter("costaccount","=",importDto.getCostaccount()));
        // The period is passed to "in" as a single value, so only the current period's bills are
        // selected.
        filter.and(new QFilter("period","in", importDto.getPeriod()));
        if(!CadEmptyUtils.isEmpty(importDto.getCostCenterIds())){
            filter.and(new QFilter("costcenter", QCP.in, importDto.getCostCenterIds()));
        }
        filter.and("planscheme",QCP.equals,importDto.getPlanscheme());
        // Only ids are read; the actual removal goes through DeleteServiceHelper with the entity
        // metadata, rather than through direct SQL.
        DataSet delBillDs = QueryServiceHelper.queryDataSet("querydeletbill", "cad_resourcplanrate", "id", filter.toArray(), null);
        List<Long> delIds=new ArrayList<>();
        for(Row delBill:delBillDs){
            delIds.add(delBill.getLong("id"));
        }
        if(!delIds.isEmpty()){
            MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_resourcplanrate");
            DeleteServiceHelper.delete(dt, delIds.toArray());
        }
        // The number of deleted bills is returned, but periodResourceCalc does not use it.
        return delIds.size();
    }

    /**
     * 取成本中心费用数据
     */
    public DataSet getFeeAllocDs(MfgFeeAllocImportParam dto, AllocReport report) {
        // Fees from upstream bills that no basic-production standard covers are combined with fees
        // from confirmed basic allocation bills, then summed per cost center and expense item.
        DataSet ds = null;
        long time = System.currentTimeMillis();
        DataSet upDs = getDsFromUp(dto);
        DataSet basicDs = getDsFromBasic(dto);
        logger.info("计划资源费率引入查询来源结果集耗时：{}ms", (System.currentTimeMillis() - time));
        ds = DataSetUtils.union(upDs,basicDs);
        // The type column is dropped in this grouping, so amounts of the same expense item from
        // different sources are added together.
        ds = ds.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"}).sum("totalamount").finish();
        // Cost centers with more than one standard are reported once each, as the ids are first
        // put into a Set. The calculation still continues for them.
        DataSet isMulStandDs = this.getMulStandOnCostCenter(dto.getAppnum(), dto.getOrg(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(), "sca_overheadallotcost",dto.getPeriod());
        if (!isMulStandDs.isEmpty()) {
            String tip = ResManager.loadKDString("同一个成本中心下维护了多个分配标准。", "PlanResourceRateCalcService_15","macc-cad-business",new Object[0]);
            Set<Long> costCenterIds = new HashSet<>(16);
            for (Row row : isMulStandDs) {
                costCenterIds.add(row.getLong("costcenter"));
            }
            for (Long costcenterId : costCenterIds) {
                AllocReportHelper.addCheckDatail(report, "2", costcenterId, tip);
            }
        }
        // Each fee row receives its cost driver and driver flags; rows with no standard keep a
        // null costdriver.
        DataSet billAndStdDs = costcenterMatchStd(ds, dto.getOrg(),dto.getAppnum(),dto.getPeriod());
        // Rows without a driver are split by whether their expense item maps to a sub-element, so
        // the report can tell a missing mapping from a missing standard.
        DataSet costdriverNullDs = billAndStdDs.copy().filter("costdriver is null");//分配标准为空
        if (!costdriverNullDs.isEmpty()) {
            DataSet feeSubelementDs = getFeeAndSubElementDs(dto.getOrg(), dto.getAppnum());
            costdriverNullDs = costdriverNullDs.leftJoin(feeSubelementDs).on("expenseitem", "expenseitem")
                    .select(costdriverNullDs.getRowMeta().getFieldNames(), new String[]{"subelement"}).finish();
            DataSet subElementDriverNullDs = costdriverNullDs.filter("subelement is null");//未配置成本子要素
            DataSet expenseDriverNullDs = costdriverNullDs.filter("subelement is not null");//成本中心内未维护分配标准
            if (!subElementDriverNullDs.isEmpty()) {
                String tips = ResManager.loadKDString("【%1$s】下%2$s没有在成本子要素与费用项目关系表维护对应的成本子要素。", "PlanResourceRateCalcService_24","macc-cad-business",new Object[0]);
                getCostcenterFeeTip(subElementDriverNullDs, tips, report);
            }
            if (!expenseDriverNullDs.isEmpty()) {
                String tips = ResManager.loadKDString("【%1$s】下%2$s未维护分配标准，请检查成本中心内分配标准。", "PlanResourceRateCalcService_17","macc-cad-business",new Object[0]);
                getCostcenterFeeTip(expenseDriverNullDs, tips, report);
            }
        }
        billAndStdDs = billAndStdDs.filter("costdriver is not null");//标准不为空的数据
        // Rows whose driver is disabled or whose status is 'A' or 'B' are reported so the standard
        // can be maintained again.
        DataSet costdriverNotEnableDs = billAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
        if (!costdriverNotEnableDs.isEmpty()) {
            String tips = ResManager.loadKDString("【%1$s】下%2$s需要重新维护对应的分配标准。", "PlanResourceRateCalcService_18","macc-cad-business",new Object[0]);
            getCostcenterFeeTip(costdriverNotEnableDs, tips, report);
        }
        // Only enabled drivers with status 'C' that are linked to resources pass. Rows with any
        // other status or link flag are dropped without a report line.
        billAndStdDs = billAndStdDs.filter("costdriverenable<>'0' and costdriverstatus='C' and islinkresource=true");
        DataSet feeSubelementDs = getFeeAndSubElementDs(dto.getOrg(), dto.getAppnum());
        // The sub-element mapping is joined by expense item, and an expense item with no mapping
        // leaves element and subelement null.
        billAndStdDs = billAndStdDs.leftJoin(feeSubelementDs).on("expenseitem", "expenseitem")
                .select(billAndStdDs.getRowMeta().getFieldNames(), new String[]{"element", "subelement"}).finish();
        // The check covers both a null and a 0 sub-element, matching the subelement>0 filter
        // below, so every dropped row is reported.
        DataSet elementNullDs = billAndStdDs.copy().filter("subelement is null or subelement=0");
        if(!elementNullDs.isEmpty()){
            getFeeTip(elementNullDs,report);
        }
        billAndStdDs = billAndStdDs.filter("subelement>0");
        // The elapsed time is measured from the start of the method, so it includes every step
        // above, not only the queries.
        logger.info("成本中心内分配单引入查询结果集耗时：{}ms", (System.currentTimeMillis() - time));
        return billAndStdDs;
    }

    /**
     * Consumes the given DataSet, groups expense items by cost center, resolves both kinds of
     * names in one lookup each, and adds one detail under "2" per cost center and expense item
     * pair.
     */
    protected void getCostcenterFeeTip(DataSet costdriverNullDs, String tips,AllocReport report){
        Map<Long, Set<Long>> map = new HashMap<>();
        Set<Long> expenseitemSet=new HashSet<>(256);
        while (costdriverNullDs.hasNext()) {
            Row row = costdriverNullDs.next();
            Long costcenter = row.getLong("costcenter");
            Long expenseitem = row.getLong("expenseitem");
            Set<Long> feeSet = map.computeIfAbsent(costcenter, t->new HashSet<>());
            feeSet.add(expenseitem);
            expenseitemSet.add(expenseitem);
        }
        Map<Long, String> costcenterMap = getCostCenterMap(map.keySet());
        Map<Long, String> experMap = getFeeMap(expenseitemSet);
        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            Set<Long> feeSet = entry.getValue();
            StringBuilder feeSb = new StringBuilder();
            for (Long fee : feeSet) {
                feeSb.append("【" + experMap.get(fee) + "】").append(",");
                // The message gets the cost center name first and the expense item name second, in
                // the order the %1$s and %2$s placeholders expect.
                String errorMsg = String.format(tips, costcenterMap.get(entry.getKey()), experMap.get(fee));
                AllocReportHelper.addCheckDatail(report, "2", entry.getKey(), errorMsg);
            }
        }
    }

    private DataSet getFeeAndSubElementDs(Long orgId, String appnum) {
        // The mapping of expense item to sub-element and element for this org and app;
        // getFeeAllocDs queries it twice, once per branch.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appnum);
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + "#getFeeAndSubElementDs",
                "cad_subelementexpense",
                "element,subelement,expenseitem",
                filter.toArray(), null);
    }
    /**
     * 根据查询条件，获取费用分配单ID
     *
     * @param dto
     * @param allocStatus
     * @return
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam dto, String allocStatus) {
        // Collects fee allocation bill ids for the given allocation status, plan scheme and scope.
        // The manufacturing org filter is added only when factory mode is enabled.
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", dto.getOrg());
        filter.and("costaccount", "=", dto.getCostaccount());
        filter.and("period", "=", dto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);
        if (dto.isEnableFactory()) {
            filter.and("manuorg", "in", dto.getManuorg());
        }
        filter.and("appnum", "=", dto.getAppnum());
        filter.and("planscheme",QCP.equals,dto.getPlanscheme());
        DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_mfgfeeallocco", "id",   new QFilter[]{filter}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is id, the only selected field.
                ids.add(row.getLong(0));
            }
        } finally {
            // The DataSet is closed in finally so its resources are released even if reading a row
            // fails.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return ids;
    }
    /**
     * 费用匹配成本中心标准、无标准处理
     *
     * @param ds     数据
     * @param orgId  组织id
     * @param appnum 所属应用
     * @return 数据
     */
    private DataSet costcenterMatchStd(DataSet ds, Long orgId, String appnum,Long periodId) {
        // Standards with costcenter 0 apply to a whole org and manufacturing org, and those with
        // costcenter > 0 apply to one cost center. A fee row uses the specific standard when its
        // cost center has one, and the general standard otherwise.
        DataSet stdDs = getMfgAllocInnerStd(orgId, appnum,periodId);
        DataSet stdNotCostcenterDs = stdDs.copy().filter("costcenter=0");
        DataSet stdCostcenterDs = stdDs.filter("costcenter>0");
        Set<Long> costcenterIds = new HashSet<>(16);
        // The cost center ids are read from a copy, so ds can still be filtered and joined
        // afterwards.
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            costcenterIds.add(dsCopyDs.next().getLong("costcenter"));
        }
        Set<Long> setStdCostcenterIds = new HashSet<>();
        DataSet stdCostcenterCopyDs = stdCostcenterDs.copy();
        while (stdCostcenterCopyDs.hasNext()) {
            Long costcneterId = stdCostcenterCopyDs.next().getLong("costcenter");
            if (costcenterIds.contains(costcneterId)) {
                setStdCostcenterIds.add(costcneterId);
            }
        }
        // For example, with fee cost centers 11 and 12 and a specific standard only for 11, ids is
        // "11": cost center 11 joins on cost center as well, and 12 falls back to the general
        // standards.
        if (!setStdCostcenterIds.isEmpty()) {
            String ids = getIdWithSplitStr(setStdCostcenterIds);
            DataSet hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
            DataSet notStdDs = ds.filter(String.format("costcenter not in(%s)", ids));
            hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter").on("expenseitem", "expenseitem")
                    .select(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount"}, new String[]{"expenseitem expenseitemstd", "costdriver", "costdriverstatus","costdriverenable","islinkresource"}).finish();

            // If every fee cost center has a specific standard, the fallback join is skipped.
            if (notStdDs.isEmpty()) {
                return hasStdDs;
            }
            notStdDs = notStdDs.leftJoin(stdNotCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("expenseitem", "expenseitem").select(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount"}, new String[]{"expenseitem expenseitemstd", "costdriver", "costdriverstatus","costdriverenable","islinkresource"}).finish();
            return hasStdDs.union(notStdDs);
        } else {
            // With no specific standards matched, all fee rows join against the general standards
            // by org, manufacturing org and expense item.
            return ds.leftJoin(stdNotCostcenterDs).on("org", "org").on("manuorg", "manuorg").on("expenseitem", "expenseitem").select(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount"}, new String[]{"expenseitem expenseitemstd", "costdriver", "costdriverstatus","costdriverenable","islinkresource"}).finish();
        }
    }
    /**
     * 获取成本中心标准
     *
     * @param orgId  组织id
     * @param appnum 所属应用
     * @return 成本中心下成本子要素和分配标准对应关系集
     */
    public DataSet getMfgAllocInnerBySubelementStd(Long orgId, String appnum,Long periodId) {
        // Reads standards with bill status "C" for the org and app, at the level of sub-element
        // and cost driver; rows with isexpense true are left out.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgAllocInnerStd()";
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", appnum);
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost", "org,manuorg,costcenter,costcentergroup,issender,isexpense,allocmold,entryentity.expenseitem expenseitem,entryentity.subelement subelement ,entryentity.costdriver costdriver,entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,entryentity.costdriver.isrelatedwork isrelatedwork,entryentity.costdriver.islinkresource islinkresource,entryentity.costdriver.unit unit", filter.toArray(), null);
        // Cost center groups are resolved through getCostCenterGroupDs for this org and period,
        // giving the member cost centers of each group id.
        DataSet costCenterGroup = this.getCostCenterGroupDs(orgId,periodId);
        //选择发送成本中心-单成本中心
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").select("org,manuorg,costcenter,allocmold,subelement,costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit");
        //未选择发送成本中心-成本中心组
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").select("org,manuorg,costcentergroup,allocmold,subelement,costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit");
        //关联获取成本中心组下的成本中心
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement.getRowMeta().getFieldNames(),new String[]{"costcenter"}).finish();
        // Direct and group-expanded rows share the same columns after the select above, which the
        // union needs.
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
        return costCenterSubElement;
    }
    /**
     * 根据集合对象，获取使用逗号分隔的字符串
     *
     * @param ids
     * @return
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        // Builds a comma list for an inline filter such as "costcenter in(11,12)". An empty
        // collection makes substring(0, -1) throw, so callers must pass at least one id, as
        // costcenterMatchStd does.
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }
    /**
     * Reports each distinct expense item once, with cost center 0, because the sub-element mapping
     * is missing for the item as a whole.
     */
    private void getFeeTip(DataSet costdriverNullDs, AllocReport report){
        String tips = ResManager.loadKDString("%s没有在成本子要素与费用项目关系表维护对应的成本子要素。", "PlanResourceRateCalcService_19","macc-cad-business",new Object[0]);
        Set<Long> expenseitemSet=new HashSet<>(16);
        while (costdriverNullDs.hasNext()) {
            Row row = costdriverNullDs.next();
            expenseitemSet.add(row.getLong("expenseitem"));
        }
        Map<Long, String> experMap = getFeeMap(expenseitemSet);
        for (Long expenseitem : expenseitemSet) {
            AllocReportHelper.addCheckDatail(report, "2", 0L, String.format(tips, experMap.get(expenseitem)));
        }
    }
    /**
     * 查询计划费用单数据
     */
    private DataSet getMfgCollocBills(MfgFeeAllocImportParam dto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgCollocBills()";
        // The base filter comes from the inherited getImportParamFilter using the costcenter
        // field, and is narrowed to basic-production allocation.
        QFilter filter = getImportParamFilter(dto, "costcenter");
        filter.and("allocmold", "=", MfgFeeAllocTypeEnum.BASIXPROD.getValue());

        // Constant columns such as 'feebill' type and 0 for cost object, material and product
        // group give these rows a layout shared with the other fee sources.
        return QueryServiceHelper.queryDataSet(algoKey,"cad_planfeebill", "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem,0L as productgroup,totalamount,currency,currency.amtprecision amtprecision,'feebill' type, 0L costobject,0L material", filter.toArray(),null);

    }
    /**
     * 汇总上游费用单据，过滤出无基本生产分配标准的费用
     *
     * @param importDto 引入参数对象
     * @return 过滤后的费用数据
     */
    private DataSet getDsFromUp(MfgFeeAllocImportParam importDto) {
        // Plan fee bills, non-production bills and auxiliary allocation bills are unioned, then
        // summed per cost center, expense item and source type.
        DataSet ds = getMfgCollocBills(importDto);
        DataSet nonDs = getNonProdBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD); //非生产费用

        ds = unionDs(ds, nonDs);

        DataSet auxComDs = getAuxComProdBill(importDto);   //辅助生产分配单
        ds = unionDs(ds, auxComDs);

        ds = ds.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "type"}).sum("totalamount").finish();

        //按成本中心替换制造组织
        ds = replaceManuOrgFromDs(ds, importDto, "costcenter");

        DataSet basicBillAndStdDs = null;
        // The branch below runs only when replaceManuOrgFromDs returns a non-null set; otherwise
        // that result is returned as is.
        if (ds != null) {

            DataSet stdDs = this.getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(), importDto.getAppnum(), importDto.getPeriod());   //基本生产分配标准
             // Grouping reduces the standards to one row per org, manufacturing org, cost center
             // and execution condition.
             stdDs = stdDs.groupBy(new String[]{"org", "manuorg", "costcenter","execondition"}).finish();
            DataSet hasProductDs=getHasInputCostenterDs(importDto.getOrg(),importDto.getPeriod(),importDto.getAppnum());
            DataSet hasWipCompleteDs = getHasWipCompleteCenter(importDto.getOrg(),importDto.getPeriod(),importDto.getAppnum());
            stdDs = stdDs.leftJoin(hasProductDs).on("costcenter","costcenter").select(stdDs.getRowMeta().getFieldNames(),new String[]{"id as countId"}).finish();
            stdDs = stdDs.leftJoin(hasWipCompleteDs).on("costcenter","costcenter").select(stdDs.getRowMeta().getFieldNames(),new String[]{"completeqty"}).finish();
            // A standard applies when it has no condition, or when its NO_WORK condition holds
            // because the cost center has no input row, or its NO_COM condition holds because the
            // cost center has no completion quantity.
            DataSet noExeConditionDs = stdDs.filter("execondition == '' or execondition is null");
            DataSet hasExeConditionDs = stdDs.filter("(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
            stdDs = noExeConditionDs.union(hasExeConditionDs);
            //费用单匹配标准单，得到的结果为费用无对应标准
            basicBillAndStdDs = ds.leftJoin(stdDs)
                    .on("org", "org")
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .select(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "type", "totalamount"}, new String[]{"costcenter costcenterstd"}).finish().filter("costcenterstd is null").select(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "type", "totalamount"});
            return basicBillAndStdDs;
        }
        return ds;
    }
    /**
     * 汇总计划基本生产分配单的费用数据
     *
     * @param importDto 引入参数对象
     * @return 费用数据
     */
    private DataSet getDsFromBasic(MfgFeeAllocImportParam importDto) {
        DataSet ds = null;
        // Confirmed basic allocation bills with source types "A" and "B" are combined and summed
        // per cost center, expense item and type.
        ds = getBasicCommonProdBill(importDto);
        DataSet auxDs = getBasicAuxProdBill(importDto);
        ds = unionDs(ds,auxDs);
        ds = ds.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "type"}).sum("totalamount").finish();
        //按成本中心替换制造组织
        return replaceManuOrgFromDs(ds,importDto,"costcenter");
    }

    /**
     * 查询已确认的计划辅助生产费用分配单数据
     *
     * @param importDto 引入参数对象
     * @return 基础数据
     */

    public DataSet getAuxComProdBill(MfgFeeAllocImportParam importDto) {
        // Confirmed auxiliary allocation lines at the sub-entry level, limited to sub cost centers
        // with orgduty 4. The cost center list filter is applied only when factory mode is
        // enabled.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        if (importDto.isEnableFactory()) {
            filter.and("comentity.comsubentity.subcostcenter", QCP.in, importDto.getCostCenterIds());
        }
        filter.and("allocstatus", QCP.equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("comentity.comsubentity.subcostcenter.orgduty", QCP.equals, 4L);
        // For allocation methods 'mutual' and 'algebra' the amount comes from suboutamt, and for
        // every other method from subamt.
        String selectFields = "id,billno,org,costaccount,manuorg,period,comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subexpenseitem expenseitem,case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt else comentity.comsubentity.subamt end totalamount,currency,currency.amtprecision amtprecision,'aux' type,0 costobject,0 material,0 productgroup";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_planauxprodalloc", selectFields, filter.toArray(),null);
    }

    /**
     * 查询已确认的计划基本生产分配单（来源单据类型A）数据
     *
     * @param importDto 引入参数对象
     * @return 基础数据
     */
    public DataSet getBasicCommonProdBill(MfgFeeAllocImportParam importDto) {
        // Reads the entry-level cost center, expense item and amount from confirmed basic
        // allocation bills whose source bill type is "A", limited to cost centers with orgduty 4.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org",QCP.equals,importDto.getOrg());
        filter.and("costaccount",QCP.equals,importDto.getCostaccount());
        filter.and("period",QCP.equals,importDto.getPeriod());
        filter.and("planscheme",QCP.equals, importDto.getPlanscheme());
        if(importDto.isEnableFactory() == true ){
            filter.and("entryentity.entrycostcenter", QCP.in, importDto.getCostCenterIds());
        }
        filter.and("allocstatus",QCP.equals,ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("srcbilltype",QCP.equals,"A");
        filter.and("entryentity.entrycostcenter.orgduty",QCP.equals, 4L);
        String selectFields = "id,org,costaccount,manuorg,period,entryentity.entrycostcenter costcenter,entryentity.entryexpenseitem expenseitem,entryentity.entryamount totalamount,'basic' type";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_planbasicalloc", selectFields, filter.toArray(),null);
    }
    /**
     * 查询已确认的计划基本生产分配单（来源单据类型B）数据
     *
     * @param importDto 引入参数对象
     * @return 基础数据
     */
    public DataSet getBasicAuxProdBill(MfgFeeAllocImportParam importDto) {
        // For source bill type "B" the rows come from the comsubentity sub-entry, and the expense
        // item is taken from subcomexpenseitem instead of the entry fields.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org",QCP.equals,importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        filter.and("planscheme", QCP.equals,importDto.getPlanscheme());
        if(importDto.isEnableFactory() == true ){
            filter.and("comentity.comsubentity.subcostcenter", QCP.in, importDto.getCostCenterIds());
        }
        filter.and("allocstatus",QCP.equals,ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("srcbilltype",QCP.equals,"B");
        filter.and("comentity.comsubentity.subcostcenter.orgduty",QCP.equals, 4L);
        String selectFields = "id,org,costaccount,manuorg,period,comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subcomexpenseitem expenseitem,comentity.comsubentity.subamt totalamount,'basic_aux' type";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_planbasicalloc", selectFields, filter.toArray(),null);
    }

}
