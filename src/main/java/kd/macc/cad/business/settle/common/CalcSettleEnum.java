/*
 * Defines the codes used by cost-accounting settlement, in named groups: operation types,
 * top-level business function categories, execution conditions, report and internal-task statuses,
 * scheduling run types, execution methods and task execution modes. Each constant pairs a stored
 * string code with a multilingual label looked up through MultiLangEnumBridge. Codes repeat across
 * groups, so a code alone does not pick out a constant, and lookups combine a name prefix with the
 * code through getEnumByValue.
 */
package kd.macc.cad.business.settle.common;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 成本核算常量类
 *
 */
public enum CalcSettleEnum {

    /**
     * 操作类型
     */
    OPTYPE_LIST("10", new MultiLangEnumBridge("列表", "CalcSettleEnum_0", "macc-cad-business")),
    OPTYPE_BILL("20", new MultiLangEnumBridge("单据", "CalcSettleEnum_1", "macc-cad-business")),
    OPTYPE_REPORT("30", new MultiLangEnumBridge("报表", "CalcSettleEnum_2", "macc-cad-business")),
    OPTYPE_FORM("40", new MultiLangEnumBridge("表单", "CalcSettleEnum_3", "macc-cad-business")),

    /**
     * 业务函数中的一级分类
     */
    FUNCTYPE_READY("10", new MultiLangEnumBridge("核算准备", "CalcSettleEnum_24", "macc-cad-business")),
    FUNCTYPE_CALC("20", new MultiLangEnumBridge("成本计算","CalcSettleEnum_5",  "macc-cad-business")),
    FUNCTYPE_VOUCHER("30", new MultiLangEnumBridge("凭证生成", "CalcSettleEnum_6", "macc-cad-business")),
    FUNCTYPE_ACCOUNT("40", new MultiLangEnumBridge("对账", "CalcSettleEnum_7", "macc-cad-business")),
    FUNCTYPE_CLOSEACCOUNT("50", new MultiLangEnumBridge("结账", "CalcSettleEnum_8", "macc-cad-business")),

    /**
     * 执行条件
     */
    EXECUTE_COMPNEXT("10", new MultiLangEnumBridge("当前步骤完成后执行下一步。", "CalcSettleEnum_9", "macc-cad-business")),
    /**
     * The two conditions decide whether the next step runs once the current step completes or only
     * once it succeeds.
     */
    EXECUTE_SUCCNEXT("20", new MultiLangEnumBridge("当前步骤成功后执行下一步", "CalcSettleEnum_10", "macc-cad-business")),

    /**
     * 报表状态
     */
    SETTLESTATUS_UNEXEC("10", new MultiLangEnumBridge("未执行", "CalcSettleEnum_11", "macc-cad-business")),
    SETTLESTATUS_RUN("20", new MultiLangEnumBridge("运行中", "CalcSettleEnum_12", "macc-cad-business")),
    SETTLESTATUS_WARN("30", new MultiLangEnumBridge("警告", "CalcSettleEnum_13", "macc-cad-business")),
    SETTLESTATUS_SUCC("40", new MultiLangEnumBridge("成功", "CalcSettleEnum_14", "macc-cad-business")),
    SETTLESTATUS_FAIL("50", new MultiLangEnumBridge("失败", "CalcSettleEnum_15", "macc-cad-business")),
    SETTLESTATUS_ABORT("60", new MultiLangEnumBridge("中止计算", "CalcSettleEnum_16", "macc-cad-business")),
    SETTLESTATUS_CONFIRM("70", new MultiLangEnumBridge("待确认", "CalcSettleEnum_17", "macc-cad-business")),

    /**
     * 内部任务执行状态
     */
    SETTLESUB_UNEXEC("10", new MultiLangEnumBridge("未执行", "CalcSettleEnum_11", "macc-cad-business")),
    /**
     * The internal-task statuses reuse the report-status codes and resource keys, so the same
     * labels appear, but this group adds a waiting code 12 and has no abort code 60.
     */
    SETTLESUB_WAIT("12", new MultiLangEnumBridge("等待执行", "CalcSettleEnum_18", "macc-cad-business")),
    SETTLESUB_RUN("20", new MultiLangEnumBridge("运行中", "CalcSettleEnum_12", "macc-cad-business")),
    SETTLESUB_WARN("30", new MultiLangEnumBridge("警告", "CalcSettleEnum_13", "macc-cad-business")),
    SETTLESUB_SUCC("40", new MultiLangEnumBridge("成功", "CalcSettleEnum_14", "macc-cad-business")),
    SETTLESUB_FAIL("50", new MultiLangEnumBridge("失败", "CalcSettleEnum_15", "macc-cad-business")),
    SETTLESUB_CONFIRM("70", new MultiLangEnumBridge("待确认", "CalcSettleEnum_17", "macc-cad-business")),

    /**
     * 调度执行类型
     */
    SETTLE_INTYPE_STARTEXEC("1", new MultiLangEnumBridge("第1次执行", "CalcSettleEnum_19", "macc-cad-business")),
    /**
     * The run-type codes are single digits, and "1" and "2" also appear as task-execution-mode
     * codes further down.
     */
    SETTLE_INTYPE_RUNERREXEC("2", new MultiLangEnumBridge("重新计算-从失败的步骤开始运算", "CalcSettleEnum_20", "macc-cad-business")),
    SETTLE_INTYPE_RUNERRCLAEXEC("3", new MultiLangEnumBridge("重新计算-从失败的业务分类开始运算", "CalcSettleEnum_21", "macc-cad-business")),
    SETTLE_INTYPE_NEXT("4", new MultiLangEnumBridge("下一个任务", "CalcSettleEnum_22", "macc-cad-business")),
    /**
     * Shares resource key CalcSettleEnum_16 with SETTLESTATUS_ABORT, so both show the same label.
     */
    SETTLE_INTYPE_ABORT("5", new MultiLangEnumBridge("中止计算", "CalcSettleEnum_16", "macc-cad-business")),
    SETTLE_INTYPE_CANCELRUN("6", new MultiLangEnumBridge("取消执行", "CalcSettleEnum_23", "macc-cad-business")),

    /**
     * 执行方式
     */
    EXEC_METHOD_OPER("oper", new MultiLangEnumBridge("操作", "CalcSettleEnum_25", "macc-cad-business")),
    EXEC_METHOD_PLUG("plug", new MultiLangEnumBridge("插件", "CalcSettleEnum_26", "macc-cad-business")),
    
    /**
     * 任务执行方式
     */
    EXEC_TASK_THREAD("0", new MultiLangEnumBridge("本地线程", "CalcSettleEnum_27", "macc-cad-business")),
    EXEC_TASK_ASYNCTASK("1", new MultiLangEnumBridge("异步任务", "CalcSettleEnum_28", "macc-cad-business")),
    EXEC_TASK_EVENT("2", new MultiLangEnumBridge("事件", "CalcSettleEnum_29", "macc-cad-business"));

    /**
     * The code that getEnumByValue compares against, while bridge supplies the label that getDesc
     * returns.
     */
    private String value;
    private MultiLangEnumBridge bridge;

    CalcSettleEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Delegates to the bridge, so the text comes from the bridge rather than from this enum.
     */
    public String getDesc() {
        return bridge.getDescription();
    }
    
    /**
     * @param group 分组前缀，如 SETTLESTATUS_、SETTLESUB_（各分组的值互有重复）
     */
    public static CalcSettleEnum getEnumByValue(String group, String value) {
        // Scans in declaration order and returns the first match, so the prefix must be non-null
        // and specific enough. For example, ("SETTLESUB_", "20") passes over OPTYPE_BILL,
        // FUNCTYPE_CALC, EXECUTE_SUCCNEXT and SETTLESTATUS_RUN, all with code "20", and returns
        // SETTLESUB_RUN. An empty prefix would return OPTYPE_BILL.
        for (CalcSettleEnum settleEnum : CalcSettleEnum.values()) {
        	if(settleEnum.name().startsWith(group) && settleEnum.getValue().equals(value)) {
        		return settleEnum;
        	}
        }
        // Reached when no constant in the group has the code, including a null value, so callers
        // must handle null.
        return null;
    }

}
