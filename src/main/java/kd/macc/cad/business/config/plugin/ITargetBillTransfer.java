/*
 * Extension point that turns one source bill into a target bill under a collection config, given
 * that config's field mapping entries.
 */
package kd.macc.cad.business.config.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 归集配置扩展插件：源单转换为目标单（配置在 cad_costcollectconfig.plugin）
 */
public interface ITargetBillTransfer {

    DynamicObject getTargetBill(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection fieldMappingEntryColl);
}
