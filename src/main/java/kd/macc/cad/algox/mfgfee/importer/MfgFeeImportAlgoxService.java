/*
 * Turns a DataSet of source fee rows into new allocation bills. Each import method builds a string
 * key from the row's grouping fields, creates a bill the first time that key appears, and
 * accumulates amounts and source bill links into it. Sub-rows are merged under composite keys held
 * in a second map. All bills of a call are then numbered in one batch and saved together. New
 * bills start in status A and unallocated, with header fields taken from the first row of their
 * group and the params. Each method returns the number of bills saved.
 */
package kd.macc.cad.algox.mfgfee.importer;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 制造费用分配单引入：把来源费用行按单据维度汇总生成分配单（未分配、暂存），返回生成的单据数
 */
public class MfgFeeImportAlgoxService {

    /**
     * 非生产分配单：每个 成本中心+费用项目+成本动因（+分配维度）一张单
     */
    public int nonProdImportCalc(DataSet ds, Map<String, Object> params) {
        String entity = entity(params, "cad_nonprodalloc");
        Set<String> dims = dims(params);
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        // Only when the DataSet has an expenseitemstd column are rows whose standard names another
        // expense item skipped before grouping.
        boolean std = hasStdItem(ds);
        for (Row row : ds) {
            if (std && !stdMatches(row)) {
                continue;
            }
            // Dimension values are appended to the key, so rows differing in any allocDim field
            // become separate bills.
            String key = key(row, dims, "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "currency", "costdriver");
            // The lambda runs only for the first row of each key, so expenseitem, costdriver and
            // unit on the header come from that row.
            DynamicObject bill = bills.computeIfAbsent(key, t -> {
                DynamicObject b = newBill(entity, row, params, dims, "costcenter");
                b.set("expenseitem", row.getLong("expenseitem"));
                b.set("costdriver", row.getLong("costdriver"));
                b.set("unit", row.getLong("unit"));
                return b;
            });
            // Null amounts add zero. Every row adds its amount and a source link, with repeated
            // links suppressed by addSrcBill.
            add(bill, "totalamount", row.getBigDecimal("totalamount"));
            addSrcBill(bill, row.getLong("id"), srcType(row.getString("type")));
        }
        return saveBills(entity, bills.values());
    }

    /**
     * 辅助生产分配单：每个辅助生产成本中心一张单，综合分录按 费用项目+成本动因+单位 汇总
     */
    public int auxProdImportCalc(DataSet ds, Map<String, Object> params) {
        String entity = entity(params, "cad_auxprodalloc");
        // Only an explicit TRUE in params gives true; a missing value or anything else gives
        // false.
        Boolean publicaux = Boolean.TRUE.equals(params.get("publicaux"));
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        Map<String, DynamicObject> coms = new LinkedHashMap<>(16);
        boolean std = hasStdItem(ds);
        for (Row row : ds) {
            if (std && !stdMatches(row)) {
                continue;
            }
            // No allocation dimensions here: one bill per cost centre and currency within org,
            // account, manufacturing org and period.
            String key = key(row, null, "org", "costaccount", "manuorg", "period", "costcenter", "currency");
            DynamicObject bill = bills.computeIfAbsent(key, t -> {
                DynamicObject b = newBill(entity, row, params, null, "costcenter");
                b.set("publicaux", publicaux);
                b.set("allocmold", MfgFeeAllocTypeEnum.AUXPROD.getValue());
                b.set("allocmethod", row.getString("allocmethod"));
                return b;
            });
            // The row key is prefixed by the bill key, so the same expense item, driver and unit
            // under different bills stay separate rows.
            DynamicObject com = coms.computeIfAbsent(key + key(row, null, "expenseitem", "costdriver", "unit"), t -> {
                DynamicObject c = bill.getDynamicObjectCollection("comentity").addNew();
                c.set("comexpenseitem", row.getLong("expenseitem"));
                c.set("comcostdriver", row.getLong("costdriver"));
                c.set("combaseunit", row.getLong("unit"));
                return c;
            });
            // Amounts accumulate only on the comprehensive rows; this method sets no total on the
            // bill header.
            add(com, "comamount", row.getBigDecimal("totalamount"));
            addSrcBill(bill, row.getLong("id"), srcType(row.getString("type")));
        }
        return saveBills(entity, bills.values());
    }

    /**
     * 基本生产分配单（来源单据类型 A）：来自制造费用归集单（sourceType B）或非生产分配单（sourceType C）
     */
    public int basProdFroNonProAndPooImp(DataSet ds, Map<String, Object> params) {
        String entity = entity(params, "cad_basicalloc");
        Set<String> dims = dims(params);
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        for (Row row : ds) {
            // productgroup is part of the key, so one centre and expense item produce a bill per
            // product group.
            String key = key(row, dims, "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "currency", "costdriver", "productgroup");
            DynamicObject bill = bills.computeIfAbsent(key, t -> {
                DynamicObject b = newBill(entity, row, params, dims, "costcenter");
                b.set("srcbilltype", "A");
                // sourcetype is copied unchanged from params sourceType.
                b.set("sourcetype", params.get("sourceType"));
                b.set("allocmold", MfgFeeAllocTypeEnum.BASIXPROD.getValue());
                b.set("expenseitem", row.getLong("expenseitem"));
                b.set("costdriver", row.getLong("costdriver"));
                b.set("productgroup", row.getLong("productgroup"));
                return b;
            });
            // No expenseitemstd filtering is applied in this method; every row is grouped.
            add(bill, "amount", row.getBigDecimal("totalamount"));
            addSrcBill(bill, row.getLong("id"), srcType(row.getString("type")));
        }
        return saveBills(entity, bills.values());
    }

    /**
     * 基本生产分配单（来源单据类型 B，sourcetype D）：来自已确认辅助生产分配单的综合（comprehensive）和并列（parallel）子分录，
     * 每个受益成本中心一张单；并列行的成本动因取参数 单据id+受益成本中心 -> "费用项目@成本动因@单位" 中综合行匹配到的动因
     */
    public int basicProFroAuxProImp(DataSet ds, Map<String, Object> params) {
        String entity = entity(params, "cad_basicalloc");
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        Map<String, DynamicObject> rows = new LinkedHashMap<>(16);
        for (Row row : ds) {
            // Bills are keyed by the beneficiary centre, which newBill writes into the bill's
            // costcenter.
            String key = key(row, null, "org", "costaccount", "manuorg", "period", "benefcostcenter", "currency");
            DynamicObject bill = bills.computeIfAbsent(key, t -> {
                DynamicObject b = newBill(entity, row, params, null, "benefcostcenter");
                b.set("srcbilltype", "B");
                b.set("sourcetype", "D");
                b.set("allocmold", MfgFeeAllocTypeEnum.BASIXPROD.getValue());
                b.set("allocmethod", row.getString("allocmethod"));
                return b;
            });
            BigDecimal amount = row.getBigDecimal("amount");
            // Every row is linked as source type C, whatever its row type.
            addSrcBill(bill, row.getLong("id"), "C");
            if ("parallel".equals(row.getString("type"))) {
                // The params key is the row id text followed directly by the beneficiary centre
                // text, with no separator. The value is split on @ and its second part is the
                // driver: "7@15@3" gives 15.
                Object std = params.get(row.getString("id") + row.getString("benefcostcenter"));
                String[] stdValues = std == null ? new String[0] : std.toString().split("@");
                // Falls back to the row's own driver when there is no entry, fewer than two parts,
                // or the text null. A non-numeric part makes Long.valueOf throw.
                Long costdriver = stdValues.length > 1 && !"null".equals(stdValues[1]) ? Long.valueOf(stdValues[1]) : row.getLong("costdriver");
                // Parallel rows merge per expense item and resolved driver only; unit is not part
                // of their key.
                DynamicObject parallel = rows.computeIfAbsent(key + "P" + row.getLong("expenseitem") + "@" + costdriver, t -> {
                    DynamicObject p = bill.getDynamicObjectCollection("parallelentity").addNew();
                    p.set("parexpenseitem", row.getLong("expenseitem"));
                    p.set("parcostdriver", costdriver);
                    return p;
                });
                add(parallel, "parallocamount", amount);
            } else {
                DynamicObject com = rows.computeIfAbsent(key + "C" + key(row, null, "expenseitem", "costdriver", "baseunit"), t -> {
                    DynamicObject c = bill.getDynamicObjectCollection("comentity").addNew();
                    c.set("comexpenseitem", row.getLong("expenseitem"));
                    c.set("comcostdriver", row.getLong("costdriver"));
                    c.set("combaseunit", row.getLong("baseunit"));
                    return c;
                });
                add(com, "allocamount", amount);
                // Only comprehensive amounts add to the bill's amount; parallel amounts are kept
                // on parallelentity alone.
                add(bill, "amount", amount);
            }
        }
        return saveBills(entity, bills.values());
    }

    /**
     * 成本中心内分配单：每个 受益成本中心+成本子要素+成本动因（+分配维度）一张单；
     * 已有成本核算对象的行生成直接分配单（已分配）。冲回行（负金额）同样汇总进单据。
     */
    public int innerCostCenterBillImport(DataSet ds, Map<String, Object> params) {
        String entity = entity(params, "cad_mfgfeeallocco");
        Set<String> dims = dims(params);
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        Map<String, DynamicObject> rows = new LinkedHashMap<>(16);
        for (Row row : ds) {
            Long costobject = row.getLong("costobject");
            // A row with a nonzero cost object is direct. Its driver is forced to 0, and it goes
            // to a separate bill marked directalloc and already allocated.
            boolean direct = costobject != null && costobject != 0L;
            Long costdriver = direct || row.getLong("costdriver") == null ? 0L : row.getLong("costdriver");
            // The key ends with the driver and the direct flag, e.g. ...0@true, so direct and
            // driver-based rows of the same centre never share a bill.
            String key = key(row, dims, "org", "costaccount", "manuorg", "period", "costcenter", "element", "subelement", "currency", "productgroup")
                    + costdriver + "@" + direct;
            DynamicObject bill = bills.computeIfAbsent(key, t -> {
                DynamicObject b = newBill(entity, row, params, dims, "costcenter");
                b.set("benefcostcenter", row.getLong("costcenter"));
                b.set("element", row.getLong("element"));
                b.set("subelement", row.getLong("subelement"));
                b.set("costdriver", costdriver);
                b.set("productgroup", row.getLong("productgroup"));
                b.set("directalloc", direct);
                if (direct) {
                    b.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                }
                return b;
            });
            // Negative reversal amounts are added like any other and reduce the totals.
            BigDecimal amount = row.getBigDecimal("totalamount");
            String srctype = srcType(row.getString("type"));
            add(bill, "totalamount", amount);
            // srcexpentry gets one row per source row without merging, whereas comexpentry merges
            // by expense item and source type.
            DynamicObject src = bill.getDynamicObjectCollection("srcexpentry").addNew();
            src.set("expenseitem", row.getLong("expenseitem"));
            src.set("colamt", amount);
            src.set("srctype", srctype);
            src.set("expbillid", row.getLong("id"));
            DynamicObject com = rows.computeIfAbsent(key + "C" + row.getLong("expenseitem") + "@" + srctype, t -> {
                DynamicObject c = bill.getDynamicObjectCollection("comexpentry").addNew();
                c.set("srcexpenseitem", row.getLong("expenseitem"));
                c.set("colsrctype", srctype);
                return c;
            });
            add(com, "srcamt", amount);
            if (direct) {
                // Direct entries merge per cost object and outsourcetype; the material comes from
                // the first row of that pair.
                DynamicObject entry = rows.computeIfAbsent(key + "E" + costobject + "@" + row.getString("outsourcetype"), t -> {
                    DynamicObject e = bill.getDynamicObjectCollection("entryentity").addNew();
                    e.set("costobject", costobject);
                    e.set("material", row.getLong("material"));
                    e.set("outsourcetype", row.getString("outsourcetype"));
                    return e;
                });
                add(entry, "amount", amount);
            }
        }
        return saveBills(entity, bills.values());
    }

    /**
     * 来源类型（成本中心内分配单 srctype、分配单 srcbillentry.type）：A 制造费用归集单，B 非生产分配单，C 辅助生产分配单，D 基本生产分配单，E 其他
     */
    private String srcType(String type) {
        // Null maps to E like any unknown type, and both aux and auxprod map to C.
        switch (type == null ? "" : type) {
            case "feebill":
                return "A";
            case "nonprod":
                return "B";
            case "aux":
            case "auxprod":
                return "C";
            case "basic":
                return "D";
            default:
                return "E";
        }
    }

    /**
     * 来源单据分录（srcbillentry）：每张来源单据一行，srcbill 来源单据id，type 来源类型（见 srcType）
     */
    private static void addSrcBill(DynamicObject bill, Long srcbill, String type) {
        DynamicObjectCollection srcs = bill.getDynamicObjectCollection("srcbillentry");
        // A linear scan keeps one link per source id and type pair.
        for (DynamicObject src : srcs) {
            if (srcbill.equals(src.getLong("srcbill")) && type.equals(src.getString("type"))) {
                return;
            }
        }
        DynamicObject src = srcs.addNew();
        src.set("srcbill", srcbill);
        src.set("type", type);
    }

    private DynamicObject newBill(String entity, Row row, Map<String, Object> params, Set<String> dims, String costcenterField) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", row.getLong("org"));
        bill.set("costaccount", row.getLong("costaccount"));
        bill.set("manuorg", row.getLong("manuorg"));
        bill.set("period", row.getLong("period"));
        bill.set("costcenter", row.getLong(costcenterField));
        bill.set("currency", row.getLong("currency"));
        // Accepts either appnum or appNum. When the appnum key is present it wins, even if its
        // value is null.
        bill.set("appnum", params.containsKey("appnum") ? params.get("appnum") : params.get("appNum"));
        // A missing plan scheme is stored as 0.
        bill.set("planscheme", params.get("planscheme") == null ? 0L : params.get("planscheme"));
        bill.set("billstatus", "A");
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        if (dims != null) {
            for (String dim : dims) {
                // Each dimension value is copied from the first row; since the dimensions are part
                // of the key, every row of the bill shares them.
                bill.set(dim, row.get(dim));
            }
        }
        return bill;
    }

    private int saveBills(String entity, Collection<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return 0;
        }
        // One batch call reserves as many numbers as there are bills, assigned in the
        // LinkedHashMap's insertion order.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(entity, BusinessDataServiceHelper.newDynamicObject(entity), "", bills.size());
        int i = 0;
        for (DynamicObject bill : bills) {
            bill.set("billno", numbers[i++]);
        }
        // All bills of the call are saved in a single save.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return bills.size();
    }

    /**
     * 来源行与成本中心的各条分配标准分录按成本中心关联（expenseitemstd）：只取费用项目相同的标准行，标准未指定费用项目时适用全部
     */
    private static boolean hasStdItem(DataSet ds) {
        // Checked once per DataSet; false means every row passes regardless of any standard.
        return ds.getRowMeta().getFieldIndex("expenseitemstd", false) >= 0;
    }

    private static boolean stdMatches(Row row) {
        Long stdItem = row.getLong("expenseitemstd");
        // A null or 0 standard item matches any expense item; standard 8 keeps only rows whose
        // expense item is 8.
        return stdItem == null || stdItem == 0L || stdItem.equals(row.getLong("expenseitem"));
    }

    private static void add(DynamicObject obj, String field, BigDecimal amount) {
        BigDecimal old = obj.getBigDecimal(field);
        // Null on either side counts as zero, so the first add on a fresh field starts from zero.
        obj.set(field, (old == null ? BigDecimal.ZERO : old).add(amount == null ? BigDecimal.ZERO : amount));
    }

    private static String key(Row row, Set<String> dims, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            // Each value is followed by @, and nulls appear as the text null; org 1 and period 2
            // yield "1@2@".
            sb.append(row.get(field)).append('@');
        }
        if (dims != null) {
            for (String dim : dims) {
                sb.append(row.get(dim)).append('@');
            }
        }
        return sb.toString();
    }

    private static String entity(Map<String, Object> params, String defaultEntity) {
        Object entity = params.get("entitytype");
        // A null or empty entitytype falls back to the method's default entity.
        return entity == null || entity.toString().isEmpty() ? defaultEntity : entity.toString();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> dims(Map<String, Object> params) {
        Object dims = params.get("allocDim");
        // The params value must be a Set of field names. When absent, an empty set is used, so no
        // dimension fields are added.
        return dims == null ? Collections.emptySet() : (Set<String>) dims;
    }
}
