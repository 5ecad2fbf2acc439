/*
 * Extension point like ITargetBillTransfer that is also given the collection engine's shared
 * context, so an implementation can read the run parameters and the lookup maps.
 */
package kd.macc.cad.business.config.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.business.config.engine.CollConifgContext;

/**
 * 归集配置扩展插件（带归集引擎上下文）：源单转换为目标单
 */
public interface ITargetBillTransferForEca {

    DynamicObject getTargetBill(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection fieldMappingEntryColl,
                                CollConifgContext context);
}
