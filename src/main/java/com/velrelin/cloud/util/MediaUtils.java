/*
 * Keeps the Android media library in step with files on disk. A file's type is guessed from its
 * extension through MimeTypeMap. removeMediaFromLib uses that type to pick the image, audio or
 * video table and deletes rows whose DATA column equals the path. renameMediaFile removes the old
 * path's row, then broadcasts a scan request for the new path. scanFiles passes paths to
 * MediaScannerConnection and skips null or empty arrays.
 */
package com.velrelin.cloud.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.velrelin.cloud.log.MyLog;

import java.io.File;
import java.util.Locale;

public class MediaUtils {

    private static final String LOGTAG = "MediaUtils";

    /**
     * Requests indexing of this one file by broadcast and returns without waiting for the scan.
     */
    public static void sendScanFileBroadcast(Context context, String path) {
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        context.sendBroadcast(intent);
    }

    public static void scanFiles(final Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {
        // Null or empty paths return before any scanner call, so the listener is not called in
        // that case.
        if (null == paths || 0 == paths.length) {
            MyLog.i(LOGTAG, "scanFiles paths = null or paths.length=0 paths=" + paths);
            return;
        }
        MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
    }

    public static void scanFiles(final Context context, String[] paths, String[] mimeTypes) {
        scanFiles(context, paths, mimeTypes, null);
    }

    public static void scanFiles(final Context context, String[] paths) {
        scanFiles(context, paths, null);
    }

    public static int removeImageFromLib(Context mContext, String filePath) {
        // Returns the number of rows deleted; the path must equal the stored DATA value exactly.
        return mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{filePath});
    }

    public static int removeAudioFromLib(Context mContext, String filePath) {
        return mContext.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{filePath});
    }

    public static int removeVideoFromLib(Context mContext, String filePath) {
        return mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
    }

    public static int removeMediaFromLib(Context mContext, String oldFilePath) {
        // The type is null for an unknown or missing extension, and the method then returns 0
        // without touching the library.
        String mimeType = getFileMimeType(oldFilePath);
        if (null != mimeType) {
            // Lowercased first because the isImage, isAudio and isVideo prefix checks are
            // case-sensitive.
            mimeType = mimeType.toLowerCase(Locale.US);
            if (isImage(mimeType)) {
                return MediaUtils.removeImageFromLib(mContext, oldFilePath);
            } else if (isAudio(mimeType)) {
                return MediaUtils.removeAudioFromLib(mContext, oldFilePath);
            } else if (isVideo(mimeType)) {
                return MediaUtils.removeVideoFromLib(mContext, oldFilePath);
            }
        }
        return 0;
    }

    public static boolean isAudio(String mimeType) {
        // Expects a non-null, lowercased type: "audio/mpeg" matches, "Audio/mpeg" does not, and
        // null throws.
        return mimeType.startsWith("audio");
    }

    public static boolean isImage(String mimeType) {
        return mimeType.startsWith("image");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType.startsWith("video");
    }

    public static boolean isMediaFile(String fileName) {
        String mimeType = getFileMimeType(fileName);
        return isMediaType(mimeType);
    }

    public static boolean isMediaType(String mimeType) {
        boolean result = false;
        // A null or empty type counts as not media.
        if (!TextUtils.isEmpty(mimeType)) {
            mimeType = mimeType.toLowerCase(Locale.US);
            result = isImage(mimeType) || isAudio(mimeType) || isVideo(mimeType);
        }
        return result;
    }

    public static int renameMediaFile(Context mContext, String oldFilePtah, String newFilePath) {
        // The deleted row count is discarded, and this method returns 0 whatever happens.
        removeMediaFromLib(mContext, oldFilePtah);
        sendScanFileBroadcast(mContext, newFilePath);
        return 0;
    }

    /**
     * Get file mime type from the file extension.
     */
    public static String getFileMimeType(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // Takes everything after the last dot, so "/a/b.JPG" gives "jpg", which maps to
        // "image/jpeg". With no dot, lastIndexOf is -1 and the whole path is used.
        String subFilePath = filePath.substring(filePath.lastIndexOf('.') + 1);
        String mimeType = map.getMimeTypeFromExtension(subFilePath.toLowerCase());
        MyLog.i(LOGTAG, "getFileMimeType mimeType = " + mimeType);
        return mimeType;
    }
}
