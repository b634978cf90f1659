/*
 * Holds the app's folder paths on primary external storage and provides a recursive delete.
 */
package com.velrelin.cloud.util;

import android.os.Environment;

import java.io.File;

/**
 * 应用在存储卡上的缓存目录与删除
 */
public class FileTools {

    /** 读写结果 */
    public enum State {
        success, fail
    }

    /**
     * Computed once at class load, so the paths use the storage directory as it was at that
     * moment.
     */
    private static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/lexsong";

    /** 头像拍照、裁剪的缓存目录 */
    public static String image_cache = APP_DIR + "/image_cache";

    /** 固件下载目录 */
    public static String update_cache = APP_DIR + "/update_cache";

    /** 删除文件或整个目录 */
    public static boolean DeleteFile(File file) {
        // Children are deleted depth first because File.delete fails on a non-empty directory. The
        // return value is only the result of deleting the given file itself.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    DeleteFile(child);
                }
            }
        }
        return file.delete();
    }
}
