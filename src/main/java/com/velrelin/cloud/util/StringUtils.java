/*
 * String helpers for "/"-separated paths, byte sizes, percentages, dates and URL encoding. The
 * path helpers work on plain strings and never touch the file system. getNameFromFilepath and
 * getPathFromFilepath first strip one trailing "/", so "/a/b" and "/a/b/" give the same answer.
 */
package com.velrelin.cloud.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 路径、文件名、大小、日期的字符串工具
 */
public class StringUtils {

    private static final String SEPARATOR = "/";

    /**
     * 用一个 "/" 连接目录与名称 (本地路径和 smb 地址都适用); name 为 null 时返回 dir
     */
    public static String makePath(String dir, String name) {
        // dir must be non-null. A trailing "/" on dir is not doubled: makePath("/a/", "b") and
        // makePath("/a", "b") both give "/a/b".
        if (name == null) {
            return dir;
        }
        if (dir.endsWith(SEPARATOR)) {
            return dir + name;
        }
        return dir + SEPARATOR + name;
    }

    /** 扩展名 (不含点), 没有时返回 "" */
    public static String getExtFromFilename(String filename) {
        // lastIndexOf finds the final dot: "a.tar.gz" gives "gz", ".nomedia" gives "nomedia", and
        // "a." gives "".
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(dotPosition + 1);
        }
        return "";
    }

    /** 去掉扩展名的文件名, 没有扩展名时返回原名 */
    public static String getNameFromFilename(String filename) {
        // Uses the same last-dot rule: "a.tar.gz" gives "a.tar" and ".nomedia" gives "".
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            return filename.substring(0, dotPosition);
        }
        return filename;
    }

    /** 路径的最后一段; 目录末尾的 "/" 不算一段 */
    public static String getNameFromFilepath(String filepath) {
        filepath = trimEndSeparator(filepath);
        // With no "/", lastIndexOf returns -1 and the +1 turns that into 0, so a bare name comes
        // back whole. "/a/b/" is trimmed to "/a/b" and gives "b".
        return filepath.substring(filepath.lastIndexOf('/') + 1);
    }

    /** 上一级路径, 不带末尾 "/"; 顶层返回 "" */
    public static String getPathFromFilepath(String filepath) {
        filepath = trimEndSeparator(filepath);
        // "/a/b/" gives "/a", "name" gives "", and "/a" gives "" because its only slash sits at
        // index 0.
        int pos = filepath.lastIndexOf('/');
        if (pos != -1) {
            return filepath.substring(0, pos);
        }
        return "";
    }

    /** 同一目录的另一种写法: 有末尾 "/" 则去掉, 没有则加上 */
    public static String getFilepath(String filepath) {
        // Toggles the trailing slash: "/a/" becomes "/a", "/a" becomes "/a/", and "" becomes "/".
        if (filepath.endsWith(SEPARATOR)) {
            return filepath.substring(0, filepath.length() - 1);
        }
        return filepath + SEPARATOR;
    }

    private static String trimEndSeparator(String path) {
        // The length check keeps a lone root "/" as it is instead of reducing it to "".
        if (path.length() > 1 && path.endsWith(SEPARATOR)) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** 例: 1536 -> "1.50KB" */
    public static String formetFileSize(long size) {
        // Each tier divides by its unit as a double and keeps two decimals: 1536 gives "1.50KB"
        // and 1048576 gives "1.00MB". Values below 1024, negatives included, print as raw bytes.
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    /** 以 KB 为单位的大小 */
    public static String formetFileSizeForK(long sizeK) {
        // 2048 KB becomes 2097152 bytes, which prints as "2.00MB".
        return formetFileSize(sizeK * 1024);
    }

    /** 例: 1536 -> "1.5 KB", 200 * 1024 * 1024 -> "200 MB" */
    public static String convertStorage(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        // The thresholds use >=, so exactly 1024 gives "1.0 KB". MB and KB values above 100 drop
        // the decimal (150 MiB gives "150 MB"), while GB always keeps one decimal. The default
        // locale picks the decimal separator.
        if (size >= gb) {
            return String.format(Locale.getDefault(), "%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            return String.format(Locale.getDefault(), f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            return String.format(Locale.getDefault(), f > 100 ? "%.0f KB" : "%.1f KB", f);
        }
        return size + " B";
    }

    public static String formetPercent(long current, long total) {
        // A zero or negative total gives "0%" instead of dividing by zero.
        if (total <= 0) {
            return "0%";
        }
        // Integer division truncates: 2 of 3 gives 200 / 3 = 66, so "66%". The product current *
        // 100 is computed in long.
        return (current * 100 / total) + "%";
    }

    /** ratio 取 0..1 */
    public static String formetPercent(double ratio) {
        // Math.round rounds half up: 0.125 becomes 12.5, which gives "13%".
        return Math.round(ratio * 100) + "%";
    }

    /** 按系统的日期、时间格式 */
    public static String formatDateString(Context context, long time) {
        // Both formats follow the user's system settings, such as 12-hour or 24-hour time.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Date date = new Date(time);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /** 没有时间 (0 或负数) 返回 "" */
    public static String formatDateString(long time) {
        if (time <= 0) {
            return "";
        }
        // A new SimpleDateFormat is created on each call, so no instance is shared between
        // threads; SimpleDateFormat is not thread-safe. The default time zone is used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /** URL 编码 (UTF-8) */
    public static String encodeUTF8(String str) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+" rather than "%20". A null str
            // throws NullPointerException.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
