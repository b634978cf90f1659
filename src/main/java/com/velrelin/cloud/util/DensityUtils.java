/*
 * Converts dp to whole pixels by adding 0.5 before truncating: 3dp at density 1.5 gives 4.5 + 0.5
 * = 5.
 */
package com.velrelin.cloud.util;

import android.content.Context;

public class DensityUtils {

    /** dp 转 px (四舍五入) */
    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
