/*
 * Serializable entry that UpdateLog.addLogInfo fills with a start time, a catalog, an error
 * description, a tip content already cut to 255 characters, and the run log type it was given. It
 * has plain accessors and no logic. errorType is a primitive int, so it reads 0 until set.
 */
package kd.macc.cad.business.update;

import java.io.Serializable;

public class UpdateLogInfo implements Serializable {
    private static final long serialVersionUID = -1927390517522867628L;
    private Long startTime;
    private String catalog;
    private String errDesc;
    private String tipContent;
    private int errorType;
    public void setStartTime(Long startTime){
        this.startTime = startTime;
    }
    public Long getStartTime(){
        return this.startTime;
    }
    public void setCatalog(String catalog){
        this.catalog = catalog;
    }
    public String getCatalog(){
        return this.catalog;
    }
    public void setErrDesc(String errDesc){
        this.errDesc = errDesc;
    }
    public String getErrDesc(){
        return this.errDesc;
    }
    public void setTipContent(String tipContent){
        this.tipContent = tipContent;
    }
    public String getTipContent(){
        return this.tipContent;
    }
    public void setErrorType(int errorType){
        this.errorType = errorType;
    }
    public int getErrorType(){
        return this.errorType;
    }
}
