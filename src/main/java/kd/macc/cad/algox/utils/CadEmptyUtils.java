/*
 * Null-or-empty checks for strings, collections, maps, arrays and boxed numbers, where a zero Long
 * or Integer also counts as empty.
 */
package kd.macc.cad.algox.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断：null、空串、空集合、空数组以及数值0均视为空
 */
public class CadEmptyUtils {

    public static boolean isEmpty(String value) {
        // A string of only whitespace counts as empty; for example, "  " returns true.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(Integer value) {
        return value == null || value == 0;
    }
}
