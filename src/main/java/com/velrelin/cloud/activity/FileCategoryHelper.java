/*
 * Sorts file paths into FileCategory values and builds MediaStore cursors that list the files of
 * one category. getCategoryFromPath asks MediaFile for a type and falls back to the file
 * extension. query picks a content URI and a selection for the category, limits rows to paths
 * under external storage and returns columns in the order of the COLUMN_ constants. Every method
 * is static, and the constructor keeps nothing from its Context.
 */
package com.velrelin.cloud.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.FileUtils;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.value.MediaFile;

import java.util.Iterator;

public class FileCategoryHelper {
    private static final String TAG = "FileCategoryHelper";

    /**
     * Column indices into the cursor returned by query, matching its projection order: _ID, DATA,
     * SIZE, DATE_MODIFIED, TITLE.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_PATH = 1;
    public static final int COLUMN_SIZE = 2;
    public static final int COLUMN_DATE = 3;
    public static final int COLUMN_NAME = 4;

    public enum FileCategory {
        // 全部, 音乐, 视频, 图片, 文档, 安装包, 自定义, 其他, 程序备份, 搜索结果
        All, Music, Video, Picture, Doc, Apk, Custom, Other, Backup, Search,
    }

    private static String APK_EXT = "apk";

    public FileCategoryHelper(Context context) {
    }

    /**
     * Media type checks run before the extension check, so a path MediaFile reports as audio,
     * video or image is never classed as Apk or Other.
     */
    public static FileCategory getCategoryFromPath(String path) {
        MediaFile.MediaFileType type = MediaFile.getFileType(path);
        if (null != type) {
            if (MediaFile.isAudioFileType(type.fileType)) {
                return FileCategory.Music;
            } else if (MediaFile.isVideoFileType(type.fileType)) {
                return FileCategory.Video;
            } else if (MediaFile.isImageFileType(type.fileType)) {
                return FileCategory.Picture;
            } else if (FileUtils.sDocMimeTypesSet.contains(type.mimeType)) {
                return FileCategory.Doc;
            }
        }
        // Extension fallback: "/sd/app.APK" is Apk because the match ignores case, while
        // "/sd/a.b/file" gives ext "b/file" and so Other; a path with no dot is Other.
        int dotPosition = path.lastIndexOf('.');
        if (dotPosition < 0)  return FileCategory.Other;
        String ext = path.substring(dotPosition+1);
        if(ext.equalsIgnoreCase(APK_EXT)) {
            return FileCategory.Apk;
        }
        return FileCategory.Other;  // 文件类型归为其他
    }

    /**
     * Returns null for any category without a content URI (All, Custom, Other, Backup); otherwise
     * it returns the resolver's cursor, unsorted.
     */
    public static Cursor query(Context cx, FileCategory cat, String filter) {
        Uri uri = getContentUriByCategory(cat);
        String selection = buildSelectionByCategory(cat, filter);

        if (null == uri) {
            MyLog.e(TAG, "invalid uri, category:" + cat.toString());
            return null;
        }

        // 只查询SD 卡中的文件, 不查询设备中其他文件目录
        String storageDir = Environment.getExternalStorageDirectory().getPath();
        // Music, Video and Picture have no selection of their own and get only the storage-prefix
        // filter; the other categories with a URI have their selection ANDed with it in
        // parentheses.
        if(TextUtils.isEmpty(selection))
            selection = MediaStore.Files.FileColumns.DATA + " LIKE '" + storageDir + "%'";
        else
            selection = MediaStore.Files.FileColumns.DATA + " LIKE '" + storageDir + "%'" + " AND (" + selection + ")";

        MyLog.d(TAG, "uri = " + uri + "\tselection = " + selection);
        // id, 绝对路径, 文件大小, 修改时间, 文件名
        String[] columns = new String[] { FileColumns._ID,
                FileColumns.DATA, FileColumns.SIZE, FileColumns.DATE_MODIFIED, FileColumns.TITLE };
        return cx.getContentResolver().query(uri, columns, selection, null, null);  // 不排序
    }

    /**
     * Builds an OR chain of MIME equality tests and cuts the trailing " OR " at the last ")".
     * Types a and b give "(mime_type=='a') OR (mime_type=='b')". An empty set makes lastIndexOf -1
     * and the result "", which query treats as no selection.
     */
    private static String buildDocSelection() {
        StringBuilder selection = new StringBuilder();
        Iterator<String> iter = MimeUtils.docMimeTypesSet.iterator();
        while (iter.hasNext()) {
            String mimeType = iter.next();
            selection.append("(" + FileColumns.MIME_TYPE + "=='" + mimeType + "') OR ");
        }
        int positionOfLastOR = selection.lastIndexOf(")");
        return selection.substring(0, positionOfLastOR+1);
    }

    private static String buildSelectionByCategory(FileCategory cat, String filter) {
        String selection = null;
        switch (cat) {
            case Doc:
                selection = buildDocSelection();
                break;

            case Apk:
                // Matches paths ending in ".apk".
                selection = FileColumns.DATA + " LIKE '%." + APK_EXT + "'";
                break;

            case Search:
                // 转义单引号, 防止搜索词破坏查询语句
                String escapedFilter = filter == null ? null : filter.replace("'", "''");
                // A filter of it's becomes "title LIKE '%it''s%'".
                selection = FileColumns.TITLE + " LIKE '%" + escapedFilter  + "%'";
                break;

            case Music:
            case Video:
            case Picture:
            case All:
            case Custom:
            case Other:
            default:
                break;
        }
        return selection;
    }

    // MediaStore 抽象出来的海量文件媒体信息, 无法获取所有文件
    private static Uri getContentUriByCategory(FileCategory cat) {
        // Backup, and every category without a case here (All, Custom, Other), maps to null, which
        // makes query return null.
        Uri uri;
        String volumeName = "external";
        switch (cat) {
            case Music:
                uri = Audio.Media.getContentUri(volumeName);
                break;

            case Video:
                uri = Video.Media.getContentUri(volumeName);
                break;

            case Picture:
                // Picture uses the fixed external images URI rather than
                // getContentUri(volumeName).
                uri = Images.Media.EXTERNAL_CONTENT_URI;
                break;

            case Doc:
            case Apk:
            case Search:
                uri = Files.getContentUri(volumeName);
                break;

            case Backup:
            default:
                uri = null;
                break;
        }
        return uri;
    }
}
