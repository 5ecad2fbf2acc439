/*
 * Serializable description of one task with its string and id fields plus three boolean flags,
 * exposed through plain getters and setters. The String and Long fields default to null, while the
 * primitive flags default to false, so isMannulconfirm, isParallel and isExecute all return false
 * on a task whose setters were never called.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;

public class SettleTask implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds only while the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String appnum;

	private Long settleitem;

	/**
	 * calcparam and defaultparam are both kept as raw strings; this class does not parse either.
	 */
	private String calcparam;

	private boolean mannulconfirm;

	private boolean parallel;

	private String exemethod;

	private String functype;

	private boolean execute;

	private String parampage;

	private String defaultparam;

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public Long getSettleitem() {
		return settleitem;
	}

	public void setSettleitem(Long settleitem) {
		this.settleitem = settleitem;
	}

	public String getCalcparam() {
		return calcparam;
	}

	public void setCalcparam(String calcparam) {
		this.calcparam = calcparam;
	}

	public boolean isMannulconfirm() {
		return mannulconfirm;
	}

	public void setMannulconfirm(boolean mannulconfirm) {
		this.mannulconfirm = mannulconfirm;
	}

	public boolean isParallel() {
		return parallel;
	}

	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}

	public String getExemethod() {
		return exemethod;
	}

	public void setExemethod(String exemethod) {
		this.exemethod = exemethod;
	}

	public String getFunctype() {
		return functype;
	}

	public void setFunctype(String functype) {
		this.functype = functype;
	}

	public boolean isExecute() {
		return execute;
	}

	public void setExecute(boolean execute) {
		this.execute = execute;
	}

	public String getParampage() {
		return parampage;
	}

	public void setParampage(String parampage) {
		this.parampage = parampage;
	}

	public String getDefaultparam() {
		return defaultparam;
	}

	public void setDefaultparam(String defaultparam) {
		this.defaultparam = defaultparam;
	}

}
