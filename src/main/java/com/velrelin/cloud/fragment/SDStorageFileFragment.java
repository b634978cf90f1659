/*
 * Browses local device storage for one tab. initData picks a navigation root and a start
 * directory, registers with EventBus and applies the current category; after that, list refreshes
 * go through refreshFiles. In the all-files category a directory is listed straight from disk.
 * Other categories query the media store, and media categories are grouped into per-folder albums.
 * Both loaders are submitted to MyMainActivity.FILE_LIST, and each hands its result, possibly
 * empty, to updateListView from a finally block. The fragment also builds URI lists of images and
 * audio for viewers and asks the media scanner to pick up changed files.
 */
package com.velrelin.cloud.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.event.FlashSizeEvent;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.model.PathInfo;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.FileUtils;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SDStorageFileFragment extends StorageBaseFragment {
    private static final String TAG = "SDStorageFileFragment";

    /**
     * ROOT_PATH is the top of navigation handed to setPath, and SDCARD_PATH is the start directory
     * used when the card is ready. initData sets both to the same value before either is used.
     */
    private String ROOT_PATH = "/sdcard";
    private String SDCARD_PATH = ROOT_PATH;

    /**
     * Filled in initData from AndroidUtils.getDeviceID and returned by getDevice, so it is null
     * until initData has run.
     */
    private String deviceID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Drops the subscription made at the end of initData.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refreshes both panels, telling the action panel whether the wireless device is connected
     * according to the global config.
     */
    @Override
    public void updateTabView() {
        updateOperationPanel();
        updateActionPanel(MyMainActivity.getGlobalConfig().connectedWireless);
    }

    @Override
    public void initData() {
        // Only the first external path matters: it is logged here and reused below as the fallback
        // start directory when the primary card is not ready.
        String[] extPaths = AndroidUtils.getExtSDCardPaths();
        if (extPaths.length > 0) {
            String extPath = extPaths[0];
            File file = new File(extPath);
            MyLog.d(TAG, "extPath = " + extPath + "    length = " + extPaths.length + "    file = " + file.exists() + " ROOT_PATH = " + ROOT_PATH);

        }


        // Probes a fixed external-card directory chosen by API level: /storage/sdcard1 below 23,
        // otherwise /mnt/ext_sdcard. A non-empty listing sets the external-card flag and moves the
        // root to the parent mount point.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            File file1 = new File("/storage/sdcard1");
            MyLog.d(TAG, "file1.exists() == " + file1.exists() + "   isDirectory= " + file1.isDirectory() + " listFiles = " + file1.listFiles());
            if (!file1.exists() || !file1.isDirectory() || file1.listFiles() == null) {
            } else {
                MyLog.d(TAG, "file1.exists() => " + file1.exists() + "   isDirectory= " + file1.isDirectory() + " listFiles = " + file1.listFiles().length);
                if (file1.listFiles().length > 0) {
                    hasExtSdcard = true;
                    ROOT_PATH = "/storage";
                    SDCARD_PATH = ROOT_PATH;
                }
            }
        } else {
            //android 6.0
            File file2 = new File("/mnt/ext_sdcard");
            MyLog.d(TAG, "file2.exists() == " + file2.exists() + "   isDirectory= " + file2.isDirectory() + " listFiles = " + file2.listFiles());
            if (!file2.exists() || !file2.isDirectory() || file2.listFiles() == null) {
            } else {
                MyLog.d(TAG, "file2.exists() => " + file2.exists() + "   isDirectory= " + file2.isDirectory() + " listFiles = " + file2.listFiles().length);
                if (file2.listFiles().length > 0) {
                    hasExtSdcard = true;
                    ROOT_PATH = "/mnt";
                    SDCARD_PATH = ROOT_PATH;
                }
            }
        }

        // Whatever the probes above found, these lines leave no external-card flag and /sdcard as
        // both root and start path. For example, on API 22 with a populated /storage/sdcard1 the
        // root still ends up as /sdcard.
        hasExtSdcard = false;
        ROOT_PATH = "/sdcard";
        SDCARD_PATH = ROOT_PATH;
        MyLog.d(TAG, "ROOT_PATH = " + ROOT_PATH);


        // The start directory is SDCARD_PATH when the card is ready, otherwise the first external
        // path if there is one, else ROOT_PATH.
        String currentDir = ROOT_PATH;
        if (AndroidUtils.isSDCardReady()) {
            currentDir = SDCARD_PATH;
        } else {
            if (extPaths.length > 0) {
                currentDir = extPaths[0];
            }
        }

        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory());
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory().getPath());
        showNavigation(true);
        updateNavigationTitle();
        setPath(ROOT_PATH, currentDir);

        deviceID = AndroidUtils.getDeviceID(mActivity);
        MyLog.d(TAG, "ROOT_PATH = " + ROOT_PATH + "  deviceID = " + deviceID + " currentDir = " + currentDir);
        EventBus.getDefault().register(this);

        setFileCategory(getCurrentCategory());
    }

    /**
     * Null, missing or non-directory paths are ignored and the current list stays as it is.
     * Otherwise the list view is reset for the path and loaded without the pull-to-refresh flag.
     */
    @Override
    public void onRefreshFileList(final String path) {
        if (path == null) return;
        MyLog.d(TAG, "loading file path : " + path);
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        initListView(path);
        refreshFiles(false, file);
    }

    /**
     * Unlike onRefreshFileList there is no existence check and no initListView. In all-files mode
     * a missing path lists nothing, because listFiles returns null.
     */
    @Override
    public void onPullToRefreshFileList(String path) {
        refreshFiles(true, new File(path));
    }

    /**
     * The all-files category lists the directory itself. Any other category ignores the file and
     * queries the media store after a 1.5 s delay on mHandler, passing the pull-to-refresh flag on
     * to the list update.
     */
    private void refreshFiles(boolean isPullToRefresh, File file) {
        if (isAllCategory()) {
            loadFiles(file);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryFiles(isPullToRefresh);
                }
            }, 1500);
        }
    }

    /**
     * The scroll position is computed on the calling thread before the task is submitted, then
     * passed to updateListView along with the entries.
     */
    private void loadFiles(final File file) {
        final int position = computeScrollPosition(file.getPath());

        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> data = new ArrayList<FileInfo>();
                try {
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        int length = files.length;
                        MyLog.d(TAG, "child file size : " + length);
                        for (int i = 0; i < length; i++) {
                            File f = files[i];
                            // Skips entries that FILE_LIST reports as being moved.
                            if (MyMainActivity.FILE_LIST.isMoveFile(f.getPath())) continue;
                            String path = f.getAbsolutePath();
                            if (FileUtils.isNormalFile(path)
                                    && FileUtils.shouldShowFile(path)) {
                                FileInfo lFileInfo = FileInfo.getFileInfo(f, null);
                                if (lFileInfo != null) {
                                    // At the root with the external-card flag set, only entries
                                    // under the listed sdcard mount prefixes are kept; for
                                    // example, /storage/emulated would be dropped.
                                    if (hasExtSdcard && isRootPath()) {
                                        if (path.startsWith("/storage/sdcard") || path.startsWith("/mnt/sdcard") || path.startsWith("/mnt/ext_sdcard")) {
                                            data.add(lFileInfo);
                                        }
                                    } else {
                                        data.add(lFileInfo);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // Runs even when listing throws, so the list receives whatever entries were
                    // collected before the failure.
                    updateListView(false, data, null, position);
                }
            }
        });
    }

    private void queryFiles(final boolean isPullToRefresh) {
        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> data = new ArrayList<FileInfo>();
                // Media categories group hits by parent folder into albums, while other categories
                // produce a flat list.
                boolean isPictureCategory = isMediaCategory();
                Cursor cursor = null;
                try {
                    MyLog.d(TAG, "isPictureCategory = " + isPictureCategory);
                    ArrayMap<String, List<FileInfo>> albumMap = null;
                    if (isPictureCategory) {
                        albumMap = new ArrayMap<String, List<FileInfo>>();
                    }
                    // Columns are read by index: 0 is the id, 1 the path, 2 the size and 3 the
                    // modification time in seconds.
                    cursor = FileCategoryHelper.query(mActivity, getCurrentCategory(), "");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            FileInfo fileInfo = new FileInfo();
                            String file_path = cursor.getString(1);
                            if (MyMainActivity.FILE_LIST.isMoveFile(file_path)) continue;
                            File file = new File(file_path);
                            // Rows whose file no longer exists on disk are skipped.
                            if (!file.exists()) {
                                MyLog.e(TAG, "filePath = " + file_path + " file.exists() = " + file.exists());
                                continue;
                            }
                            fileInfo.dbId = cursor.getLong(0);
                            fileInfo.filePath = file_path;
                            fileInfo.parentPath = StringUtils.getPathFromFilepath(fileInfo.filePath);
                            fileInfo.fileName = StringUtils.getNameFromFilepath(fileInfo.filePath);
                            fileInfo.fileSize = cursor.getLong(2);
                            // Converts seconds to milliseconds, for example 1600000000 becomes
                            // 1600000000000.
                            fileInfo.modifiedDate = cursor.getLong(3) * 1000;

                            MyLog.d(TAG, "fileInfo fileName => " + fileInfo.fileName + "  filePath = " + fileInfo.filePath + " modifiedDate = " + fileInfo.modifiedDate);
                            // Rows with the same parent path share one list. For example,
                            // /sdcard/DCIM/a.jpg and /sdcard/DCIM/b.jpg both end up under the key
                            // /sdcard/DCIM.
                            if (albumMap != null) {
                                List<FileInfo> childrens = albumMap.get(fileInfo.parentPath);
                                if (childrens == null) {
                                    childrens = new ArrayList<FileInfo>();
                                    albumMap.put(fileInfo.parentPath, childrens);
                                }
                                childrens.add(fileInfo);
                            } else {
                                data.add(fileInfo);
                            }
                        }
                        cursor.close();
                    }
                    if (albumMap != null) {
                        // mAlbumList is rebuilt on every media query. Each album entry is a
                        // FileInfo for the folder itself, with its rows attached as childrens, and
                        // folders that no longer exist are dropped.
                        mAlbumList = new ArrayList<FileInfo>();
                        Iterator<Map.Entry<String, List<FileInfo>>> iterator = albumMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, List<FileInfo>> album = iterator.next();
                            String album_path = album.getKey();
                            File file = new File(album_path);
                            if (!file.exists()) {
                                continue;
                            }
                            FileInfo fileInfo = FileInfo.getFileInfo(file, null);
                            fileInfo.isAlbum = true;
                            fileInfo.childrens = album.getValue();
                            mAlbumList.add(fileInfo);
                        }
                        data.addAll(mAlbumList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // The normal path has already closed the cursor after the loop. This guard
                    // covers an exception mid-iteration without closing twice.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // Category results always reset the scroll position to 0, unlike directory
                    // listings.
                    updateListView(isPullToRefresh, data, null, 0);
                }
            }
        });
    }

    @Override
    public String getDevice() {
        return deviceID;
    }

    @Override
    public ArrayList<PathInfo> getCommonPaths() {
        return new ArrayList<PathInfo>();
    }


    /**
     * filePath is not used. The result is every image among the FileInfos from getAllFileInfos, in
     * that order, as local file URIs.
     */
    @Override
    public ArrayList<String> getImages(String filePath) {
        ArrayList<String> images = new ArrayList<String>();
        List<FileInfo> fileInfos = getAllFileInfos();
        for (FileInfo fileInfo : fileInfos) {
            String mimetype = MimeUtils.getMimeType(fileInfo.filePath);
            if (mimetype != null && mimetype.startsWith("image")) {
                images.add(IntentBuilder.getLocalFileUri(getActivity(), fileInfo.filePath).toString());
            }
        }

        return images;
    }

    /**
     * The given file goes first, followed by the other audio files from the list, skipping the
     * given one so it does not appear twice. For example, passing b.mp3 with [a.mp3, b.mp3, c.mp3]
     * gives b, a, c.
     */
    @Override
    public ArrayList<String> getAudios(String filePath) {
        ArrayList<String> audios = new ArrayList<String>();

        audios.add(IntentBuilder.getLocalFileUri(getActivity(), filePath).toString());
        List<FileInfo> fileInfos = getAllFileInfos();
        for (FileInfo fileInfo : fileInfos) {
            String mimetype = MimeUtils.getMimeType(fileInfo.filePath);
            if (mimetype != null && mimetype.startsWith("audio") && !filePath.equals(fileInfo.filePath)) {
                audios.add(IntentBuilder.getLocalFileUri(getActivity(), fileInfo.filePath).toString());
            }
        }
        return audios;
    }

    @Override
    public String getTitle() {
        // At the navigation root the tab name is shown instead of the folder title.
        return isRootPath() ? mActivity.getString(R.string.tab_my_device) : getCurrentTitle();
    }

    @Override
    public void onFileChanged(String fileName, String[] filePaths) {
        notifyFileSystemChanged(fileName, filePaths);
    }

    /**
     * Returns when fileName is null. From KitKat on, each entry in filePaths gets its own
     * scan-file broadcast, and a null or empty array sends nothing. Before KitKat, a directory
     * sends a media-mounted broadcast aimed at the media provider's scanner receiver for the whole
     * external storage, and a plain file gets one scan-file broadcast.
     */
    private void notifyFileSystemChanged(String fileName, String[] filePaths) {
        MyLog.d(TAG, "notifyFileSystemChanged path = " + fileName + "    filePaths = " + filePaths);
        if (fileName == null) return;
        MyLog.d(TAG, "android.os.Build.VERSION.SDK_INT  = " + android.os.Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //android 4.4
            if (filePaths == null || filePaths.length == 0) return;
            MyLog.d(TAG, "filePaths  = " + filePaths.length);
            for (String filePath : filePaths) {
                MyLog.d(TAG, "filePath  = " + filePath);
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                final File file = new File(filePath);
                intent.setData(Uri.fromFile(file));
                mActivity.sendBroadcast(intent);
            }
        } else {
            Intent lrefreshIntent = null;
            if (new File(fileName).isDirectory()) {
                lrefreshIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                lrefreshIntent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
                lrefreshIntent.setData(IntentBuilder.getLocalFileUri(mActivity, Environment
                        .getExternalStorageDirectory().toString()));
            } else {
                lrefreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                lrefreshIntent.setData(IntentBuilder.getLocalFileUri(mActivity, fileName));
            }
            mActivity.sendBroadcast(lrefreshIntent);
        }
    }

    @Override
    public FileInfo getSubtitleFile(String filePath) {
        return null;
    }

    @Subscribe
    public void onEventMainThread(FlashSizeEvent event) {
    }
}
