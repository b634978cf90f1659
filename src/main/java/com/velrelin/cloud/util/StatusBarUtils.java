/*
 * Colours the activity's status bar and chooses light or dark status icons to contrast with that
 * colour.
 */
package com.velrelin.cloud.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    /**
     * 状态栏着色 (5.0 起); darkBackground 为 true 时用白色图标, 否则 (6.0 起) 用深色图标
     */
    public static void setWindowStatusBarColor(Activity activity, int color, boolean darkBackground) {
        // setStatusBarColor exists only from API 21, so windows on older systems are left
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // A translucent status flag would override the colour, and DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // needed for the window to paint the bar background itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // Reads the current flags and changes only the light-status-bar bit, so any other
            // system UI flags set earlier are kept.
            int flags = decor.getSystemUiVisibility();
            if (darkBackground) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
