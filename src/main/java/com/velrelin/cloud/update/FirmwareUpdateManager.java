/*
 * Runs a firmware download as a two-step chain. The file at getUrlMd5 is fetched into the update
 * cache first, and once it exists on disk the file at getUrl is fetched the same way. One shared
 * instance holds the context and update info. A static flag blocks a new Update until the finish
 * callback clears it. Progress and the final result are posted as UpgradeEvent objects on the
 * default EventBus.
 */
package com.velrelin.cloud.update;

import android.content.Context;

import com.velrelin.cloud.event.UpgradeEvent;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.FileTools;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 固件版家升级管理类
 */
public class FirmwareUpdateManager {

    private static final String TAG = FirmwareUpdateManager.class.getSimpleName();
    private static FirmwareUpdateManager thiz = null;
    private Context mContext;
    private UpdateInfo mUpdateInfo;
    private static boolean isUpdate = false;
    private int preProgress = 0;

    private FirmwareUpdateManager() {

    }

    /**
     * The first call creates the instance and resets the flag. Later calls keep the instance but
     * replace its context and info, so the info passed here is what the next Update downloads.
     */
    public static FirmwareUpdateManager getInstance(Context context, UpdateInfo info) {
        if (thiz == null) {
            thiz = new FirmwareUpdateManager();
            isUpdate = false;
        }
        thiz.mContext = context.getApplicationContext();
        thiz.mUpdateInfo = info;
        return thiz;
    }

    public static boolean isUpdating() {
        return isUpdate;
    }

    /**
     * 模组升级
     */
    public void Update() {

        // Calls are ignored while a chain is running; only the finish callback clears the flag
        // after creation.
        if (isUpdate) {
            return;
        }
        isUpdate = true;

        startDownloadFirmware(mUpdateInfo.getUrlMd5());
    }

    /**
     * 开始下载固件
     *
     * @param url
     */
    private void startDownloadFirmware(String url) {

        final String[] list = url.split("/");
        // The local name is the last path segment, so a URL ending in /x/a.bin is stored as
        // update_cache/a.bin.
        final String fileName = list[list.length - 1];
        RequestDataFromWeb.getFileFromHttp(-1L, url, FileTools.update_cache + "/" + fileName, new FileDownloadListener() {
            @Override
            public void onGetFileLenth(long requsetId, double size) {

            }

            @Override
            public void onReportProgress(long requsetId, double progress) {
                MyLog.d(TAG, "progress = " + progress);

                // Only a file whose name ends with bin posts progress. Because of the int cut,
                // 12.3 and then 12.8 both become 12, so only the first is posted.
                if (fileName.endsWith("bin")) {

                    //连续上传相等进度  丢弃部分
                    if (preProgress == (int) progress) {
                        return;
                    }
                    preProgress = (int) progress;
                    sendDownloadProgress(preProgress);
                }

            }

            @Override
            public void onDownLoadFileFinish(long requsetId, State e) {

                // Any other state, including busy or connect_fail, falls through to the
                // file-exists check.
                if (e == FileDownloadListener.State.fail) {
                    isUpdate = false;
                    sendDownloadResult(false);
                } else {
                    File file = new File(FileTools.update_cache + "/" + fileName);
                    if (file.exists()) {
                        // A finished md5 file starts the second download and leaves the flag set.
                        if (fileName.endsWith("md5")) {
                            MyLog.d(TAG, "下载完成MD5文件，继续下载bin文件");
                            startDownloadFirmware(mUpdateInfo.getUrl());
                        } else {
                            isUpdate = false;
                            MyLog.d(TAG, "下载完成bin文件，两个文件下载完毕");
                            sendDownloadResult(true);
                        }
                    } else {
                        isUpdate = false;
                        sendDownloadResult(false);
                    }
                }
            }

            @Override
            public void onStopDownloadFile(long requsetId, State e) {

            }
        });
    }

    /**
     * 发送下载结果
     *
     * @param success
     */
    private void sendDownloadResult(boolean success) {
        if (success) {
            EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_DOWNLOAD_SUCCESS));
        } else {
            EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_DOWNLOAD_FAIL));
        }
    }

    /**
     * 发送下载进度
     *
     * @param progress
     */
    private void sendDownloadProgress(int progress) {
        UpgradeEvent event = new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_DOWNLOAD_PROGRESS);
        event.setProgress(progress);
        EventBus.getDefault().post(event);
    }
}
