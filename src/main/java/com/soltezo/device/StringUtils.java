/*
 * String helpers used to build request data: emptiness checks, random alphanumeric strings from a
 * SecureRandom, a sorted key=value join for signing, and a request timestamp.
 */
package com.soltezo.device;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 字符串工具
 */
public class StringUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // trim removes chars up to U+0020, so " \t" is blank here while isEmpty would return false
        // for it.
        return s == null || s.trim().length() == 0;
    }

    public static String nullToEmpty(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * 由字母和数字组成的随机串
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // CHARS has 62 entries, so nextInt(62) picks each position uniformly. A length of 0
            // gives an empty string, and a negative length throws at the StringBuilder
            // constructor.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String generateRandomString(int length) {
        return randomString(length);
    }

    /**
     * 按key排序拼接 key=value&key=value，空值不参与
     */
    public static String toSignString(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in natural String order (uppercase before lowercase) and
        // throws on a null key. For example {b=2, a=1, c=null} gives a=1&b=2. Empty-string values
        // are still included.
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static String getReqTime() {
        // Uses the default time zone; Locale.US keeps the digits ASCII whatever the device locale
        // is.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
