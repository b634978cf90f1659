/*
 * Forwards to the Universal-Image-Loader cache directory lookup. The fully qualified name avoids a
 * clash with this class's own name.
 */
package com.velrelin.cloud.util;

import android.content.Context;

import java.io.File;

/**
 * 缓存目录: 交给 Universal-Image-Loader 的同名工具 (外部存储可用时在其上, 否则在应用内部)
 */
public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        return com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context);
    }
}
