/*
 * Supplies the single bill code "B" as the bills that the inherited content diff check covers.
 */
package kd.macc.cad.business.check;

/**
 * 计划产量归集单内容
 */
public class PlannedOutPutContentDiffCheckAction extends BaseContentDiffCheckAction {

    @Override
    public String[] getCheckBills() {
        return new String[]{"B"};
    }
}
