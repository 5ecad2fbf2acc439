/*
 * Loads one cost type row with the requested fields; the id string must parse as a long.
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 卷算用成本类型(cad_costtype)读取
 */
public class CostTypeHelper {

    public static DynamicObject getCostType(String costTypeId, String fields) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(costTypeId), "cad_costtype", fields);
    }
}
