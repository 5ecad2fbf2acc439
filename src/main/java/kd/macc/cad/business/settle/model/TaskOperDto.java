/*
 * Serializable bundle of seven String fields, each with a plain getter and setter and no parsing,
 * so every value, including bookdate, travels as text and defaults to null.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;

public class TaskOperDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String costaccount;

	/**
	 * Held as a String rather than a date type; whatever format the caller sets is stored
	 * unchanged and must be parsed by the reader.
	 */
	private String bookdate;

	private String org;

	private String datafilter;

	private String oper;

	private String remark;
	
	private String bussiness;

	public String getCostaccount() {
		return costaccount;
	}

	public void setCostaccount(String costaccount) {
		this.costaccount = costaccount;
	}

	public String getBookdate() {
		return bookdate;
	}

	public void setBookdate(String bookdate) {
		this.bookdate = bookdate;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getDatafilter() {
		return datafilter;
	}

	public void setDatafilter(String datafilter) {
		this.datafilter = datafilter;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getBussiness() {
		return bussiness;
	}

	public void setBussiness(String bussiness) {
		this.bussiness = bussiness;
	}
}
