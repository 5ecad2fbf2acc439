/*
 * Contract for pricing plugins. Given an entity number, org, cost type, rule id, app number and a
 * free parameter map, an implementation returns PricePluginPojo price rows.
 */
package kd.macc.cad.common.price;

import java.util.List;
import java.util.Map;

/**
 * 取价规则插件：按取价规则返回物料/资源的价格信息
 */
public interface PurEventPlugin {

    List<PricePluginPojo> pricingPluginCall(String entityNumber, long orgId, long costType, long ruleId, String appNum,
                                            Map<String, Object> map);
}
