/*
 * Sleeps the current thread, logging an interruption instead of throwing it.
 */
package com.velrelin.cloud.util;

import com.velrelin.cloud.log.MyLog;

public class CommonUtils {
    private static final String TAG = "CommonUtils";

    /** 当前线程等待 millis 毫秒, 被中断时提前返回 */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            MyLog.e(TAG, "sleep interrupted");
            // Restores the interrupt flag that Thread.sleep cleared, so code higher up the stack
            // can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
