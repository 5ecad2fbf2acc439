/*
 * Holds the identifiers, dates and settings of one settlement run in a plain mutable object. Each
 * field has a matching getter and setter that store and return the value exactly as given, with no
 * checks, defaults or derived values. Callers must fill in what they need before passing the
 * object on, and readers must cope with any field that was never set and is still null.
 */
package kd.macc.cad.business.settle.model;

import java.util.Date;

public class CalcSettleContext {

    /**
     * All id fields are boxed Long, so an unset id reads as null rather than zero. Unboxing one
     * into a long before it is set throws NullPointerException.
     */
    private Long orgId;

    private Long costaccountId;
    
    private Long costtypeid;
    
    private String costaccountNum;
    
    /**
     * Boxed Integer that stays null until setAmtprecision is called, so unboxing it to an int on
     * an unfilled context throws NullPointerException.
     */
    private Integer amtprecision;

    private Long periodId;
    
    private Long currencyId;
    
    /**
     * The setters keep the Date object that is passed in, not a copy. A later change to that Date
     * by the caller therefore shows through getStartDate and getEndDate.
     */
    private Date startDate;
    
    private Date endDate;

    private Long schemeId;
    
    /**
     * Kept as a raw string; nothing here parses or checks its content.
     */
    private String calcparam;
    
    private String appnum;
    
    private Long taskId;
    
    private Date taskTime;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getCalcparam() {
        return calcparam;
    }

    public void setCalcparam(String calcparam) {
        this.calcparam = calcparam;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCosttypeid() {
        return costtypeid;
    }

    public void setCosttypeid(Long costtypeid) {
        this.costtypeid = costtypeid;
    }

    public String getCostaccountNum() {
        return costaccountNum;
    }

    public void setCostaccountNum(String costaccountNum) {
        this.costaccountNum = costaccountNum;
    }

    public Integer getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(Integer amtprecision) {
        this.amtprecision = amtprecision;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Date getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(Date taskTime) {
        this.taskTime = taskTime;
    }
    
}
