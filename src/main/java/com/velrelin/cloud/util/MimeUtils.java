package com.velrelin.cloud.util;

import android.webkit.MimeTypeMap;

import com.velrelin.cloud.value.MediaFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 按扩展名取 MIME 类型
 */
public class MimeUtils {

    /** 不认识的类型 */
    private static final String ALL_TYPE = "*/*";

    /** 算作"文档"分类的类型 */
    public static final Set<String> docMimeTypesSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "text/plain",
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation")));

    /** MediaFile 之外的常见类型 */
    private static final HashMap<String, String> sOtherTypes = new HashMap<>();

    static {
        // Keys are lower-case extensions without the dot, to match the lower-cased lookup in
        // getMimeType.
        sOtherTypes.put("apk", "application/vnd.android.package-archive");
        sOtherTypes.put("vcf", "text/x-vcard");
        sOtherTypes.put("epub", "application/epub+zip");
        sOtherTypes.put("mobi", "application/x-mobipocket-ebook");
        sOtherTypes.put("rtf", "application/rtf");
        sOtherTypes.put("xml", "text/xml");
        sOtherTypes.put("log", "text/plain");
        sOtherTypes.put("ini", "text/plain");
        sOtherTypes.put("lrc", "text/plain");
        sOtherTypes.put("srt", "text/plain");
        sOtherTypes.put("rar", "application/x-rar-compressed");
        sOtherTypes.put("xhtml", "application/xhtml+xml");
    }

    /**
     * 文件路径/名称的 MIME 类型, 从不为 null; 不认识时为 ALL_TYPE
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return ALL_TYPE;
        }
        // MediaFile entries take priority, so an extension such as "txt" is resolved there before
        // the later tables are consulted.
        MediaFile.MediaFileType type = MediaFile.getFileType(path);
        if (type != null) {
            return type.mimeType;
        }
        // The extension comes from the last path segment only, so a dot in a folder name is
        // ignored: "/sdcard/a.b/Readme" gives "". Lower-casing with Locale.ROOT turns "APK" into
        // "apk" whatever the device locale is.
        String ext = StringUtils.getExtFromFilename(StringUtils.getNameFromFilepath(path)).toLowerCase(Locale.ROOT);
        String mimeType = sOtherTypes.get(ext);
        if (mimeType == null && !ext.isEmpty()) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mimeType == null ? ALL_TYPE : mimeType;
    }
}
