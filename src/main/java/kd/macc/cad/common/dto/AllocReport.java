/*
 * Gathers one allocation or calculation report in memory, together with its check items and their
 * per-cost-centre details, until AllocReportHelper writes it to cad_allocreport. The identity
 * fields are fixed by the constructor, while the plan scheme, report type and plan data flag are
 * set afterwards. Check items and details are final lists that are only added to through their
 * getters.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 分配/计算报告：AllocReportHelper 初始化、登记检查项与明细并保存
 * status：1 通过，3 存在异常
 */
public class AllocReport {

    private Long orgId;

    private Long costAccountId;

    private Long periodId;

    private Long currencyId;

    // 报告来源类型（如 "9" 计划资源费率计算）
    private String type;

    private String appnum;

    private Long planschemeId;

    // 报告类型名称
    private String reportType;

    private boolean plandata;

    /**
     * Starts at "1" and is changed to "3" by AllocReportHelper.addCheckDatail as soon as any
     * detail is recorded.
     */
    private String status = "1";

    /**
     * Final and created empty, so check items are appended through getCheckItems; saveReport
     * writes them in list order.
     */
    private final List<CheckItem> checkItems = new ArrayList<>(8);

    /**
     * The plan scheme and report type stay null and plandata stays false unless they are set after
     * construction.
     */
    public AllocReport(Long orgId, Long costAccountId, Long periodId, Long currencyId, String type, String appnum) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.type = type;
        this.appnum = appnum;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getType() {
        return type;
    }

    public String getAppnum() {
        return appnum;
    }

    public Long getPlanschemeId() {
        return planschemeId;
    }

    public void setPlanschemeId(Long planschemeId) {
        this.planschemeId = planschemeId;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public boolean isPlandata() {
        return plandata;
    }

    public void setPlandata(boolean plandata) {
        this.plandata = plandata;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<CheckItem> getCheckItems() {
        return checkItems;
    }

    /**
     * 检查项：编号、内容、级别及其明细
     */
    public static class CheckItem {

        private final String no;

        private final String text;

        private final String level;

        /**
         * A detail is added here per problem found; an item whose list stays empty is still saved
         * as one row.
         */
        private final List<CheckDetail> details = new ArrayList<>(8);

        public CheckItem(String no, String text, String level) {
            this.no = no;
            this.text = text;
            this.level = level;
        }

        public String getNo() {
            return no;
        }

        public String getText() {
            return text;
        }

        public String getLevel() {
            return level;
        }

        public List<CheckDetail> getDetails() {
            return details;
        }
    }

    /**
     * 检查明细：成本中心与信息
     */
    public static class CheckDetail {

        private final Long costCenterId;

        private final String msg;

        public CheckDetail(Long costCenterId, String msg) {
            this.costCenterId = costCenterId;
            this.msg = msg;
        }

        public Long getCostCenterId() {
            return costCenterId;
        }

        public String getMsg() {
            return msg;
        }
    }
}
