/*
 * Runs the base content-diff check only against bills whose status is C (audited).
 */
package kd.macc.cad.business.check;

/**
 * 完工产量归集单内容
 */
public class FactOutPutContentDiffCheckAction  extends BaseContentDiffCheckAction {

    @Override
    public String[] getCheckBills(){
        return new String[]{"C"};//单据状态为已审核
    }
}
