/*
 * Null-or-empty checks overloaded for lists, arrays, strings, maps, sets and plain objects. Each
 * returns true for null and, for types with a size, for zero elements.
 */
package me.obnonia.rk.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringUtils {

    /**
     * list为null 或没有元素时返回true
     *
     * @param list
     * @return
     */
    public static boolean isBlank(List list) {
        if (list == null || list.isEmpty())
            return true;
        return false;
    }

    public static boolean isBlank(Object[] obj) {
        if (obj == null || obj.length == 0)
            return true;
        return false;
    }

    /**
     * 字符串为"" 或 null时返回true
     *
     * @param str
     * @return
     */
    public static boolean isBlank(String str) {
        // Only the exact empty string counts, so " " is not blank.
        if (str == null || "".equals(str))
            return true;
        return false;
    }

    /**
     * map为空
     *
     * @param map
     * @return
     */
    public static boolean isBlank(Map map) {
        if (map == null || map.isEmpty())
            return true;
        return false;
    }

    /**
     * set 为空
     *
     * @param set
     * @return
     */
    public static boolean isBlank(Set set) {
        if (set == null || set.isEmpty())
            return true;
        return false;
    }

    /**
     * Java picks the overload from the declared type at compile time, so a List held in an Object
     * variable gets only this null check.
     */
    public static boolean isBlank(Object any) {
        if (any == null)
            return true;
        return false;
    }
}
