/*
 * Tests for the data-collection import steps of settlement, run against a fixture that is loaded
 * from a JSON resource into a freshly reset database before each test. A test either runs one step
 * plug-in through exec with a fixed context, dispatches a whole settle task, or builds the
 * collection-config engine through transfer and inspects the bills it returns. It then reads the
 * target tables back through rows as slash-joined strings and checks the linked collection report
 * with assertColReport. Tests that change the fixture with HostRunner.load, delete rows or call
 * map do so before the run, because every run reads the saved data.
 */
package kd.macc.cad.business.settle.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * The data-collection import steps: each task calls the cad service by name, the service runs the collection-config
 * engine on /data/collect-import.json and writes the target bills and a cad_colreport the step links to.
 */
public class DataSysImportTaskTest {

    /**
     * Runs before every test: the reset comes first so that bills, cost objects and collection
     * reports saved by one test never reach the next.
     */
    @Before
    public void load() throws Exception {
        Database.reset();
        // A missing resource makes getResourceAsStream return null, and the test then fails at
        // readAllBytes. Try-with-resources closes the stream.
        try (InputStream in = getClass().getResourceAsStream("/data/collect-import.json")) {
            // The bytes are decoded as UTF-8 so that the Chinese captions and messages in the
            // fixture compare equal to the literals asserted below.
            HostRunner.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** The step plug-in run with the context the engine gives it (org 100, book 201, period 301, sca). */
    private static CalcSettleResult exec(AbstractSettleTask task) {
        // The ids must match the fixture: org 100, cost account 201 and period 301. Every expected
        // row and count in these tests depends on them.
        CalcSettleContext context = new CalcSettleContext();
        context.setOrgId(100L);
        context.setCostaccountId(201L);
        context.setPeriodId(301L);
        context.setAppnum("sca");
        task.setContext(context);
        // doExecute runs on the calling thread, so the step's bills and report are saved before
        // exec returns and can be queried at once.
        return task.doExecute();
    }

    /**
     * Flattens each row to "v1/v2/..." so that a whole table can be compared with one
     * assertEquals. The null filter reads every row, and the order keeps the comparison
     * deterministic.
     */
    private static List<String> rows(String entity, String fields, String order) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, order)) {
            StringBuilder s = new StringBuilder();
            for (String f : fields.split(",")) {
                // Reads each value by the alias after the last space, so "entryentity.qty qty"
                // reads "qty". With no space, lastIndexOf gives -1, +1 gives 0, and "probill" is
                // used whole.
                String name = f.trim().substring(f.trim().lastIndexOf(' ') + 1);
                Object v = row.get(name);
                // stripTrailingZeros().toPlainString() turns 10.00 into "10" and 12.50 into
                // "12.5". Dates keep only the day. Null prints "null" through String.valueOf.
                s.append(s.length() == 0 ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                        : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : String.valueOf(v));
            }
            out.add(s.toString());
        }
        return out;
    }

    /** Adds a field-mapping row (target field, source field or fixed value) to a collection config of the data file. */
    private static void map(long configId, String costField, String sourceField, String selectValue, Long sourceData) {
        // The config is loaded, given one new mapping row and saved, so a later run that loads it
        // sees the row. selectValue "0" takes sourceField, "1" a formula and "2" the fixed
        // base-data id sourceData.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "cad_costcollectconfig");
        DynamicObject row = config.getDynamicObjectCollection("fieldmapentity").addNew();
        row.set("costfield", costField);
        row.set("sourcefield", sourceField);
        row.set("selectvalue", selectValue);
        row.set("sourcedata", sourceData);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /** The target bills the collection-config engine makes of the period's sources for cost centres 1001/1002. */
    private static List<DynamicObject> transfer(String targetEntity, String appnum) {
        // Uses the same org, account and period as exec, for cost centres 1001 and 1002 only.
        List<Long> centers = Arrays.asList(1001L, 1002L);
        CollConfigEngine engine = CollConfigEngine.buildEngine(100L, 201L, 301L, null, centers.toArray(new Long[0]),
                targetEntity, CostObjectHelper.getCostObjectRulesMap(100L, centers), appnum);
        List<DynamicObject> bills = new ArrayList<>();
        // Bills are grouped per config and per source, so the nested map values are flattened into
        // one list.
        engine.getTargetDynamicObject(new CollectReport(), null, null).getConfigSrcAndTargetBillMap().values()
                .forEach(m -> bills.addAll(m.values()));
        return bills;
    }

    /** The result links the collection report, which holds the result type and message and per config the counts. */
    private static void assertColReport(CalcSettleResult result, String status, String type, String counts) {
        // The status check uses the remark as its failure message, so a failing run shows why it
        // stopped.
        assertEquals(result.getRemarkTag(), status, result.getStatus());
        // The report is read with no filter, which presumes that this run's report is the only
        // one.
        DynamicObject report = QueryServiceHelper.queryOne("cad_colreport", "id,type,msg,targetentity", null);
        // The first jump page must open cad_colreport at this report's id (param "pkId").
        assertEquals("cad_colreport", result.getJumpPages().get(0).getSourcepage());
        assertEquals(report.getLong("id"), result.getJumpPages().get(0).getParam().get("pkId"));
        assertEquals(type, report.getString("type"));
        assertEquals(result.getRemarkTag(), report.getString("msg"));
        // Each report entry gives "srccount/newcount", and entries are joined by commas. A report
        // whose entry fields come back null prints "null/null", as the no-config test expects.
        assertEquals(counts, String.join(",", rows("cad_colreport", "entryentity.srccount srccount,entryentity.newcount newcount", "id")));
    }

    /**
     * Runs the step through the settle engine rather than exec. 801 is the settle report whose
     * sub-entry records the step's outcome.
     */
    @Test
    public void costObjectImportStepCollectsTheAuditedMappedRowsOfThePeriod() throws Exception {
        CalcSettleEngine.dispatchTask(801L, 0L, "1", null);
        // The dispatched task runs on pooled threads. Waiting for them to go idle makes sure the
        // status, remark and report exist before they are read.
        ThreadPools.awaitIdle();
        String sub = "entryentity.subentryentity.";
        DynamicObject step = QueryServiceHelper.queryOne("cad_settlereport", sub + "substatus substatus," + sub
                + "remark_tag remarktag," + sub + "jumpparam_tag pages", new QFilter("id", "=", 801L).toArray());
        assertEquals(step.getString("remarktag"), "40", step.getString("substatus"));
        // Expected remark: 2 bills added from 2 source rows.
        assertEquals("引入成功：新增2条，源单行2条。", step.getString("remarktag"));
        long reportId = QueryServiceHelper.queryOne("cad_colreport", "id", null).getLong("id");
        // The jump parameters are stored as a JSON string, so the report id is matched as text.
        assertTrue(step.getString("pages"), step.getString("pages").contains("\"pkId\":" + reportId));
        // MO1 rows of workshops 110/120 (cost centres 1001/1002); not workshop 130 (no cost centre), the producttype B
        // row (config filter), the draft MO2 nor MO3 of December
        assertEquals("[300101/100/1001/4001/C/51/MO1/A/2026-11-05, 300102/100/1002/4002/C/51/MO1/A/2026-11-05]", rows("cad_costobject",
                "probill,org,costcenter,material,billstatus,collconfig,srcbillnumber,producttype,bookdate", "probill").toString());
    }

    @Test
    public void plannedOutputImportTakesQuantitiesAndNumbersFromTheOrderRows() {
        // The three order rows of MO1 give three planned-output bills. Each bill carries the order
        // entry and header ids, the cost centre, the material and the quantity.
        CalcSettleResult result = exec(new PlanSysImportTask());
        assertColReport(result, "40", "success", "3/3");
        assertEquals("[300101/3001/1001/4001/10/MO1-1/100/C/10, 300102/3001/1002/4002/5/MO1-2/100/C/10, "
                + "300104/3001/1001/4002/3/MO1-4/100/C/10]", rows("cad_plannedoutputbill",
                "sourcebillentry,sourcebill,costcenter,material,qty,billno,accountorg,billstatus,source", "sourcebillentry").toString());
    }

    @Test
    public void completionImportWritesEntryRowsAndThePriceDate() {
        // One completion row gives one bill. The row's material and quantity go onto the bill's
        // entry.
        CalcSettleResult result = exec(new FactnedOutputSysImportTask());
        assertColReport(result, "40", "success", "1/1");
        assertEquals("[310101/1001/4001/8/IN1-1-10101/100/CONFIG/2026-11-21]", rows("cad_factnedoutputbill",
                "sourcebillentry,costcenter,entryentity.material material,entryentity.qty qty,billno,org,completetype,srcauditdate",
                "sourcebillentry").toString());
    }

    @Test
    public void resourceUseImportMapsTheWorkCentreToItsCostCentre() {
        // Work centre rows are resolved to their cost centre (1001 here). 12.5 shows that the
        // fractional hours survive the round trip.
        CalcSettleResult result = exec(new ResourceUseSysImportTask());
        assertColReport(result, "40", "success", "1/1");
        assertEquals("[320101/3201/1001/5001/4001/12.5/RP1-1-/CONFIG]", rows("sca_resourceuse",
                "srcentryid,srcbillid,costcenter,resource,entryentity.material material,entryentity.facthour facthour,billno,source",
                "srcentryid").toString());
    }

    @Test
    public void materialUseImportWritesOneBillPerIssueRow() {
        // Two issue rows give two bills, one per row, each with its own cost centre.
        CalcSettleResult result = exec(new MatUseSysImportTask());
        assertColReport(result, "40", "success", "2/2");
        assertEquals("[330101/3301/1002/4002/20/PK1-1/CONFIG, 330102/3301/1001/4002/4/PK1-2/CONFIG]", rows("sca_matusecollect",
                "entryentity.sourcebillentryid srcrow,sourcebillid,costcenter,entryentity.material material,entryentity.qty qty,billno,source",
                "entryentity.sourcebillentryid").toString());
    }

    @Test
    public void importIsRefusedWithoutAddRightAndAsksForConfirmationWhenNothingIsNew() {
        // Removing permission row 91 takes away the right to add cost objects. The step must then
        // stop with status 50 and the permission message, and write no collection report.
        DeleteServiceHelper.delete("perm_userperm", new QFilter("id", "=", 91L).toArray());
        CalcSettleResult result = exec(new CostobjectSysImportTask());
        assertEquals("50", result.getStatus());
        assertEquals("无“成本核算对象”的“新增”权限，请联系管理员。", result.getRemark());
        assertEquals(0, QueryServiceHelper.query("cad_colreport", "id", null).size());

        // Restores the deleted permission row with its permission item exactly as it stands.
        HostRunner.load(JSON.parseObject("{perm_userperm:[{id:91,user:1,org:100,app:'sca',entity:'cad_costobject',permitem:'47156aff000000ac'}]}"));
        // The first run after restoring succeeds. The second finds both source rows already
        // collected and asks for confirmation (status 70). The cost object count staying at 2
        // shows that nothing was duplicated.
        assertEquals("40", exec(new CostobjectSysImportTask()).getStatus());
        result = exec(new CostobjectSysImportTask());
        assertEquals("70", result.getStatus());
        assertEquals("没有需要引入的源单数据（源单行2条均已归集或不存在），请确认。", result.getRemarkTag());
        assertEquals(2, QueryServiceHelper.query("cad_costobject", "id", null).size());
    }

    @Test
    public void importWithoutCollectionConfigAsksForConfirmation() {
        // Deleting plan 64 leaves the resource-use bill with no plan, so no config is found. The
        // expected outcome is a confirm report with no counts and no bills.
        DeleteServiceHelper.delete("cad_costconfigplan", new QFilter("id", "=", 64L).toArray());
        CalcSettleResult result = exec(new ResourceUseSysImportTask());
        assertColReport(result, "70", "confirm", "null/null");
        assertEquals("没有可用的归集配置，未引入数据，请检查归集配置方案。", result.getRemarkTag());
        assertEquals(0, QueryServiceHelper.query("sca_resourceuse", "id", null).size());
    }
    @Test
    public void multiFactoryCostObjectImportTakesTheCostCentresOfThePermittedProductionOrgs() {
        // Turns on multi-factory for org 100 and links it to production orgs 110 and 120. The user
        // may view cost objects only in 120, and 120's cost-centre mapping holds only 1002, so
        // only order row 300102 is expected.
        HostRunner.load(JSON.parseObject("{cad_sysparam:[{id:1201,accountorg:100,appnum:'sca',enablemulfactory:true}],"
                + "bos_org_bizrelation:[{id:1301,fromorg:100,fromviewtype:'10',toorg:110,toviewtype:'04'},"
                + "{id:1302,fromorg:100,fromviewtype:'10',toorg:120,toviewtype:'04'}],"
                + "perm_userperm:[{id:96,user:1,org:120,app:'sca',entity:'cad_costobject',permitem:'view'}],"
                + "cad_centermanuorg:[{id:1401,org:100,manuorg:110,billstatus:'C',appnum:'sca',effectdate:'2026-01-01',expdate:'2099-12-31',entryentity:[{costcenter:1001}]},"
                + "{id:1402,org:100,manuorg:120,billstatus:'C',appnum:'sca',effectdate:'2026-01-01',expdate:'2099-12-31',entryentity:[{costcenter:1002}]}]}"));
        CalcSettleResult result = exec(new CostobjectSysImportTask());
        assertColReport(result, "40", "success", "1/1");
        assertEquals("[300102/1002]", rows("cad_costobject", "probill,costcenter", "probill").toString());
    }

    @Test
    public void completionAndResourceUseImportsWriteTheMappedCostObjectOnTheEntryRows() {
        // The fixed-value mappings (selectvalue "2", id 9001) go onto configs 53 and 54. The entry
        // rows of both bills are then expected to carry cost object 9001.
        HostRunner.load(JSON.parseObject("{cad_costobject:[{id:9001,billno:'CO1',org:100,billstatus:'C'}]}"));
        map(53L, "entryentity.costobject", null, "2", 9001L);
        map(54L, "entryentity.costobject", null, "2", 9001L);
        assertEquals("40", exec(new FactnedOutputSysImportTask()).getStatus());
        assertEquals("40", exec(new ResourceUseSysImportTask()).getStatus());
        assertEquals("[310101/9001]", rows("cad_factnedoutputbill", "sourcebillentry,entryentity.costobject costobject", "id").toString());
        assertEquals("[320101/9001]", rows("sca_resourceuse", "srcentryid,entryentity.costobject costobject", "id").toString());
    }

    @Test
    public void costObjectImportOfASingleFactoryOrgLeavesTheOrdersOfAnotherOrg() {
        // MO4 belongs to org 600, which is neither org 100 nor one of its production orgs. With no
        // production orgs given, the manuorg mapping limits the sources to 100 and its production
        // orgs, so the counts stay 2/2.
        HostRunner.load(JSON.parseObject("{pom_mftorder:[{id:3004,billno:'MO4',org:600,billstatus:'C',bizdate:'2026-11-07',"
                + "treeentryentity:[{id:300401,material:4001,producedept:120,qty:2,producttype:'A'}]}]}"));
        // Maps the target's manuorg to the order header's org field, so the collected bills also
        // record manuorg 100.
        map(51L, "manuorg", "org", "0", null);
        CalcSettleResult result = exec(new CostobjectSysImportTask());
        assertColReport(result, "40", "success", "2/2");
        assertEquals("[300101/100, 300102/100]", rows("cad_costobject", "probill,manuorg", "probill").toString());
    }

    /** The BOM version mapped from the order row's BOM stays on the cost object when its material enables versions. */
    @Test
    public void costObjectImportKeepsTheMappedBomVersionOfAMaterialWithVersions() {
        // Material 4003 enables versions and its BOM 7701 has version 2, while 4002 does not. The
        // expected bomversion is therefore 2 for row 300401 and 0 for the others. Counts reach 4/4
        // because MO4's two rows join MO1's two.
        HostRunner.load(JSON.parseObject("{bd_material:[{id:4003,number:'M03',name:'Wheel',isenablematerialversion:true}],"
                + "pdm_mftbom:[{id:7701,number:'BOM03',material:4003,version:2},{id:7702,number:'BOM02',material:4002,version:3}],"
                + "pom_mftorder:[{id:3004,billno:'MO4',org:100,billstatus:'C',bizdate:'2026-11-07',treeentryentity:["
                + "{id:300401,material:4003,producedept:110,qty:2,producttype:'A',bomid:7701},"
                + "{id:300402,material:4002,producedept:120,qty:1,producttype:'A',bomid:7702}]}]}"));
        map(51L, "bomversion", "treeentryentity.bomid", "0", null);
        CalcSettleResult result = exec(new CostobjectSysImportTask());
        assertColReport(result, "40", "success", "4/4");
        assertEquals("[300101/4001/0, 300102/4002/0, 300401/4003/2, 300402/4002/0]",
                rows("cad_costobject", "probill,material,bomversion", "probill").toString());
    }

    /** A resource plan selected by its header only (no entry rows) still gives its planned-resource bill. */
    @Test
    public void plannedResourceTransferTakesAHeaderOnlyResourcePlan() {
        // Config 56 fixes cost centre 1001, which is one of the engine's cost centres, so the
        // fixed value does not exclude the plan. It maps only header fields, so the header row
        // itself is the source row, and 3401 comes back as srcentryid.
        HostRunner.load(JSON.parseObject("{cad_costconfigplan:[{id:66,number:'PL06',org:100,appnum:'sca',costbill:'cad_planresource',"
                + "calmethod:'PZ',costcalcdimension:7001,configinfoentity:[{costconfig:56}]}],"
                + "cad_costcollectconfig:[{id:56,number:'CF06',org:100,appnum:'sca',costaccount:201,costbill:'cad_planresource',"
                + "sourcebill:'tst_resourceplan',calmethod:'PZ',fieldmapentity:[{costfield:'costcenter',selectvalue:'2',sourcedata:1001},"
                + "{costfield:'qty',sourcefield:'qty',selectvalue:'0'},{costfield:'bizdate',sourcefield:'bizdate',selectvalue:'0'}]}],"
                + "tst_resourceplan:[{id:3401,billno:'RPL1',org:100,bizdate:'2026-11-10',qty:6}]}"));
        List<DynamicObject> bills = transfer("cad_planresource", "sca");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // The period 301 given to the engine is written to the bill along with the source's
        // number, id, fixed cost centre and quantity.
        assertEquals("RPL1/3401/1001/6/301", bill.getString("srcbillnum") + "/" + bill.getLong("srcentryid") + "/"
                + bill.getLong("costcenter") + "/" + bill.getBigDecimal("qty").stripTrailingZeros().toPlainString()
                + "/" + bill.getLong("period"));
    }

    /** A fixed entry material whose auxiliary property affects cost keeps the fixed auxiliary property on the allocation entry. */
    @Test
    public void materialAllocationTransferKeepsTheCostAuxiliaryPropertyOfAFixedEntryMaterial() {
        // The fixture defines material 4004 with auxiliary property 8601 marked as affecting
        // price. Config 57 fixes that material and flex value 8801 on the allocation entry, while
        // the cost centre and quantity come from cost-record entry row 350101.
        HostRunner.load(JSON.parseObject("{bd_auxproperty:[{id:8601,number:'COLOUR',name:'Colour',flexfield:'f1'}],"
                + "bd_material:[{id:4004,number:'M04',name:'Paint',isuseauxpty:true,auxptyentry:[{auxpty:8601,isaffectprice:true}]}],"
                + "bd_flexauxprop:[{id:8801,value:'{\"f1\":\"red\"}'}],"
                + "cad_costconfigplan:[{id:67,number:'PL07',org:100,appnum:'aca',costbill:'aca_matalloc',"
                + "calmethod:'PZ',costcalcdimension:7001,configinfoentity:[{costconfig:57}]}],"
                + "cad_costcollectconfig:[{id:57,number:'CF07',org:100,appnum:'aca',costaccount:201,costbill:'aca_matalloc',"
                + "sourcebill:'cal_costrecord_subentity',calmethod:'PZ',fieldmapentity:["
                + "{costfield:'costcenter',sourcefield:'entry.costcenter',selectvalue:'0'},{costfield:'useqty',sourcefield:'entry.baseqty',selectvalue:'0'},"
                + "{costfield:'entryentity.material',selectvalue:'2',sourcedata:4004},{costfield:'entryentity.auxpty',selectvalue:'2',sourcedata:8801},"
                + "{costfield:'bizdate',sourcefield:'bizdate',selectvalue:'0'}]}],"
                + "cal_costrecord_subentity:[{id:3501,billno:'CR1',billstatus:'C',org:100,bizdate:'2026-11-09',bookdate:'2026-11-09',"
                + "auditdate:'2026-11-09',bizentityobject:'im_mdc_mftproorder',entry:[{id:350101,costcenter:1001,baseqty:10,actualcost:100}]}]}"));
        List<DynamicObject> bills = transfer("aca_matalloc", "aca");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        // The bill number is the source number plus a row suffix, "CR1-1". The entry must keep
        // 8801 beside material 4004.
        assertEquals("CR1-1/350101/1001/10/4004/8801", bill.getString("billno") + "/" + bill.getLong("sourcebillentryid") + "/"
                + bill.getLong("costcenter") + "/" + bill.getBigDecimal("useqty").stripTrailingZeros().toPlainString() + "/"
                + entry.getLong("material") + "/" + entry.getLong("auxpty"));
    }

    /** Formula and fixed-value mappings to an entry field of the work-hour bill land on its entry row, not on the header. */
    @Test
    public void workQtyTransferSetsFormulaAndFixedEntryFieldsOnTheEntryRow() {
        // The formula is escaped twice, once for Java and once for JSON, so the stored value reads
        // {"expression":"qty*2"}.
        HostRunner.load(JSON.parseObject("{cad_costconfigplan:[{id:68,number:'PL08',org:100,appnum:'sca',costbill:'sca_workqtycollec',"
                + "calmethod:'PZ',costcalcdimension:7001,configinfoentity:[{costconfig:58}]}],"
                + "cad_costcollectconfig:[{id:58,number:'CF08',org:100,appnum:'sca',costaccount:201,costbill:'sca_workqtycollec',"
                + "sourcebill:'tst_resourceplan',calmethod:'PZ',fieldmapentity:[{costfield:'costcenter',selectvalue:'2',sourcedata:1001},"
                + "{costfield:'entryentity.material',selectvalue:'2',sourcedata:4001},"
                + "{costfield:'entryentity.qty',selectvalue:'1',formula:'{\\\"expression\\\":\\\"qty*2\\\"}'},"
                + "{costfield:'bizdate',sourcefield:'bizdate',selectvalue:'0'}]}],"
                + "tst_resourceplan:[{id:3402,billno:'RPL2',org:100,bizdate:'2026-11-10',qty:6}]}"));
        List<DynamicObject> bills = transfer("sca_workqtycollec", "sca");
        assertEquals(1, bills.size());
        DynamicObject entry = bills.get(0).getDynamicObjectCollection("entryentity").get(0);
        // The fixed material 4001 and the formula result, the source qty 6 times 2 = 12, are both
        // expected on the entry row.
        assertEquals("4001/12", entry.getLong("material") + "/" + entry.getBigDecimal("qty").stripTrailingZeros().toPlainString());
    }

    /** An empty set of config ids, as null, leaves the engine all configs of the target bill. */
    @Test
    public void emptyConfigIdSetDoesNotNarrowTheConfigs() {
        CollConfigEngine engine = CollConfigEngine.buildEngine(100L, 201L, 301L, null, new Long[]{1001L, 1002L}, "cad_plannedoutputbill",
                CostObjectHelper.getCostObjectRulesMap(100L, Arrays.asList(1001L, 1002L)), "sca");
        // The empty set is expected to leave the one config of the planned-output bill. This
        // matches the rule in getCollConfigs that an empty id set does not narrow.
        assertEquals(1, engine.getValidCollConfigList(new HashSet<>()).size());
    }
}
