package kd.macc.cad.common.constants;

/**
 * 预置取价规则
 */
public class PriceRuleConstants {

    // 采购件手工维护
    public static final Long PUR_MANUALLY_ID = 900001L;
}
