package kd.macc.cad.common.thread;

/**
 * 后台线程任务类型
 */
public enum TaskType {

    // 成本更新
    CAD_COSTUPDATE,
    // 结算任务调度
    CAD_SETTLE,
    // 结算任务执行进度
    CAD_SETTLE_PROCESS
}
