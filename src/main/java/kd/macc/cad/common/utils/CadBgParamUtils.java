/*
 * Reads one setting at a time from the cad_bgparam table by key. The string reader falls back to
 * the caller's default when no row exists or the stored value is empty. The int reader builds on
 * the string reader and also falls back when the text does not parse as an integer.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 后台参数：从后台参数表(cad_bgparam，参数键key/参数值value)读取，未配置时取默认值
 */
public class CadBgParamUtils {

    private static final String ENTITY = "cad_bgparam";

    public static String getCadBgParamForString(String key, String defaultValue) {
        // Only the value column is queried. The returned text is trimmed, so a stored value of "
        // 30 " comes back as "30".
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter[]{new QFilter("key", "=", key)});
        if (param == null || CadEmptyUtils.isEmpty(param.getString("value"))) {
            return defaultValue;
        }
        return param.getString("value").trim();
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        // Null is passed as the default here, so a null result can only mean the key is not
        // configured.
        String value = getCadBgParamForString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A value such as "abc" fails to parse, and the caller's default is returned instead.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
