package com.velrelin.cloud.util;

public class ThumbnailUtils {

    /** NAS 上缩略图所在的子目录 (相对文件所在目录, 以 "/" 结尾) */
    public static final String CACHE_DIR = ".thumbnails/";
}
