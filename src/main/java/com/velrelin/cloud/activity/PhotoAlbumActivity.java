/*
 * Backs up the phone's "Camera" bucket photos to an SMB share and restores them, listing past
 * backups kept in a local database. Record loading runs on the MyMainActivity.FILE_LIST executor
 * and hands results to the UI thread, and pull-to-refresh reloads them. A backup queries
 * MediaStore for photo paths, asks the user to confirm, then copies each file on a new thread
 * through DownloadUtils. The listener counts finished files, saves one row per file under the
 * run's backupTime, and drives the circular progress dialog. A restore fetches the rows matching a
 * record's backupTime, copies them into the local camera folder and triggers a media scan. The
 * fields index, total, photoCount and isCancelProgress are reset at the start of each operation
 * and shared by the worker thread, the listener and the dialog.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.dao.BackupInfoDao;
import com.velrelin.cloud.dao.BackupPhoneInfoDao;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.BackupInfo;
import com.velrelin.cloud.model.BackupPhoneInfo;
import com.velrelin.cloud.ui.CircleProgressBar;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.DownloadUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jcifs.smb.SmbFile;

/**
 * 相册备份
 * 
 */
public class PhotoAlbumActivity extends CustomActivity {
    static final String TAG = "PhotoAlbumActivity";

    /**
     * Only MediaStore images whose bucket display name equals this value are backed up, and the
     * same filter is used to find the local camera folder when restoring.
     */
    static final String BUCKET_NAME = "Camera";

    private PullToRefreshListView mListView;
    private CustomAdapter<BackupInfo> mAdapter;
    /**
     * Set on the UI thread by the progress dialog's Cancel button. The worker loops poll it before
     * each file, and DownloadUtils reads it through backupListener.isCancel().
     */
    private boolean isCancelProgress;

    private ArrayList<BackupInfo> infos = new ArrayList<BackupInfo>();

    private BackupInfoDao backupInfoDao;
    private BackupPhoneInfoDao backupPhoneInfoDao;

    /**
     * Filled by queryPhoto() in onBackup() before the confirm dialog, and iterated later by the
     * doBackupAlbum worker, so onBackup must run first.
     */
    private ArrayList<String> photos;

    /**
     * total is the denominator in the "(index/total)" label. photoCount counts only the files
     * whose transfer the listener reported as downloaded.
     */
    private int total, photoCount;
    /**
     * One timestamp per backup run. It links the summary BackupInfo record to every
     * BackupPhoneInfo row, and restore looks rows up by it.
     */
    private Date backupTime; // 备份的时间
    /**
     * One-based position of the file being processed. It is incremented before the existence
     * check, so files that are skipped still advance it.
     */
    private int index; // 执行序号

    private View emptyView;
    private View progressView;

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
            loadRecords();
        }

    };

    /** 备份过程中的监听 */
    private DownloadUtils.BackupListener backupListener = new DownloadUtils.BackupListener() {

        @Override
        public void downloading(int progress) {
            // Progress arrives on the transfer thread, so updateProcess posts it to the UI
            // handler.
            updateProcess(progress);
        }

        @Override
        public void downloaded(String name, String path) {
            // restorePhoto and backupPhoto compare photoCount with a snapshot taken before the
            // transfer. An unchanged count makes them delete the target file.
            photoCount++;
            storeBackupPhoneInfo(name, path);
        }

        @Override
        public boolean isCancel() {
            // Polled by DownloadUtils during a transfer, so Cancel can also stop the current file,
            // not only the loop.
            return isCancelProgress;
        }
    };

    private TextView fileNameView;
    private TextView fileCountView;
    private CircleProgressBar progressBar;
    private AlertDialog operationProgressDialog;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_photo_album, true);
        setToolbarTitle(R.string.item_photos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case R.id.action_backup:
            // The View argument is not read by onBackup, so null is enough here.
            onBackup(null);
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initViews() {
        super.initViews();

        emptyView = findViewById(R.id.empty_view);
        progressView = findViewById(R.id.progress_view);
        // The spinner stays up until updateListView hides it after the first load.
        progressView.setVisibility(View.VISIBLE);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
    }

    @Override
    protected void initData() {
        super.initData();
        backupInfoDao = new BackupInfoDao(this);
        backupPhoneInfoDao = new BackupPhoneInfoDao(this);

        mListView.setOnRefreshListener(refreshListener);
        // The adapter is bound to the infos list itself, so updateListView fills that same list in
        // place and then notifies the adapter.
        mAdapter = new CustomAdapter<BackupInfo>(this, R.layout.album_item, infos) {

            @Override
            public void convert(ViewHolder helper, int position, final BackupInfo info) {
                // Listeners are set again on every bind, because recycled row views must point at
                // the BackupInfo now at this position.
                helper.setText(R.id.backup_time, StringUtils.formatDateString(PhotoAlbumActivity.this, info.backupTime));

                TextView restoreView = (TextView) helper.getView(R.id.operation_restore);
                restoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRestoreAlbum(info);
                    }
                });

                TextView deleteView = (TextView) helper.getView(R.id.operation_delete);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRemoveAlbum(info);
                    }
                });
            }
        };

        mListView.setAdapter(mAdapter);

        // Pull-to-refresh stays off until the first load finishes; sortCurrentList turns it back
        // on.
        initListView();

        loadRecords();
    }

    /** 开始备份 */
    public void onBackup(View view) {
        // The MediaStore query runs synchronously on the UI thread, so the wait dialog only spans
        // the query. It is hidden at the end whether or not the confirm dialog was shown.
        showProgressDialog(R.string.please_wait);
        // Kept in the field because the worker thread started after confirmation reads it later.
        photos = queryPhoto();
        total = photos.size();
        if (total == 0) {
            AndroidUtils.showToast(this, R.string.photo_album_unfind_photo);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.message);
            builder.setMessage(getString(R.string.photo_album_backup_confirm_message, total));
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doBackupAlbum();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        hideProgressDialog();
    }

    /** 恢复数据 */
    private void onRestoreAlbum(final BackupInfo info) {
        showProgressDialog(R.string.please_wait);
        // The database read runs off the UI thread. The finally block always hides the wait dialog
        // and shows the restore dialog; if the query throws, the empty list leads to the "no
        // photo" toast.
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<BackupPhoneInfo> phoneInfos = new ArrayList<BackupPhoneInfo>();
                try {
                    // These are the rows storeBackupPhoneInfo saved with the same backupTime value
                    // during that backup run.
                    phoneInfos = backupPhoneInfoDao.getInfosByBackupTime(info.backupTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    hideProgressDialog();
                    showRestoreAlbumDialog(phoneInfos);
                }
            }
        });
    }

    /**
     * @param list
     *            需要恢复的照片
     */
    private void showRestoreAlbumDialog(final ArrayList<BackupPhoneInfo> list) {
        // Called from an executor thread, so the dialog or toast must be posted to the main
        // handler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final int size = list.size();
                if (size == 0) {
                    AndroidUtils.showToast(PhotoAlbumActivity.this, R.string.photo_album_unfind_photo);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAlbumActivity.this);
                    builder.setTitle(R.string.message);
                    builder.setMessage(getString(R.string.photo_album_restore_confirm_message, size));
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doRestoreAlbum(list);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    private void doRestoreAlbum(final ArrayList<BackupPhoneInfo> list) {
        // Showing the dialog is a post to mHandler, and initProcess and updateProcess post to the
        // same handler. Runnables run in order, so the dialog views exist before the first
        // progress update is applied.
        showOperationProgressDialog(getString(R.string.photo_album_restore));
        total = list.size();

        index = 0;
        photoCount = 0;
        isCancelProgress = false;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The trailing slash is needed because restorePhoto appends the remote file
                    // name directly.
                    String cameraPath = getCameraPath() + "/";

                    File cameraFile = new File(cameraPath);
                    // If the folder is missing, nothing is restored and only a "not found" toast
                    // appears.
                    if (cameraFile.exists()) {
                        for (BackupPhoneInfo info : list) {
                            if (isCancelProgress) {
                                break;
                            }
                            restorePhoto(cameraPath, info.path);
                        }

                        // photoCount holds only completed files, so after a cancel or some
                        // failures the toast shows the partial number.
                        showToast(getString(R.string.photo_album_restore_success, photoCount));

                        // Besides the per-file scans, the whole external storage root is rescanned
                        // once after the loop.
                        notifyFileSystemChanged(Environment.getExternalStorageDirectory().getAbsolutePath());

                    } else {
                        showToast(getString(R.string.photo_album_no_find));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.photo_album_restore_fail);
                } finally {
                    hideOperationProgressDialog();
                }
            }
        }).start();
    }

    /**
     * Copies one remote file into dirFile under the same name. It skips the file when the remote
     * copy is missing or a local file of that name exists. Exceptions are caught here so the
     * restore loop goes on with the next entry.
     */
    private void restorePhoto(String dirFile, String remoteName) {
        try {
            SmbFile remoteFile = SmbBuilder.getSmbFile(remoteName);

            // Incremented before any check, so the label follows list position. The third entry
            // shows " (3/10)" even if the second one did not exist remotely.
            index++;

            if (remoteFile.exists()) {
                StringBuffer nameBuffer = new StringBuffer();
                nameBuffer.append(" (").append(index).append("/").append(total).append(")");

                initProcess(remoteFile.getName(), nameBuffer.toString());

                String localFileName = dirFile + remoteFile.getName();
                File localFile = new File(localFileName);
                if (!localFile.exists()) {
                    // The empty local file is created first. If the transfer throws or never
                    // reports downloaded, photoCount is unchanged and the finally block deletes
                    // it, so a later restore will not skip the name as already present.
                    localFile.createNewFile();

                    // 恢复
                    int countBefore = photoCount;
                    try {
                        DownloadUtils.restore(remoteFile, localFile, backupListener);
                    } finally {
                        if (photoCount == countBefore) {
                            localFile.delete();
                        }
                    }
                    // Runs for every newly attempted local file, telling the media scanner about
                    // the path.
                    notifyFileSystemChanged(localFileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 删除照片备份纪录 */
    private void onRemoveAlbum(final BackupInfo info) {
        // Asks for confirmation before deleting the chosen backup record.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.photo_album_delete_confirm_message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doRemoveAlbum(info.id);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void doRemoveAlbum(final int id) {
        showProgressDialog(R.string.operation_deleting);
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletes the BackupInfo row by id, then queues a reload on the same executor
                    // so the list drops the record.
                    backupInfoDao.delete(id);

                    loadRecords();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                    showToast(R.string.delete_fail);
                } finally {
                    // Runs whether or not the delete succeeded, so the wait dialog never stays up.
                    hideProgressDialog();
                }
            }
        });
    }

    private void doBackupAlbum() {
        // Shown through a handler post, so it appears after this method returns; the worker's
        // first initProcess post queues behind it.
        showOperationProgressDialog(getString(R.string.photo_album_backup));

        index = 0;
        photoCount = 0;
        isCancelProgress = false;
        // A fresh timestamp for this run. Every per-file row saved by the listener and the summary
        // record share it.
        backupTime = new Date();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The remote camera folder is created if needed before any file is copied into
                    // it.
                    SmbFile cameraFile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.getCameraPath(PhotoAlbumActivity.this));
                    if (!cameraFile.exists()) {
                        cameraFile.mkdirs();
                    }

                    String dirFile = GlobalConsts.SmbPath.getCameraPath(PhotoAlbumActivity.this);

                    for (String fileName : photos) {
                        if (isCancelProgress) {
                            break;
                        }
                        backupPhoto(dirFile, fileName);
                    }

                    // The summary record is written only if at least one file was copied and the
                    // run was not cancelled. A cancelled run leaves its per-file rows but adds no
                    // entry to the list.
                    if (photoCount > 0 && !isCancelProgress) {
                        storeBackupInfo(photoCount, backupTime);
                    }

                    showToast(getString(R.string.photo_album_backup_success_message, photoCount));
                    // Reloads the list so the new record shows.
                    loadRecords();

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.photo_album_backup_fail);
                } finally {
                    hideOperationProgressDialog();
                }
            }
        }).start();
    }

    /**
     * Uploads one local photo to dirFile plus its file name. A missing local file or an existing
     * remote file of the same name is skipped, so repeated backups upload only names not already
     * on the share.
     */
    private void backupPhoto(String dirFile, String fileName) {
        try {
            File localFile = new File(fileName);

            index++;

            if (localFile.exists()) {
                StringBuffer nameBuffer = new StringBuffer();
                nameBuffer.append(" (").append(index).append("/").append(total).append(")");

                initProcess(localFile.getName(), nameBuffer.toString());

                // dirFile is used as a prefix, so it must end with a path separator for the name
                // to land inside the folder.
                SmbFile remoteFile = SmbBuilder.getSmbFile(dirFile + localFile.getName());
                if (!remoteFile.exists()) {
                    remoteFile.createNewFile();
                    // 备份
                    int countBefore = photoCount;
                    try {
                        DownloadUtils.backup(localFile, remoteFile, backupListener);
                    } finally {
                        if (photoCount == countBefore) {
                            remoteFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the summary row: time in epoch milliseconds, the number of files copied, and type
     * fixed at 2.
     */
    private void storeBackupInfo(int count, Date backupTime) {
        BackupInfo info = new BackupInfo();
        info.backupTime = backupTime.getTime();
        info.count = count;
        info.type = 2;
        backupInfoDao.saveInfo(info);
    }

    private void storeBackupPhoneInfo(String name, String path) {
        // Rows with a null name or path are dropped without saving.
        if (name != null && path != null) {
            BackupPhoneInfo info = new BackupPhoneInfo();
            info.backupTime = backupTime.getTime();
            info.name = name;
            info.path = path;
            backupPhoneInfoDao.saveInfo(info);
        }
    }

    /**
     * Returns the DATA column (file path) of each image in the BUCKET_NAME bucket, in the
     * provider's default order. No matching rows gives an empty list.
     */
    private ArrayList<String> queryPhoto() {
        ContentResolver cr = getContentResolver();
        ArrayList<String> list = new ArrayList<String>();

        String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
        String[] selectionArgs = new String[] { BUCKET_NAME };

        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            // The column index is looked up once, then reused for every row.
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                list.add(cursor.getString(index));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /** 加载历史备份记录 */
    private void loadRecords() {
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so a failed query still passes an empty list on to updateListView.
                ArrayList<BackupInfo> list = new ArrayList<BackupInfo>();
                try {
                    list = backupInfoDao.getAlbumsInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Always reached, so the spinner is hidden and a pending pull-to-refresh
                    // completes even after an error.
                    updateListView(list);
                }
            }
        });
    }

    private void updateListView(final ArrayList<BackupInfo> list) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    progressView.setVisibility(View.GONE);
                    // Replaced in place because the adapter holds this same list object.
                    infos.clear();
                    infos.addAll(list);
                    showEmptyView(list.size() == 0);
                    // Sorting and the adapter notification are posted again to mHandler, using
                    // BackupInfo's natural ordering that Collections.sort requires.
                    sortCurrentList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initListView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Hides the empty view and blocks pull-to-refresh until sortCurrentList turns it
                // back on after the first load.
                showEmptyView(false);
                mListView.setPullToRefreshEnabled(false);
            }
        });
    }

    private void sortCurrentList() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Collections.sort(infos);
                mAdapter.notifyDataSetChanged();

                mListView.setPullToRefreshEnabled(true);
                // Ends the pull-to-refresh indicator when the reload was started by a pull
                // gesture.
                mListView.onRefreshComplete();
            }
        });
    }

    private void showEmptyView(boolean visiable) {
        emptyView.setVisibility(visiable ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both DAOs close their databases and are set to null, so later callbacks cannot reach a
        // closed DAO through these fields.
        super.onDestroy();
        if (backupInfoDao != null) {
            backupInfoDao.closeDb();
            backupInfoDao = null;
        }
        if (backupPhoneInfoDao != null) {
            backupPhoneInfoDao.closeDb();
            backupPhoneInfoDao = null;
        }
    }

    private void initProcess(final String fileName, final String count) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each view is null until showOperationProgressDialog's runnable has inflated the
                // dialog, so every update is guarded.
                if (fileNameView != null) {
                    fileNameView.setText(fileName);
                }
                if (fileCountView != null) {
                    fileCountView.setText(count);
                }
                if (progressBar != null) {
                    // Each new file starts the ring at zero before its own progress updates
                    // arrive.
                    progressBar.setProgress(0);
                }
            }
        });
    }

    /**
     * Takes the progress value from DownloadUtils as given and applies it on the UI thread.
     */
    private void updateProcess(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    private void showOperationProgressDialog(final String title) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LayoutInflater inflater = LayoutInflater.from(PhotoAlbumActivity.this);
                    View view = inflater.inflate(R.layout.circle_process_dialog, null);
                    fileNameView = (TextView) view.findViewById(R.id.fileNameView);
                    fileCountView = (TextView) view.findViewById(R.id.fileCountView);
                    fileCountView.setVisibility(View.VISIBLE);
                    progressBar = (CircleProgressBar) view.findViewById(R.id.circleProgressbar);

                    // setCancelable(false) stops Back and outside taps from closing the dialog.
                    // Only the Cancel button stops an operation, by setting isCancelProgress.
                    operationProgressDialog = new AlertDialog.Builder(PhotoAlbumActivity.this).setView(view).setTitle(title).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isCancelProgress = true;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isCancelProgress = true;
                        }
                    }).create();
                    operationProgressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void hideOperationProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked because the user may already have dismissed the dialog with Cancel.
                    if (operationProgressDialog != null && operationProgressDialog.isShowing()) {
                        operationProgressDialog.dismiss();
                    }
                    // Cleared so the next operation builds a new dialog.
                    operationProgressDialog = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes the first Camera-bucket image and derives its folder with
     * StringUtils.getPathFromFilepath. If there is no such image or no DATA column, it falls back
     * to the SD path plus "/DCIM/Camera".
     */
    private String getCameraPath() {
        ContentResolver cr = getContentResolver();

        String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
        String[] selectionArgs = new String[] { BUCKET_NAME };

        String cameraPath = null;
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (index >= 0) {
                String filename = cursor.getString(index);
                cameraPath = StringUtils.getPathFromFilepath(filename);
            }
        }
        cursor.close();
        return cameraPath == null ? AndroidUtils.getSDPath() + "/DCIM/Camera" : cameraPath;
    }

    /**
     * On SDK 19 and above, the path is scanned with MediaScannerConnection on the executor. Below
     * that, a directory gets an ACTION_MEDIA_MOUNTED broadcast to the media provider's receiver
     * for all of external storage. A file gets ACTION_MEDIA_SCANNER_SCAN_FILE. A null path does
     * nothing.
     */
    private void notifyFileSystemChanged(final String path) {
        if (path == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 19) {
            MyMainActivity.FILE_LIST.execute(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(PhotoAlbumActivity.this, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            MyLog.i("ExternalStorage", "Scanned " + path + ":");
                        }
                    });
                }
            });
        } else {
            Intent intent;
            if (new File(path).isDirectory()) {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
                intent.setData(IntentBuilder.getLocalFileUri(this, Environment.getExternalStorageDirectory().getPath()));

                MyLog.v(TAG, "directory changed, send broadcast:" + intent.toString());
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(IntentBuilder.getLocalFileUri(this, path));

                MyLog.v(TAG, "file changed, send broadcast:" + intent.toString());
            }
            sendBroadcast(intent);
        }
    }
}
