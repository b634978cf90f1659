/*
 * Keeps a static list of open activities so exitApp can finish them all at once. Activities join
 * with addActivity and leave with removeActivity. The main file-list screen is finished separately
 * through its static reference.
 */
package com.velrelin.cloud.activity.lib;

import android.app.Activity;

import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.log.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开着的界面, 退出应用时一起关闭
 */
public class ActivityManager {
    private static final String TAG = "ActivityManager";

    /**
     * Shared by every caller and touched only inside the synchronized static methods, which all
     * lock the class.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        // A second add of the same activity is ignored, so each activity appears at most once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 关闭所有界面 */
    public static synchronized void exitApp() {
        MyLog.d(TAG, "exitApp, activities = " + activities.size());
        // Iterates over a copy, so the loop is not disturbed if the list changes while activities
        // are being finished.
        for (Activity activity : new ArrayList<>(activities)) {
            // Activities already finishing are skipped so finish() is not repeated.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
        // 主界面不是 lib.BaseActivity, 没有登记
        if (MyMainActivity.FILE_LIST != null && !MyMainActivity.FILE_LIST.isFinishing()) {
            MyMainActivity.FILE_LIST.finish();
        }
    }
}
