/*
 * Loads the cost BOM settings with the given ids and sets each one's material roll-up property to
 * one new code, then saves them all in one update. For each record it builds a localized
 * before/after line, using getMatCalcProp to turn the codes A, B and C into display text. The set
 * of lines goes to the batch operation log. The new code also sets isdowncalc.
 */
package kd.macc.cad.business.bom;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * BOM设置Service
 */
public class BomSettingService {

    private final static Log logger = LogFactory.getLog(BomSettingService.class);
    /**
     * Shared by every updateMatCalcProp call to write the batch operation log.
     */
    private static ILogService logService =    ServiceFactory.getService(ILogService.class);;

    /**
     * 根据id，批量修改物料卷算属性
     */
    public static void updateMatCalcProp(List<Long> bomSettingIds, String matCalcProp) {
        QFilter filter = new QFilter("id","in",bomSettingIds);
        DynamicObject[] bomSettingBills = BusinessDataServiceHelper.load("cad_bomsetting",
                "id, number, matcalcprop, isdowncalc", new QFilter[]{filter});
        // A set, so records giving identical text (same number and old code) yield one log entry.
        Set<String> descriptions = new HashSet<String>(16);
        String desc = ResManager.loadKDString("编号%1$s，批量修改成功。物料卷算属性:%2$s -> %3$s", "BomSettingService_6", "macc-cad-business");
        for (DynamicObject bill : bomSettingBills) {
            // The old value is read before the set below, so a record going from A to B reads "自制
            // -> 外购".
            descriptions.add(String.format(desc, bill.getString("number"),
                    getMatCalcProp(bill.getString("matcalcprop")), getMatCalcProp(matCalcProp)));
            bill.set("matcalcprop", matCalcProp);
            // Only B (外购) turns isdowncalc off; A, C, null or any other code turns it on.
            if("B".equals(matCalcProp)){
                bill.set("isdowncalc", false);
            }else{
                bill.set("isdowncalc", true);
            }
        }
        logger.info("成本bom设置批量修改物料卷算属性单据id集合{}", bomSettingIds);
        // Saving comes first, so the log is written only if update returns normally.
        SaveServiceHelper.update(bomSettingBills);
        String opType1 = ResManager.loadKDString("批量修改", "BomSettingService_1", "macc-cad-business");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType1, descriptions, "cad_bomsetting");
    }

    private static String getMatCalcProp(String matCalcProp){
        // Null or empty codes are returned unchanged, so the description shows them as they are.
        if(CadEmptyUtils.isEmpty(matCalcProp)){
            return matCalcProp;
        }
        String resultProp = "";
        // Any code other than A, B or C leaves resultProp as the empty string.
        switch (matCalcProp) {
            case "A":
                resultProp = ResManager.loadKDString("自制", "BomSettingService_2", "macc-cad-business");
                break;
            case "B":
                resultProp = ResManager.loadKDString("外购", "BomSettingService_3", "macc-cad-business");
                break;
            case "C":
                resultProp = ResManager.loadKDString("委外", "BomSettingService_4", "macc-cad-business");
                break;
            default:
                break;
        }
        return ResManager.loadKDString(resultProp, "BomSettingService_1", "BomSettingService_5");
    }

}
