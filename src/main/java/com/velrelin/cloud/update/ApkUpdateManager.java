/*
 * Hands an APK URL to AppDownloadService by starting it with the URL as the downloadUrl extra.
 */
package com.velrelin.cloud.update;

import android.content.Context;
import android.content.Intent;

import com.velrelin.cloud.activity.service.AppDownloadService;
import com.velrelin.cloud.log.MyLog;

/**
 * App 升级管理类: 把 APK 地址交给 AppDownloadService 下载并安装
 */
public class ApkUpdateManager {

    private static final String TAG = ApkUpdateManager.class.getSimpleName();
    private static ApkUpdateManager thiz = null;
    private Context mContext;
    private String mApkUrl;

    private ApkUpdateManager() {

    }

    /**
     * Creates the single instance lazily and overwrites its context and URL on every call, so the
     * latest caller's URL is the one Update sends.
     */
    public static ApkUpdateManager getInstance(Context context, String apkUrl) {
        if (thiz == null) {
            thiz = new ApkUpdateManager();
        }
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        thiz.mContext = context.getApplicationContext();
        thiz.mApkUrl = apkUrl;
        return thiz;
    }

    /**
     * App 升级
     */
    public void Update() {
        MyLog.d(TAG, "Update apkUrl = " + mApkUrl);
        Intent intent = new Intent(mContext, AppDownloadService.class);
        intent.putExtra("downloadUrl", mApkUrl);
        mContext.startService(intent);
    }
}
