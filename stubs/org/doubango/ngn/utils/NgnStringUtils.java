// Stand-in for the Doubango engine class NgnStringUtils (no media, in-memory).
package org.doubango.ngn.utils;

public class NgnStringUtils {
    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String emptyValue() {
        return "";
    }
}
