/*
 * Formats remaining milliseconds as whole seconds, rounded up by adding 999 before dividing: 1000
 * gives "1s", 1 gives "1s", and 0 gives "0s".
 */
package com.velrelin.cloud.util;

public class TimeUtils {

    /** 剩余毫秒显示为向上取整的秒数, 例: 2400 -> "3s" */
    public static String formatSecond(long millis) {
        return (millis + 999) / 1000 + "s";
    }
}
