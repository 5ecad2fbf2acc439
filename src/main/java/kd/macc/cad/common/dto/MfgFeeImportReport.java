/*
 * Holds the header of one manufacturing fee import report: ID, bill number, organisation, app,
 * creator and creation time. Every field is set and read through plain accessors, with no logic.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * 制造费用引入报告（cad_mfgfee_report 的表头信息）
 */
public class MfgFeeImportReport {

    /**
     * A primitive long, so an unset ID reads as 0 rather than null, unlike the wrapper-typed
     * organisation and creator.
     */
    private long id;

    private String billNo;

    private Long orgId;

    private String appNum;

    private Long creator;

    private Date createTime;

    public void setId(long id) {
        this.id = id;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public Long getCreator() {
        return creator;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
