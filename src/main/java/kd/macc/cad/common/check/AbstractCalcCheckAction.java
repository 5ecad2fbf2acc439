/*
 * Base type for one legality check item; CalcCheckHelper creates a new instance for each check run
 * and binds it to its context and item before execute is called.
 */
package kd.macc.cad.common.check;

/**
 * 合法性检查项：由 CalcCheckHelper.getCheckActionList 按检查项的插件类实例化
 */
public abstract class AbstractCalcCheckAction {

    private CalcCheckContext context;

    private Long checkItemId;

    /**
     * Package-private, so only code in this package, such as CalcCheckHelper, can bind an action.
     */
    void init(CalcCheckContext context, Long checkItemId) {
        this.context = context;
        this.checkItemId = checkItemId;
    }

    public CalcCheckContext getContext() {
        return context;
    }

    protected Long getCheckItemId() {
        return checkItemId;
    }

    /** 执行检查并保存检查结果 */
    public abstract void execute();
}
