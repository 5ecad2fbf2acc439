/*
 * Writes the two result keys into the caller's map and replaces earlier values, so the last call
 * wins.
 */
package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * 引入结果信息：type为结果类型(error/confirm...)，msg为提示
 */
public class MsgUtils {

    public static void putMsg2Map(String type, String msg, Map<String, String> resultInfo) {
        resultInfo.put("type", type);
        resultInfo.put("msg", msg);
    }
}
