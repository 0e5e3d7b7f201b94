/*
 * Null-safe string checks; blank also covers whitespace-only text, so "  " is blank but not empty.
 */
package com.zj.appframework.tools;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 至少8位,且同时含有大写字母、小写字母和数字
     */
    public static boolean isComplexPassword(String pwd) {
        // Example: Ab123456 passes, abcdefgh fails for lacking upper case and digits, and Ab1
        // fails on length. Other characters are allowed.
        return pwd != null && pwd.length() >= 8 && pwd.matches(".*[a-z].*")
                && pwd.matches(".*[A-Z].*") && pwd.matches(".*[0-9].*");
    }
}
