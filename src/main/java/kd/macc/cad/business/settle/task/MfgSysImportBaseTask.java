/*
 * Base for settle tasks that import fee-allocation data. getPageImportDto builds an
 * MfgFeeAllocImportParam from the task context and from the production orgs the user may use under
 * the accounting org. When the org runs multiple factories, it also checks for a closed period and
 * collects the cost centers of those orgs. getCalcSettleResult is overridden so that every result
 * built through it also carries the subclass's source page links.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;

public abstract class MfgSysImportBaseTask extends AbstractSettleTask {

    protected MfgFeeAllocImportParam getPageImportDto(String entityName) {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setAppnum(this.context.getAppnum());
        importDto.setOrg(this.context.getOrgId());
        importDto.setCostaccount(this.context.getCostaccountId());
        // Org and app number are set first because this lookup reads them back from the DTO. Each
        // combo value is parsed to Long below, so a non-numeric value would throw
        // NumberFormatException.
        List<ComboItem> manuorgCombos = ImportServiceHelper.getPermProOrgsByAccOrg(importDto.getOrg(), entityName,
                importDto.getAppnum());
        List<Long> manuorgs = new ArrayList<Long>(5);
        for (ComboItem item : manuorgCombos) {
            manuorgs.add(Long.valueOf(item.getValue()));
        }
        importDto.setManuorg(manuorgs);
        // The period must be set before the multi-factory branch, which passes it to the
        // close-account check.
        importDto.setPeriod(this.context.getPeriodId());
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(this.context.getOrgId());
        importDto.setEnableFactory(enableMulFactory);
        if (enableMulFactory) {
            // 任一生产组织在对应期间已关账则不允许操作
            for (Long manuorgId : importDto.getManuorg()) {
                // The first closed production org stops the whole import with a KDBizException
                // naming that org, and cost centers are fetched only when no org is closed.
                if (CostCloseAccountHelper.checkIsCloseAccount(importDto.getOrg(), manuorgId,
                        importDto.getCostaccount(), importDto.getPeriod())) {
                    String msg = String.format(ResManager.loadKDString("**成本账簿核算的**生产组织，在对应期间已关账，不允许操作。",
                            "MfgSysImportBaseTask_0", "macc-cad-business", new Object[0]), getManuOrgName(manuorgId, manuorgCombos));
                    throw new KDBizException(msg);
                }
            }
            // 获取成本中心
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(importDto.getOrg(), importDto.getManuorg(),
                    importDto.getAppnum());
            importDto.setCostCenterIds(centerIds);
        }

        // Only the cad_mfgfeeallocco entity gets the merge-bill flag; for any other entity the
        // flag is not set on the DTO.
        if ("cad_mfgfeeallocco".equals(entityName)) {
            //资源费用分摊是否合并单据
            Boolean isMergeBill = SysParamHelper.isMergeBill(importDto.getOrg(), importDto.getCostaccount(),
                    importDto.getAppnum());
            importDto.setMergeBill(isMergeBill);
        }

        importDto.setEntityType(entityName);
        return importDto;
    }

    /**
     * Finds the caption for an id by comparing the id's string form with each combo value, and
     * returns an empty string when no combo matches.
     */
    private String getManuOrgName(Long manuOrg, List<ComboItem> manuorgCombos) {
        for (ComboItem item : manuorgCombos) {
            if (item.getValue().equals(manuOrg.toString())) {
                return item.getCaption().toString();
            }
        }
        return "";
    }

    @Override
    protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
        CalcSettleResult result = super.getCalcSettleResult(status, remark, remarkTag);
        // Appending here means that failure results built through this helper also include the
        // source page links.
        result.getJumpPages().addAll(this.getSourcePageParam());

        return result;
    }

}
