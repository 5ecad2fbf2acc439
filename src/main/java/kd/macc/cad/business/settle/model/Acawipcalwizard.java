/*
 * Holds the option values of a calculation setup as a plain mutable bean: each private field has a
 * matching getter and setter that read or assign it with no checks, defaults or conversions. Every
 * field uses a boxed type and has no initializer, so each getter returns null until its setter
 * runs, and callers must handle that before unboxing.
 */
package kd.macc.cad.business.settle.model;

public class Acawipcalwizard {
    
    /**
     * Reading a Boolean getter into a primitive boolean throws NullPointerException while the
     * field is still null, so test for null or use Boolean.TRUE.equals when reading these
     * switches.
     */
    private Boolean matlevelonecalout;	//仅计存货所属物料一阶材料间接费用
    private Boolean allinvmatcalout;	//核算计算所有存货的费用
    private Boolean calcreduct;
    private Boolean calccmpanal;
    private Boolean nestmatautorework;	//嵌套耗材自动重算
    private Boolean importfacttransfer;	//作为事实交易导入成本计算
    /**
     * The setter accepts any Integer, including null, zero or negative values; no bounds are
     * enforced here.
     */
    private Integer calcsize;	//计算执行长度
    private Boolean negaunitpricedeal;	//直接处理负单价问题
    private Long calscheme;	//核算方案
    /**
     * Kept as an unparsed String; nothing in this class reads or validates its content.
     */
    private String defaultparam;
    /**
     * Unlike the neighbouring switches this is an Integer, so it can carry more than two values;
     * the setter stores whatever it is given.
     */
    private Integer nestmatcheck; //嵌套耗材检查
    
    
    public Boolean getMatlevelonecalout() {
        return matlevelonecalout;
    }
    public void setMatlevelonecalout(Boolean matlevelonecalout) {
        this.matlevelonecalout = matlevelonecalout;
    }
    public Boolean getAllinvmatcalout() {
        return allinvmatcalout;
    }
    public void setAllinvmatcalout(Boolean allinvmatcalout) {
        this.allinvmatcalout = allinvmatcalout;
    }
    public Boolean getCalccmpanal() {
        return calccmpanal;
    }
    public void setCalccmpanal(Boolean calccmpanal) {
        this.calccmpanal = calccmpanal;
    }
    public Boolean getNestmatautorework() {
        return nestmatautorework;
    }
    public void setNestmatautorework(Boolean nestmatautorework) {
        this.nestmatautorework = nestmatautorework;
    }
    public Boolean getImportfacttransfer() {
        return importfacttransfer;
    }
    public void setImportfacttransfer(Boolean importfacttransfer) {
        this.importfacttransfer = importfacttransfer;
    }
    public Integer getCalcsize() {
        return calcsize;
    }
    public void setCalcsize(Integer calcsize) {
        this.calcsize = calcsize;
    }
    public Boolean getNegaunitpricedeal() {
        return negaunitpricedeal;
    }
    public void setNegaunitpricedeal(Boolean negaunitpricedeal) {
        this.negaunitpricedeal = negaunitpricedeal;
    }
    public Long getCalscheme() {
        return calscheme;
    }
    public void setCalscheme(Long calscheme) {
        this.calscheme = calscheme;
    }
    
    public String getDefaultparam() {
        return defaultparam;
    }
    public void setDefaultparam(String defaultparam) {
        this.defaultparam = defaultparam;
    }
    public Integer getNestmatcheck() {
        return nestmatcheck;
    }
    public void setNestmatcheck(Integer nestmatcheck) {
        this.nestmatcheck = nestmatcheck;
    }

    public Boolean getCalcreduct() {
        return calcreduct;
    }

    public void setCalcreduct(Boolean calcreduct) {
        this.calcreduct = calcreduct;
    }
    
}
