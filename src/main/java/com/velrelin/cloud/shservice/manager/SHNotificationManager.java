/*
 * Clears the app's notifications through the system NotificationManager when the manager starts,
 * when it is reset and after a login succeeds.
 */
package com.velrelin.cloud.shservice.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.velrelin.cloud.log.MyLog;

/**
 * 应用的通知栏消息; 登录状态变化和服务结束时清掉
 */
public class SHNotificationManager extends SHManager {

    private static final String TAG = SHNotificationManager.class.getSimpleName();

    private static SHNotificationManager inst = new SHNotificationManager();

    public static SHNotificationManager instance() {
        return inst;
    }

    public SHNotificationManager() {
        MyLog.d(TAG, "notification#creating SHNotificationManager");
    }

    @Override
    public void doOnStart() {
        cancelAllNotifications();
    }

    @Override
    public void reset() {
        cancelAllNotifications();
    }

    public void onLoginSuccess() {
        MyLog.d(TAG, "notification#onLoginSuccess");
        cancelAllNotifications();
    }

    /**
     * Does nothing while ctx, inherited from SHManager, is null, or when the system service lookup
     * returns null; otherwise it cancels every notification this app has shown.
     */
    public void cancelAllNotifications() {
        if (ctx == null) {
            return;
        }
        NotificationManager notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr != null) {
            notifyMgr.cancelAll();
        }
    }
}
