/*
 * Classifies files by extension into audio, video, image and document types, each with a MIME
 * type. The static initialiser fills one map from lower-case extension to MediaFileType and
 * numbers each entry from a per-category counter. Because each category has its own number block,
 * isAudioFileType, isVideoFileType and isImageFileType can test a fileType by range alone.
 * getFileType looks up the lower-cased text after the last dot of a path.
 */
package com.velrelin.cloud.value;

import java.util.HashMap;
import java.util.Locale;

/**
 * 按扩展名判断媒体/文档类型, 同 AOSP 隐藏类 android.media.MediaFile 旧版的用法
 * (SDK 35 里已没有 getFileType)
 */
public class MediaFile {

    /**
     * Immutable pair of a category-coded number and its MIME type. The constructor is
     * package-private, so only code in this package can create instances.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * Each category owns a block of numbers: audio 1..99, video 100..199, image 200..299, and
     * documents from 300 upward.
     */
    private static final int FIRST_AUDIO_FILE_TYPE = 1;
    private static final int LAST_AUDIO_FILE_TYPE = 99;
    private static final int FIRST_VIDEO_FILE_TYPE = 100;
    private static final int LAST_VIDEO_FILE_TYPE = 199;
    private static final int FIRST_IMAGE_FILE_TYPE = 200;
    private static final int LAST_IMAGE_FILE_TYPE = 299;
    private static final int FIRST_DOC_FILE_TYPE = 300;

    private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<>();
    /**
     * Static fields are initialised in textual order, so these counters hold their starting values
     * before the static block runs. Post-increment gives mp3 the number 1, mpga 2, and so on.
     */
    private static int sAudio = FIRST_AUDIO_FILE_TYPE;
    private static int sVideo = FIRST_VIDEO_FILE_TYPE;
    private static int sImage = FIRST_IMAGE_FILE_TYPE;
    private static int sDoc = FIRST_DOC_FILE_TYPE;

    /**
     * put replaces any earlier entry with the same extension.
     */
    private static void addFileType(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
    }

    static {
        // The 16 audio extensions take numbers 1..16.
        addFileType("mp3", sAudio++, "audio/mpeg");
        addFileType("mpga", sAudio++, "audio/mpeg");
        addFileType("m4a", sAudio++, "audio/mp4");
        addFileType("wav", sAudio++, "audio/x-wav");
        addFileType("amr", sAudio++, "audio/amr");
        addFileType("awb", sAudio++, "audio/amr-wb");
        addFileType("wma", sAudio++, "audio/x-ms-wma");
        addFileType("ogg", sAudio++, "audio/ogg");
        addFileType("oga", sAudio++, "audio/ogg");
        addFileType("aac", sAudio++, "audio/aac");
        addFileType("mka", sAudio++, "audio/x-matroska");
        addFileType("flac", sAudio++, "audio/flac");
        addFileType("ape", sAudio++, "audio/x-ape");
        addFileType("mid", sAudio++, "audio/midi");
        addFileType("midi", sAudio++, "audio/midi");
        addFileType("imy", sAudio++, "audio/imelody");

        // The 17 video extensions take 100..116.
        addFileType("mpeg", sVideo++, "video/mpeg");
        addFileType("mpg", sVideo++, "video/mpeg");
        addFileType("mp4", sVideo++, "video/mp4");
        addFileType("m4v", sVideo++, "video/mp4");
        addFileType("3gp", sVideo++, "video/3gpp");
        addFileType("3gpp", sVideo++, "video/3gpp");
        addFileType("3g2", sVideo++, "video/3gpp2");
        addFileType("3gpp2", sVideo++, "video/3gpp2");
        addFileType("mkv", sVideo++, "video/x-matroska");
        addFileType("webm", sVideo++, "video/webm");
        addFileType("ts", sVideo++, "video/mp2ts");
        addFileType("avi", sVideo++, "video/avi");
        addFileType("wmv", sVideo++, "video/x-ms-wmv");
        addFileType("asf", sVideo++, "video/x-ms-asf");
        addFileType("mov", sVideo++, "video/quicktime");
        addFileType("flv", sVideo++, "video/x-flv");
        addFileType("rmvb", sVideo++, "video/vnd.rn-realvideo");

        // The 7 image extensions take 200..206.
        addFileType("jpg", sImage++, "image/jpeg");
        addFileType("jpeg", sImage++, "image/jpeg");
        addFileType("gif", sImage++, "image/gif");
        addFileType("png", sImage++, "image/png");
        addFileType("bmp", sImage++, "image/x-ms-bmp");
        addFileType("wbmp", sImage++, "image/vnd.wap.wbmp");
        addFileType("webp", sImage++, "image/webp");

        // The 11 document extensions take 300..310, with zip last at 310.
        addFileType("txt", sDoc++, "text/plain");
        addFileType("htm", sDoc++, "text/html");
        addFileType("html", sDoc++, "text/html");
        addFileType("pdf", sDoc++, "application/pdf");
        addFileType("doc", sDoc++, "application/msword");
        addFileType("docx", sDoc++, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        addFileType("xls", sDoc++, "application/vnd.ms-excel");
        addFileType("xlsx", sDoc++, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        addFileType("ppt", sDoc++, "application/vnd.ms-powerpoint");
        addFileType("pptx", sDoc++, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        addFileType("zip", sDoc++, "application/zip");
    }

    /** 按路径末尾的扩展名 (不分大小写) 取类型, 不认识返回 null */
    public static MediaFileType getFileType(String path) {
        // Only the text after the final dot of the whole path counts. "/music/Song.MP3" gives
        // "mp3" and audio/mpeg, while "/dir.v2/readme" looks up "v2/readme" and gets null. A path
        // without any dot returns null, and a null path throws NullPointerException.
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        return sFileTypeMap.get(path.substring(lastDot + 1).toLowerCase(Locale.ROOT));
    }

    public static boolean isAudioFileType(int fileType) {
        // Inclusive range checks: 105 is video, and 300 is none of the three.
        return fileType >= FIRST_AUDIO_FILE_TYPE && fileType <= LAST_AUDIO_FILE_TYPE;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO_FILE_TYPE && fileType <= LAST_VIDEO_FILE_TYPE;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
    }
}
