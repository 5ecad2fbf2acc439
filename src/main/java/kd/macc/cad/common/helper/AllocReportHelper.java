/*
 * Builds an AllocReport in memory and then saves it as one cad_allocreport bill. A caller starts
 * with initReport, registers check items and details, and finally calls saveReport. Recording any
 * detail switches the report status to error. On save, each detail becomes one entry row, and each
 * item without details becomes a single row with no cost centre.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/** Allocation/calculation reports: check items with per-cost-centre details, saved to cad_allocreport. */
public class AllocReportHelper {

    /**
     * Level assigned when a caller gives none, and also to items created on the fly by
     * addCheckDatail.
     */
    private static final String DEFAULT_LEVEL = "1";

    /**
     * Status written once any detail is recorded; AllocReport starts at "1" otherwise.
     */
    private static final String STATUS_ERROR = "3";

    public static AllocReport initReport(Long orgId, Long costAccountId, Long periodId, Long currencyId, String type,
            String appnum) {
        return new AllocReport(orgId, costAccountId, periodId, currencyId, type, appnum);
    }

    public static void addCheckItem(AllocReport report, String no, String text) {
        addCheckItem(report, no, text, DEFAULT_LEVEL);
    }

    /**
     * Appends without checking for an existing number, so the same number can appear on more than
     * one item.
     */
    public static void addCheckItem(AllocReport report, String no, String text, String level) {
        report.getCheckItems().add(new AllocReport.CheckItem(no, text, level));
    }

    /** Adds a detail to the check item with the number (creating it when missing); the report then has errors. */
    public static void addCheckDatail(AllocReport report, String no, Long costCenterId, String msg) {
        // The loop does not break, so if several items share the number, the detail goes to the
        // last of them.
        AllocReport.CheckItem item = null;
        for (AllocReport.CheckItem one : report.getCheckItems()) {
            if (Objects.equals(one.getNo(), no)) {
                item = one;
            }
        }
        if (item == null) {
            // An item created here has empty text, because only the number is known at this point.
            item = new AllocReport.CheckItem(no, "", DEFAULT_LEVEL);
            report.getCheckItems().add(item);
        }
        item.getDetails().add(new AllocReport.CheckDetail(costCenterId, msg));
        // Any single detail marks the whole report as failed, and nothing here sets it back to
        // "1".
        report.setStatus(STATUS_ERROR);
    }

    public static void saveReport(AllocReport report) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        // A fresh ID is generated on each call, so saving the same report twice stores two
        // separate bills.
        bill.set("id", ID.genLongId());
        bill.set("org", report.getOrgId());
        bill.set("costaccount", report.getCostAccountId());
        bill.set("period", report.getPeriodId());
        bill.set("currency", report.getCurrencyId());
        bill.set("type", report.getType());
        bill.set("appnum", report.getAppnum());
        bill.set("planscheme", report.getPlanschemeId());
        bill.set("reporttype", report.getReportType());
        bill.set("plandata", report.isPlandata());
        bill.set("status", report.getStatus());
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (AllocReport.CheckItem item : report.getCheckItems()) {
            // An item with no details still gets one row so that passed checks appear. For
            // example, items with 0 and 2 details produce 3 rows.
            if (item.getDetails().isEmpty()) {
                addEntry(entries, item, null);
            }
            for (AllocReport.CheckDetail detail : item.getDetails()) {
                addEntry(entries, item, detail);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static void addEntry(DynamicObjectCollection entries, AllocReport.CheckItem item, AllocReport.CheckDetail detail) {
        DynamicObject entry = entries.addNew();
        entry.set("checkno", item.getNo());
        entry.set("checkitem", item.getText());
        entry.set("checklevel", item.getLevel());
        // With no detail, the cost centre is written as 0 and the message as an empty string
        // rather than null.
        entry.set("costcenter", detail == null ? 0L : detail.getCostCenterId());
        entry.set("detail", detail == null ? "" : detail.getMsg());
    }
}
