/*
 * Converts loosely typed values from parsed JSON and templates into Java types. The numeric
 * converters all go through toNumber. It accepts any Number, a Boolean as 1 or 0, or trimmed text
 * parsed first as a long and then as a double. Each typed converter narrows that Number, and its
 * overload with a default swaps null for the default. The list, map and single-element helpers
 * return values already of the wanted type as they are, so changes to the result reach the
 * caller's structure.
 */
package com.prirero.android.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loose typing of values read from JSON documents, app scripts and templates: numbers may come as
 * any Number or as text, booleans as Boolean, text or number, lists as a single value.
 * The one-argument converters return null when the value is absent or can't be converted; the
 * overloads with a default return the default instead.
 */
public final class CouchTyper {

    /**
     * What toMap does with a value that is not a map.
     */
    public enum FAIL {
        /**
         * Throws a ClassCastException.
         */
        THROW,
        /**
         * Gives an empty map.
         */
        SKIP
    }

    /**
     * Not instantiable; every member is static.
     */
    private CouchTyper() {
    }

    /**
     * Null gives "" (CouchSourceLoader calls isEmpty() on an absent "db" directly); anything else
     * gives its text.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static Integer toInt(Object value) {
        Number number = toNumber(value);
        // intValue narrows. Text "1.9" parses as the double 1.9 and gives 1, and the long
        // 4294967297 gives 1 because only the low 32 bits are kept.
        return number == null ? null : number.intValue();
    }

    public static int toInt(Object value, int defaultValue) {
        Integer result = toInt(value);
        return result == null ? defaultValue : result;
    }

    public static Long toLong(Object value) {
        Number number = toNumber(value);
        // A fractional value is truncated toward zero, e.g. "-2.7" gives -2.
        return number == null ? null : number.longValue();
    }

    public static long toLong(Object value, long defaultValue) {
        Long result = toLong(value);
        return result == null ? defaultValue : result;
    }

    public static Float toFloat(Object value) {
        Number number = toNumber(value);
        // Large whole numbers can lose precision as a float, e.g. "16777217" gives 16777216.0.
        return number == null ? null : number.floatValue();
    }

    public static float toFloat(Object value, float defaultValue) {
        Float result = toFloat(value);
        return result == null ? defaultValue : result;
    }

    /**
     * A Boolean is kept, text is true only for "true" (any case), a number is true when it is not
     * zero; null and other values give null.
     */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof CharSequence) {
            // The text is trimmed first, so " TRUE " is true; any other text, including "1" or
            // "yes", gives false rather than null.
            return Boolean.parseBoolean(value.toString().trim());
        } else if (value instanceof Number) {
            // Compared as a double, so 0.0 is false and 0.5 is true.
            return ((Number) value).doubleValue() != 0;
        }
        return null;
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        Boolean result = toBoolean(value);
        return result == null ? defaultValue : result;
    }

    /**
     * A list is returned as it is, another collection or an array is copied into a list and a
     * single value becomes a one-element list; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            return (List<T>) value;
        } else if (value instanceof Collection) {
            // A set or other non-list collection is copied in its iteration order.
            return new ArrayList<T>((Collection<T>) value);
        } else if (value instanceof Object[]) {
            // Only object arrays are spread; a primitive array such as int[] falls through and
            // becomes a one-element list holding the array. Wrapping Arrays.asList in an ArrayList
            // gives a list that can grow.
            return new ArrayList<T>(Arrays.asList((T[]) value));
        }
        List<T> single = new ArrayList<T>(1);
        single.add((T) value);
        return single;
    }

    /**
     * Like toList, but always gives a new list without the null elements; null gives an empty
     * list.
     */
    public static <T> List<T> toListWithoutNulls(Object value) {
        List<T> list = toList(value);
        List<T> result = new ArrayList<T>();
        if (list != null) {
            for (T element : list) {
                if (element != null) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * Same as toMap(value, FAIL.THROW).
     */
    public static Map<String, Object> toMap(Object value) {
        return toMap(value, FAIL.THROW);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object value, FAIL failMode) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        // SKIP returns a new, empty map on each call, so entries written to it are kept nowhere
        // else.
        if (failMode == FAIL.SKIP) {
            return new HashMap<String, Object>();
        }
        // Null also ends here, with the message "Not a map: null".
        throw new ClassCastException("Not a map: " + value);
    }

    /**
     * The value as a map, or null when it is not one.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toNullableMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * The first element of a list (null for an empty one); any other value is returned as it is.
     */
    public static Object toSingleElement(Object value) {
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : list.get(0);
        }
        return value;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof Boolean) {
            // True counts as 1 and false as 0, so toInt(Boolean.TRUE) gives 1.
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof CharSequence) {
            String text = value.toString().trim();
            // Blank text gives null, not zero.
            if (text.isEmpty()) {
                return null;
            }
            try {
                // Whole numbers are tried as a long first, so values beyond a double's 53-bit
                // precision stay exact. "12" gives 12L; "12.5" fails here and becomes 12.5 below.
                return Long.parseLong(text);
            } catch (NumberFormatException notWhole) {
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException notNumber) {
                    // Any other text, e.g. "abc", gives null, which the overloads with a default
                    // replace by that default.
                    return null;
                }
            }
        }
        // Other types, such as maps or lists, never count as numbers.
        return null;
    }
}
