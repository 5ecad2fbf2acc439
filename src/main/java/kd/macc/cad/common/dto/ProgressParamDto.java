/*
 * Carries a progress snapshot: what is being done, how many units are done out of a total, the
 * unit name and the elapsed time. Only the counts can be read back here.
 */
package kd.macc.cad.common.dto;

/**
 * 进度参数（按进度ID缓存，供前台轮询）
 */
public class ProgressParamDto {

    // 当前操作内容
    private String opContent;

    // 已完成数
    private Integer complete = 0;

    // 总数
    private Integer total = 0;

    // 单位
    private String unit;

    // 耗时
    private Integer durationTimes = 0;

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    /**
     * Both counters start at 0, so they read 0 rather than null until a setter is called.
     */
    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDurationTimes(Integer durationTimes) {
        this.durationTimes = durationTimes;
    }
}
