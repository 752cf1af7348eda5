/*
 * Offers empty, blank and equality checks, with the not-variants as their negation, and a mobile
 * number format check.
 */
package kd.sys.ricc.common.util;

import java.util.regex.Pattern;

/**
 * Null-safe string checks used across the module.
 */
public class StringUtils {

    /**
     * 手机号：1开头的11位数字
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    private StringUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // Whitespace alone counts as blank, so " " is blank but not empty.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        // Two nulls are equal; null and any non-null string are not.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Accepts a mobile number only: 11 digits starting with 1.
     */
    public static boolean isPhone(String str) {
        // matches needs the whole string to fit, so a ten-digit value or one with a leading plus
        // fails.
        return str != null && PHONE.matcher(str).matches();
    }
}
