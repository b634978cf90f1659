/*
 * Filters paths for file lists. One check excludes the .android_secure system folder by its last
 * path segment, and the other hides dot-files.
 */
package com.velrelin.cloud.util;

import java.io.File;
import java.util.Set;

/**
 * 列表里哪些文件显示/参与复制
 */
public class FileUtils {

    /** 存放加密应用的系统目录 */
    private static final String ANDROID_SECURE = ".android_secure";

    /**
     * Refers to the same unmodifiable set instance as MimeUtils.docMimeTypesSet.
     */
    public static final Set<String> sDocMimeTypesSet = MimeUtils.docMimeTypesSet;

    /** 系统目录 .android_secure 以外都是普通文件 */
    public static boolean isNormalFile(String path) {
        // Compares only the last path segment, so "/mnt/sdcard/.android_secure/" is excluded but
        // files inside that folder are not.
        return !ANDROID_SECURE.equals(StringUtils.getNameFromFilepath(path));
    }

    /** 隐藏文件 (以 "." 开头) 不显示 */
    public static boolean shouldShowFile(String path) {
        File file = new File(path);
        return !file.isHidden() && !file.getName().startsWith(".");
    }
}
