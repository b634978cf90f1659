/*
 * Shows the files on a device's SMB share, optionally under a sub-folder. In the all-files view,
 * each directory is read from its cached ".filelist" or else listed directly, and the result is
 * saved to the local database. A category view is read from that database, or built by a
 * background scan service whose batches arrive through ScanFileReceiver. Each load first passes
 * checkDeviceState, which needs a wireless connection and a valid serial. After repeated failures
 * it sends a UDP discovery broadcast, and a valid reply resets the host and re-runs initData
 * through the handler. Fields retryCount, broadcastCount and scanMode, plus MyMainActivity's
 * global config, carry state between these steps, and EventBus registration lasts from initData to
 * onDestroyView.
 */
package com.velrelin.cloud.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.FileCategoryHelper;
import com.velrelin.cloud.activity.GlobalConsts;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.activity.SharedPreferencesHelper;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.activity.service.InfosService;
import com.velrelin.cloud.activity.service.ScanAllFileService;
import com.velrelin.cloud.activity.service.ScanFileService;
import com.velrelin.cloud.event.CustomizeEvent;
import com.velrelin.cloud.event.FirmWareEvent;
import com.velrelin.cloud.filter.CustomFileFilter;
import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.listener.OnFinishListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.model.PathInfo;
import com.velrelin.cloud.stream.HttpUtil;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.CheckTypeUtils;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.wifi.GetBroadAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jcifs.smb.CustomSmbFile;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 文件浏览器
 */
public class SmbStorageFileFragment extends StorageBaseFragment {

    private static final String TAG = "SmbStorageFileFragment";
    /**
     * Counts discovery broadcasts for the fragment's lifetime and is never reset here. The check
     * runs before the increment, so values 0, 1 and 2 pass and at most three broadcasts are sent.
     */
    private int broadcastCount = 0;
    private static final int BROADCAST_RETRY_MAX_COUNT = 2;
    private static final int RETRY_MAX_COUNT = 2;
    /**
     * Counts consecutive checkDeviceState attempts without success. It is reset on success and
     * whenever a refresh is started by the user or by a state change.
     */
    private int retryCount = 0;

    private CustomFileFilter fileFilter;
    private View footerView;

    /**
     * Sub-folder appended to the SMB root path. Empty means the share root itself.
     */
    private String mUsbRootPath = "";
    /**
     * Is 0 or one of the codes 18000 and 18002 stored by ScanFileReceiver. scanWireless starts a
     * full scan only while it is 0.
     */
    private int scanMode = 0;

    /**
     * No-argument constructor, which leaves mUsbRootPath empty so the share root is shown.
     */
    public SmbStorageFileFragment() {
    }

    /**
     * Stores the sub-folder that initData appends to the root and that getTitle shows at the root.
     */
    @SuppressLint("ValidFragment")
    public SmbStorageFileFragment(String usbRootPath) {
        this.mUsbRootPath = usbRootPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SMB flag is set before the base class builds the view.
        setSmb(true);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Undoes the EventBus registration made in initData and stops any full scan that is still
        // running.
        EventBus.getDefault().unregister(this);
        ScanAllFileService.stopService(mActivity);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // InfosService runs only while the fragment is resumed; onPause stops it.
        InfosService.startService(getActivity());
        // The host is brought up to date before resetSmbView may trigger a refresh, so the listing
        // uses the current device address.
        resetSmbConnect();
        resetSmbView();
    }

    @Override
    public void onPause() {
        super.onPause();
        InfosService.stopService(getActivity());
    }

    @Override
    public void updateTabView() {
        updateOperationPanel();
    }

    @Override
    public void initData() {
        MyLog.d(TAG, "initData => ");
        fileFilter = new CustomFileFilter();
        String path = SmbBuilder.getRootPath();
        // For example, root R with mUsbRootPath "usb1" becomes "R/usb1".
        if (!TextUtils.isEmpty(mUsbRootPath)) {
            path = path + "/" + mUsbRootPath;
        }
        MyLog.d(TAG, "rootPath = " + path);

        setPath(path, path);
        // initData runs again after a rediscovery (msg 10), when this is registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Re-applies the current category after the path has been set.
        setFileCategory(getCurrentCategory());
    }

    /**
     * Closes the activity when the device reports a Wi-Fi disconnect or a removed TF card. This
     * happens only while the activity exists and is not already finishing, with a toast first.
     */
    @Subscribe
    public void onEventMainThread(FirmWareEvent firmwareEvent) {
        if (firmwareEvent.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getContext(), getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        } else if (firmwareEvent.getEvent() == FirmWareEvent.Event.IS_LOADED_TF_CARD) {
            MyLog.d(TAG, "--IS_LOADED_TF_CARD--" + firmwareEvent.isLoadedTfcark());
            if (getActivity() != null && !getActivity().isFinishing() &&
                    !firmwareEvent.isLoadedTfcark()) {
                Toast.makeText(getContext(), getString(R.string.tfcark_out), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    @Override
    public void onRefreshFileList(String filepath) {
        // A null path is ignored.
        if (filepath == null) return;
        MyLog.d(TAG, "loading file path = " + filepath);
        // The list view is prepared first. retryCount is not reset here, so failures keep adding
        // up across repeated calls.
        initListView(filepath);
        checkDeviceState(false, filepath);
    }

    @Override
    public void onPullToRefreshFileList(String filepath) {
        // Gives a pull-to-refresh a fresh retry budget. Deleting the cached records, and passing
        // true to checkDeviceState, makes scanFiles skip the database and go to the device.
        retryCount = 0;
        MyLog.d(TAG, "onPullToRefreshFileList path = " + filepath);
        filelistUpdate(filepath);
        deleteFileRecord(filepath);
        setEnabled(false);
        checkDeviceState(true, filepath);
    }

    private void resetSmbView() {
        // One-shot flag in the global config that is cleared as soon as it is used.
        if (MyMainActivity.getGlobalConfig().resetSbmView) {
            retryCount = 0;
            MyMainActivity.getGlobalConfig().resetSbmView = false;
            refreshFileList();
        }
    }

    @Override
    public void setExistTfcard(boolean isExist) {
        // Refreshes only when the TF card state actually changes, so the same state reported twice
        // does not reload the list.
        boolean isChanged = MyMainActivity.getGlobalConfig().loadedTfcard != isExist;
        if (isChanged) {
            retryCount = 0;
            MyMainActivity.getGlobalConfig().loadedTfcard = isExist;
            refreshFileList();
        }
    }

    /**
     * Like setExistTfcard, reloads only when the stored work mode differs from the new one.
     */
    @Override
    public void setWorkMode(int workMode) {
        boolean isChanged = MyMainActivity.getGlobalConfig().workMode != workMode;
        if (isChanged) {
            retryCount = 0;
            MyMainActivity.getGlobalConfig().workMode = workMode;
            refreshFileList();
        }
    }

    @Override
    public void resetSmbConnect() {
        // Reconnects only when the builder's host differs from the global host, which can change
        // after a discovery broadcast.
        if (!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)) {
            SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        }
    }

    /**
     * Increments retryCount before checking it. On failure the product-info callback calls this
     * method again, so with a limit of 2 the calls leave counts 1, 2 and then 3, and the third
     * call gives up.
     */
    private void checkDeviceState(final boolean isPullToRefresh, final String path) {
        MyLog.d(TAG, "checkDeviceState isPullToRefresh = " + isPullToRefresh + " retryCount = " + retryCount);
        retryCount++;
        // After giving up, the state page is shown, navigation and actions are disabled, the list
        // is cleared, and a discovery broadcast is sent to look for the device's new address.
        if (retryCount > RETRY_MAX_COUNT) {
            updateStatePage();
            showNavigation(false);
            updateActionPanel(false);
            resetView(path);
            sendBroadcast();
            return;
        }
        MyLog.d(TAG, "connectedWireless = " + MyMainActivity.getGlobalConfig().connectedWireless + "  sn = " + MyMainActivity.getGlobalConfig().sn);
        // Success needs both a wireless connection and a serial that SharedPreferencesHelper
        // accepts for this activity.
        if (MyMainActivity.getGlobalConfig().connectedWireless && SharedPreferencesHelper.snIsValid(mActivity, MyMainActivity.getGlobalConfig().sn)) {
            MyLog.d(TAG, "connectedWireless == " + MyMainActivity.getGlobalConfig().connectedWireless);
            // Resets the counter so the next refresh gets the full retry budget.
            retryCount = 0;
            updateStatePage();
            // With no TF card loaded, the list is cleared instead of loaded and navigation is
            // hidden.
            if (MyMainActivity.getGlobalConfig().loadedTfcard) {
                refreshFiles(isPullToRefresh, path);
                showNavigation(true);
            } else {
                resetView(path);
                showNavigation(false);
            }
            updateActionPanel(true);
        } else {
            // Asks FILE_LIST to check the product info again, then repeats this check from its
            // callback with the same arguments.
            MyMainActivity.FILE_LIST.checkProductInfo(new OnFinishListener() {

                @Override
                public boolean onFinish(String... paths) {
                    checkDeviceState(isPullToRefresh, path);
                    return false;
                }
            });
        }
    }

    /**
     * Updates the title and the empty view to match the connection state. When disconnected,
     * pull-to-refresh stays enabled so the user can retry.
     */
    private void updateStatePage() {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            updateNavigationTitle();
            // The empty view is shown only when isTfcard is set and no card is loaded.
            if (MyMainActivity.getGlobalConfig().isTfcard && !MyMainActivity.getGlobalConfig().loadedTfcard) {
                showEmptyView(false);
            }
            MyLog.d(TAG, "getCurrentCategory = " + getCurrentCategory());
            getCurrentCategory();
        } else {
            updateNavigationTitle();
            setPullToRefreshEnabled(true);
            showEmptyView(false);
        }
    }

    /**
     * Stops any running full scan before starting a new one, so only one runs at a time. scanMode
     * blocks the restart while it is not 0.
     */
    private void scanWireless() {
        if (scanMode == 0) {
            ScanAllFileService.stopService(mActivity);
            ScanAllFileService.startService(mActivity, getDevice(), mRootPath, new ScanFileReceiver(new Handler()));
        }
    }

    /**
     * The all-files view loads the directory itself and hides the loading footer. Other categories
     * go through scanFiles.
     */
    private void refreshFiles(final boolean isPullToRefresh, final String filepath) {
        if (isAllCategory()) {
            loadFiles(isPullToRefresh, filepath);
            footerLoading(false);
        } else {
            scanFiles(isPullToRefresh, getCurrentCategory());
        }
    }

    /**
     * Runs on the FILE_LIST executor. A null entry from FileInfo.getFileInfo is skipped. If
     * nothing was read, the directory itself is listed through fileFilter. A path that is not an
     * existing directory clears the view and ends the task without a list update.
     */
    private void loadFiles(final boolean isPullToRefresh, final String filepath) {
        MyMainActivity.FILE_LIST.submit(new Runnable() {

            @Override
            public void run() {
                // The scroll position is computed before loading so that updateListView can
                // restore it for this path.
                int startIndex = computeScrollPosition(filepath);
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                CustomSmbFile file = null;
                BufferedReader reader = null;
                try {
                    MyLog.d(TAG, "loadFiles =4 " + filepath);
                    // a cached ".filelist" listing is preferred over listing the directory
                    file = SmbBuilder.getCustomSmbFile(filepath + File.separator + ".filelist");
                    MyLog.d(TAG, "smbfile = " + file.getPath() + "/" + file.exists() + "/" + file.isFile());
                    MyLog.d(TAG, "loadFiles =5 " + filepath);
                    if (file.exists() && file.isFile()) {
                        MyLog.d(TAG, "loadFiles =6 " + filepath);
                        try {
                            reader = new BufferedReader(
                                    new InputStreamReader(new SmbFileInputStream(file), "UTF-8"));
                        } catch (Exception ex) {
                            MyLog.d(TAG, "reader exception = " + ex.getMessage());
                        }
                        String line = "";
                        if (reader != null) {
                            while ((line = reader.readLine()) != null) {
                                MyLog.d(TAG, "line = " + line);
                                FileInfo fileInfo = FileInfo.getFileInfo(filepath, line);
                                if (fileInfo != null) {
                                    fileList.add(fileInfo);
                                }
                            }
                            reader.close();
                        }
                    }
                    MyLog.d(TAG, "fileList.size = " + fileList.size());
                    // A missing, unreadable or empty .filelist falls back to a live directory
                    // listing.
                    if (fileList.isEmpty()) {
                        file = SmbBuilder.getCustomSmbFile(filepath + File.separator);
                        if (file.exists() && file.isDirectory()) {
                            SmbFile[] files = file.listFiles(fileFilter);
                            int size = files.length;
                            MyLog.d(TAG, "child file size : " + size);
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    SmbFile child = files[i];
                                    // Files that FILE_LIST reports as being moved are left out of
                                    // the listing.
                                    if (MyMainActivity.FILE_LIST.isMoveFile(child.getPath())) {
                                        continue;
                                    }
                                    FileInfo fileinfo = FileInfo.getFileInfo(child, fileFilter);
                                    if (fileinfo != null) {
                                        fileList.add(fileinfo);
                                    }
                                }
                            }
                        } else {
                            resetView(filepath);
                            return;
                        }
                    }
                    if (!fileList.isEmpty()) {
                        // Non-empty results are saved to the database in the background for later
                        // category and offline reads.
                        saveFiles(filepath, fileList);
                    }
                } catch (Exception e) {
                    // On any error the reader is closed, the SMB connection for this file is
                    // dropped and the view is cleared. The list is not updated.
                    MyLog.e(TAG, "Exception = " + e.getMessage());
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (file != null) {
                        file.disConnect();
                    }
                    resetView(filepath);
                    return;
                }
                // Reached only when loading succeeded. The return statements above skip it.
                updateListView(isPullToRefresh, fileList, filepath, startIndex);
            }
        });
    }

    /**
     * Without a refresh and with cached records for this device, root and category, the list is
     * built from the database on a worker thread. Otherwise the scan service is started and
     * results arrive through ScanFileReceiver.
     */
    private void scanFiles(final boolean isRefresh, final FileCategoryHelper.FileCategory category) {
        MyLog.d(TAG, "scanFiles isPullToRefresh = " + isRefresh + "   category = " + category + " getDevice = " + getDevice());
        if (!isRefresh && fileInfoDao.isHasInfo(getDevice(), mRootPath, category)) {
            MyMainActivity.FILE_LIST.submit(new Runnable() {
                @Override
                public void run() {
                    ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                    boolean success = false;
                    try {
                        MyLog.d(TAG, "scanFiles from DB ");
                        // Set to true before the work starts, so only an exception turns it false.
                        success = true;
                        boolean isPictureCategory = isMediaCategory();
                        ArrayMap<String, List<FileInfo>> mediaArray = null;
                        if (isPictureCategory) {
                            mediaArray = new ArrayMap<String, List<FileInfo>>();
                        }
                        MyLog.d(TAG, "isPictureCategory = " + isPictureCategory + " category = " + category);
                        List<FileInfo> allinfos = fileInfoDao.getInfos(getDevice(), mRootPath, category);
                        int count = allinfos.size();
                        int startIndex = 0;
                        for (FileInfo fileInfo : allinfos) {
                            // Counts every database row, including skipped ones, and is used only
                            // in the log line.
                            startIndex++;
                            if (MyMainActivity.FILE_LIST.isMoveFile(fileInfo.filePath)) {
                                continue;
                            }
                            CustomSmbFile checkFile = SmbBuilder.getCustomSmbFile(fileInfo.filePath);
                            MyLog.d(TAG, "fileInfo = " + fileInfo.fileName + "  " + fileInfo.filePath + "   startIndex = " + startIndex + " count = " + count);
                            // Rows whose file no longer exists on the share are dropped from the
                            // view but stay in the database.
                            if (checkFile.exists()) {
                                fileInfo.parentPath = StringUtils.getPathFromFilepath(fileInfo.filePath);
                                if (isPictureCategory) {
                                    // media files are grouped into albums by parent directory
                                    List<FileInfo> childs = mediaArray.get(fileInfo.parentPath);
                                    if (childs == null) {
                                        childs = new ArrayList<FileInfo>();
                                        mediaArray.put(fileInfo.parentPath, childs);
                                    }
                                    childs.add(fileInfo);
                                } else {
                                    fileList.add(fileInfo);
                                }
                            }
                        }
                        if (isPictureCategory) {
                            // Builds one album per parent directory. For example, /a/x.jpg,
                            // /a/y.jpg and /b/z.jpg give album /a with two children and album /b
                            // with one. An album's date is its directory's lastModified, or -1
                            // when the directory is missing.
                            mAlbumList = new ArrayList<>();
                            Set<Map.Entry<String, List<FileInfo>>> entryArray = mediaArray.entrySet();
                            for (Map.Entry<String, List<FileInfo>> entry : entryArray) {
                                FileInfo album = new FileInfo();
                                CustomSmbFile file = SmbBuilder.getCustomSmbFile(entry.getKey());
                                if (file.exists()) {
                                    album.modifiedDate = file.lastModified();
                                } else {
                                    album.modifiedDate = -1L;
                                }
                                album.filePath = entry.getKey();
                                album.fileName = StringUtils.getNameFromFilepath(album.filePath);
                                album.isDir = true;
                                album.isSmb = true;
                                album.isAlbum = true;
                                album.childrens = entry.getValue();
                                mAlbumList.add(album);
                            }
                            // For media categories the shown list holds only the albums, not the
                            // individual files.
                            fileList.addAll(mAlbumList);
                        }
                    } catch (Exception e) {
                        success = false;
                    }
                    // Any failure leaves a cleared list instead of a partial one.
                    if (!success) {
                        resetView(null);
                        return;
                    }
                    // Category views pass no path and start at scroll index 0.
                    updateListView(isRefresh, fileList, null, 0);
                }
            });
        } else {
            // Clears the albums so that scan batches rebuild them from an empty list.
            if (isMediaCategory() && mAlbumList != null){
                mAlbumList.clear();
            }
            startScanService(isRefresh, category);
            // The view is cleared at once, and ScanFileReceiver then fills it in batch by batch.
            resetView(null);
        }
    }

    private void startScanService(boolean isRefresh, FileCategoryHelper.FileCategory category) {
        String sn = getDevice();
        MyLog.d(TAG, "startScanService .......device = " + sn);
        // Without a device serial no scan is started.
        if (sn == null){
            return;
        }
        // Stops any earlier scan before starting a new one, so only one category scan runs at a
        // time.
        ScanFileService.stopService(mActivity);
        ScanFileService.startService(mActivity, sn, mRootPath, category.toString(), isRefresh, new ScanFileReceiver(new Handler()));
    }

    private void saveFiles(final String filepath, final ArrayList<FileInfo> list) {
        // Runs without waiting for completion, on the FILE_LIST executor. Records are keyed by
        // device serial and directory path.
        MyMainActivity.FILE_LIST.execute(new Runnable() {

            @Override
            public void run() {
                fileInfoDao.addInfos(getDevice(), filepath, list);
            }
        });
    }

    private void deleteFileRecord(String filepath) {
        // The all-files view deletes only this path's records. A category view deletes every
        // record of the current category for the device.
        if (isAllCategory()) {
            fileInfoDao.delete(getDevice(), filepath);
        } else {
            FileCategoryHelper.FileCategory category = getCurrentCategory();
            fileInfoDao.delete(getDevice(), category);
        }
    }

    /**
     * Receives scan progress, delivered on the Looper of the thread that created its Handler.
     * Batches whose category no longer matches the current one are ignored, so a stale scan cannot
     * fill the wrong view.
     */
    @SuppressLint("ParcelCreator")
    class ScanFileReceiver extends ResultReceiver {

        public ScanFileReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            MyLog.d(TAG, "resultCode = " + resultCode);
            // Result code 8344 delivers a batch. For media categories, a batch with a "dir" entry
            // becomes an album. It is matched against mAlbumList with indexOf: a match has its
            // children replaced, otherwise the album is appended. Only that album is then added to
            // the view.
            if (resultCode == 8344) {
                String category = resultData.getString("category");
                boolean isPullToRefresh = resultData.getBoolean("PullToRefresh", false);
                if (getCurrentCategory().toString().equals(category)) {
                    FileInfo dir = (FileInfo) resultData.getSerializable("dir");
                    List<FileInfo> list = (List<FileInfo>) resultData.getSerializable("list");
                    if (dir != null && isMediaCategory()) {
                        dir.isAlbum = true;
                        dir.childrens = list;
                        int index = mAlbumList.indexOf(dir);
                        MyLog.d(TAG, "dirInfo = " + dir.filePath + " list = " + list.size() +
                                "  index = " + index);
                        if (index != -1) {
                            mAlbumList.get(index).childrens = dir.childrens;
                        } else {
                            mAlbumList.add(dir);
                        }
                        List<FileInfo> fileList = new ArrayList<FileInfo>();
                        fileList.add(dir);
                        addFiles(isPullToRefresh, fileList);
                    } else {
                        addFiles(isPullToRefresh, list);
                    }
                }
            } else if (resultCode == 8345) {
                String category = resultData.getString("category");
                boolean isPullToRefresh = resultData.getBoolean("PullToRefresh", false);
                if (getCurrentCategory().toString().equals(category)) {
                    refreshListView(isPullToRefresh);
                }
                footerLoading(false);
            } else if (resultCode == 8343) {
                footerLoading(true);
            } else if (resultCode == 18000) {
                scanMode = 18000;
            } else if (resultCode == 18001) {
                scanMode = 0;
            } else if (resultCode == 18002) {
                scanMode = 18002;
            }
        }
    }

    @Override
    public String getDevice() {
        // The device id is the serial held in the global config.
        return MyMainActivity.getGlobalConfig().sn;
    }

    @Override
    public ArrayList<PathInfo> getCommonPaths() {
        // The SMB view offers no shortcut paths.
        return new ArrayList<PathInfo>();
    }

    @Override
    public ArrayList<String> getImages(String filepath) {
        // Ignores filepath. It collects every current entry whose MIME type starts with "image",
        // in list order.
        ArrayList<String> infos = new ArrayList<String>();
        List<FileInfo> allInfos = getAllFileInfos();
        for (FileInfo fileInfo : allInfos) {
            String fileType = MimeUtils.getMimeType(fileInfo.filePath);
            if (fileType != null && fileType.startsWith("image")) {
                infos.add(fileInfo.filePath);
            }
        }
        return infos;
    }

    public ArrayList<String> getAudios_b(String filepath) {
        ArrayList<String> infos = new ArrayList<String>();
        StringBuffer sb = new StringBuffer("http://").append(HttpUtil.IP).append(":").append(HttpUtil.PORT).append("/smb=");
        String paths = SmbBuilder.removeSmbPrefix(filepath);
        infos.add(sb + paths);
        MyLog.d(TAG, "infos = " + infos.get(0));
        List<FileInfo> allInfos = getAllFileInfos();
        for (FileInfo fileInfo : allInfos) {
            String fileType = MimeUtils.getMimeType(fileInfo.filePath);
            MyLog.d(TAG, "info.filePath = " + fileInfo.filePath);
            if (fileType != null && fileType.startsWith("audio")) {
                // The selected file is left out of the rest of the list by exact path comparison,
                // so it appears only once, at the head.
                if (!filepath.equals(fileInfo.filePath)) {
                    infos.add(fileInfo.filePath);
                }
            }
        }
        return infos;
    }

    @Override
    public ArrayList<String> getAudios(String filepath) {
        // The selected path is added first, unchanged. Every other audio entry becomes a URL on
        // NanoStreamer's address with its prefix-stripped path encoded as UTF-8. An entry counts
        // as audio if its MIME type starts with "audio" or CheckTypeUtils says so.
        ArrayList<String> infos = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        sb.append("http://");
        sb.append(NanoStreamer.INSTANCE().getIp());
        sb.append(":");
        sb.append(NanoStreamer.INSTANCE().getPort());
        sb.append("/smb=");
        MyLog.d(TAG, "selectFilePath == " + filepath);
        MyLog.d(TAG, "selectFilePath" + " => " + filepath);
        infos.add(filepath);
        List<FileInfo> allInfos = getAllFileInfos();
        for (FileInfo fileInfo : allInfos) {
            String fileType = MimeUtils.getMimeType(fileInfo.filePath);
            if (fileType != null && (fileType.startsWith("audio") || CheckTypeUtils.isAudio(fileInfo.filePath))) {
                if (!filepath.equals(fileInfo.filePath)) {
                    String paths = SmbBuilder.removeSmbPrefix(fileInfo.filePath);
                    // The concatenation makes a new string each time, so the shared prefix in sb
                    // stays the same for every entry.
                    infos.add(sb + StringUtils.encodeUTF8(paths));
                }
            }
        }
        return infos;
    }

    @Override
    public FileInfo getSubtitleFile(final String selectedFileDirPath) {
        List<FileInfo> allInfos = getAllFileInfos();
        for (FileInfo fileInfo : allInfos) {
            // Returns the first subtitle file in list order whose path starts with the given text.
            // This is a plain prefix test, so "/a/b" also matches "/a/bc/x.srt".
            if (fileInfo.filePath.startsWith(selectedFileDirPath)) {
                if (CheckTypeUtils.isSubtitles(fileInfo.fileName)) {
                    return fileInfo;
                }
            }
        }
        return null;
    }

    @Override
    public String getTitle() {
        // At the root of a sub-folder the folder name is the title, at the plain root it is the
        // product name, and deeper down it is the current title.
        if (isRootPath() && !TextUtils.isEmpty(mUsbRootPath)) {
            return mUsbRootPath;
        }
        return isRootPath() ? MyMainActivity.FILE_LIST.getProductName() : getCurrentTitle();
    }

    private void footerLoading(final boolean yes) {
        // The work is posted to mHandler so it can be called from scan callbacks and worker
        // threads. The footer is inflated once and reused.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (footerView == null) {
                    footerView = LayoutInflater.from(mActivity).inflate(R.layout.progress_loading, null);
                }
                if (yes) {
                    // When more than one footer is already attached, nothing is added, so repeated
                    // 8343 results do not stack copies.
                    if (getRefreshableView().getFooterViewsCount() > 1) {
                        return;
                    }
                    getRefreshableView().addFooterView(footerView, null, false);
                } else {
                    getRefreshableView().removeFooterView(footerView);
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                retryCount = 0;
                initData();
            }
        }
    };

    /**
     * Sends one UDP discovery request from a new thread and waits for a single reply. If the reply
     * names a valid IP, it becomes the global host and message 10 re-runs initData. Failures and
     * timeouts are only printed.
     */
    private void sendBroadcast() {
        MyLog.d(TAG, "--sendBroadcast--");
        if (broadcastCount > BROADCAST_RETRY_MAX_COUNT) {
            return;
        }
        broadcastCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int brocastPort = 9999; // local UDP port the socket is bound to
                int receivePort = 9083; // device UDP port the discovery request is sent to
                String msg = "www.discovery.example";
                String sourceIP = null;
                String targetIP = null;
                DatagramSocket socket = null;
                try {
                    targetIP = GetBroadAddress.getBroadAddress(mActivity);
                    MyLog.d(TAG, "targetIP: " + targetIP);
                    socket = new DatagramSocket(brocastPort);
                    // receive() blocks for at most 5000 ms and then throws, which is caught below
                    // and leaves sourceIP null.
                    socket.setSoTimeout(5000);
                    socket.send(new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName(targetIP),
                            receivePort));
                    byte[] buf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    byte[] recebuf = buf;
                    // Only the received byte count is decoded, not the whole 1024-byte buffer.
                    String msgFromServer = (new String(
                            recebuf, 0, packet.getLength()));
                    MyLog.d(TAG, msgFromServer);
                    // reply format: "<msg>&<device ip>"
                    String[] msgs = msgFromServer.split("&");
                    if (msgFromServer != null) {
                        // The reply must have at least two parts and echo the request text first;
                        // otherwise sourceIP stays null.
                        if (msgs.length >= 2) {
                            if (msgs[0].equals("www.discovery.example")) {
                                sourceIP = msgs[1];
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                // The address is checked with isValidIP before the global host is changed.
                if (sourceIP != null && AndroidUtils.isValidIP(sourceIP)) {
                    MyLog.d(TAG, "sourceIP: " + sourceIP);
                    GlobalConsts.initIP(sourceIP);
                    handler.sendEmptyMessage(10);
                }
            }
        }).start();
    }

    /**
     * Receives CustomizeEvent posts and does nothing with them.
     */
    @Subscribe
    public void onEventMainThread(CustomizeEvent authEvent) {
    }

}
