/*
 * Copies a local file to a network share in the background and shows its progress in an ongoing
 * notification. onStart takes a file URL from the intent, keeps its path and calls upload, which
 * builds the notification and starts an UploadThread. That thread creates a free target name under
 * the share folder and passes both files to DownloadUtils.backup with shareListener. The listener
 * updates the notification from the copy thread. Results are posted to mHandler, which shows a
 * toast on the main thread and, on failure, removes the notification and deletes the target. The
 * service stops itself once the thread ends.
 */
package com.velrelin.cloud.activity.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.DownloadUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;
import java.io.IOException;

import jcifs.smb.SmbFile;

public class ShareService extends Service {
	
	static final String TAG = "ShareService";
	/**
	 * One ID is used for every notify and cancel, so each update replaces the same notification.
	 */
	static final int mNotificationId = 108;
	/**
	 * These are the only two message codes mHandler acts on.
	 */
	private static final int SHARE_SUCCESS = 0;
	private static final int SHARE_FAIL =  -1;

	/**
	 * Appended to SmbBuilder.getRootPath() by plain string concatenation, so the separator between
	 * the two comes from this value.
	 */
	static String sharePath = "/Share";
	
	/**
	 * Local path taken from the intent URL, read by UploadThread and getFileNameFromUrl.
	 */
	private String filePath;
	
	/**
	 * Written on the upload thread by createSmbFile and read by delete() on another thread after a
	 * failure.
	 */
	private SmbFile smbfile;
	
	private NotificationManager mNotificationManager = null;
	
	private Notification mNotification = null;
	
	private PendingIntent mPendingIntent = null;
	 
	/**
	 * Set on the first start that has an intent; while it stays true, later onStart calls skip the
	 * upload.
	 */
	private boolean sharing = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service runs only through start intents.
		return null; 
	} 
	
	/**
	 * Created with the service on the main thread, so messages sent from the upload thread are
	 * handled there, where toasts and cleanup run.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() { 
        @Override
        public void handleMessage(Message msg) { 
            switch (msg.what) {
            // On failure the progress notification is dropped and whatever target file was created
            // is deleted.
            case SHARE_FAIL:
                AndroidUtils.showToast(getApplicationContext(), R.string.share_fail);
                mNotificationManager.cancel(mNotificationId);
                delete(); 
                break;
            case SHARE_SUCCESS:
                AndroidUtils.showToast(getApplicationContext(), R.string.share_success);
                break;
            } 
        }
	};
	
	/**
	 * Called by DownloadUtils.backup on the upload thread, and uses mNotification, so upload()
	 * must build the notification before the thread starts.
	 */
	private DownloadUtils.BackupListener shareListener = new DownloadUtils.BackupListener() {
	    
	    @Override
        public boolean isCancel() {
            // Never asks the copy to stop early.
            return false;
        }

        @Override
        public void downloaded(String path, String name) {
            // On completion the notification switches to its finished look: progress block hidden,
            // sound on, and a tap opens the main activity.
            mNotification.contentView.setViewVisibility(R.id.share_progressblock,
                    View.GONE);
            mNotification.defaults = Notification.DEFAULT_SOUND;
            mNotification.contentIntent = mPendingIntent;
            mNotification.contentView.setTextViewText(R.id.share_progresstext, getApplicationContext().getText(R.string.sharing));
            mNotificationManager.notify(mNotificationId, mNotification);
            
            // The success toast goes to the main thread, then the notification is cancelled.
            mHandler.sendEmptyMessage(SHARE_SUCCESS);
            mNotificationManager.cancel(mNotificationId);
        }

        @Override
        public void downloading(int percent) {
            // The percent drives a 0 to 100 bar and a label; for example, 42 puts the bar at 42 of
            // 100 and shows "42%".
            mNotification.contentView.setProgressBar(R.id.share_progressbar, 100, percent,
                    false);
            mNotification.contentView.setTextViewText(R.id.share_progresstext, percent +
                    "%");
            mNotificationManager.notify(mNotificationId, mNotification);
        }
	};
	
	@Override
	public void onStart(Intent intent, int startId) {
		MyLog.i(TAG, "ShareService onStart");
		// The system passes a null intent when it restarts the service, so there is no file to
		// send.
		if (intent == null) {
			stopSelf();
			return;
		}
		if(!sharing){
			sharing = true;
			String fileUrl = intent.getStringExtra("fileUrl");
			Uri uri = Uri.parse(fileUrl);
			filePath = uri.getPath();
			upload();
		}
	}
	  
	private void upload() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();
        mNotification.contentView = new RemoteViews(getApplication().getPackageName(),
            R.layout.share_notification);

        Intent tempIntent = new Intent();
        tempIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tempIntent.setClass(getApplication().getApplicationContext(),
        		MyMainActivity.class);
        // The app_name resource id serves as the request code, and FLAG_UPDATE_CURRENT refreshes
        // any matching pending intent.
        mPendingIntent = PendingIntent.getActivity(ShareService.this,
                R.string.app_name, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        mNotification.icon = R.mipmap.ic_launcher;
        mNotification.tickerText = getApplicationContext().getString(R.string.sharing);
        mNotification.contentIntent = mPendingIntent;
        // The user cannot clear the notification while the copy runs.
        mNotification.flags = Notification.FLAG_NO_CLEAR;
        mNotification.contentView.setProgressBar(R.id.share_progressbar, 100, 0, false);
        mNotification.contentView.setTextViewText(R.id.share_progresstext, "0%");
        // Cancelling first removes any notification left from an earlier run before the fresh one
        // at 0% is posted.
        mNotificationManager.cancel(mNotificationId);
        mNotificationManager.notify(mNotificationId, mNotification); 

        // Share access and copying are network I/O, so they run off the main thread.
        new UploadThread().start();
    }
	
	class UploadThread extends Thread{
    	@Override
        public void run() {
            try {
                // Any exception while creating the target or copying leads to SHARE_FAIL; the
                // service stops in either case.
                smbfile = createSmbFile(); 
            	DownloadUtils.backup(new File(filePath),
            			smbfile, shareListener);
            } catch (final Exception e) { 
                final Message message = mHandler.obtainMessage();
                message.what = SHARE_FAIL;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
            ShareService.this.stopSelf();
        }
    }
	
	/**
	 * Returns the text after the last slash of filePath, or the whole path if it has no slash; for
	 * example, /sdcard/a.jpg gives a.jpg.
	 */
	private String getFileNameFromUrl() {
        // 生成文件名
        String fileNameStr = null;
        int position = filePath.lastIndexOf('/');
        if (position != -1) {
            fileNameStr = filePath.substring(position + 1);
        } else {
            fileNameStr = filePath;
        }

        return fileNameStr;
    }
	
	/**
	 * Makes sure the share folder exists, then tries the plain name. Each taken name is followed
	 * by one with a counter before the extension, such as a 1.jpg, then a 2.jpg. The first free
	 * name is created and returned.
	 */
	private SmbFile createSmbFile() throws IOException {

        String basePath = SmbBuilder.getRootPath() + sharePath;

        String fileName = getFileNameFromUrl();

        SmbFile f = SmbBuilder.getSmbFile(basePath);

        if (!f.exists())
            f.mkdirs();

        String dfFile = StringUtils.makePath(basePath, fileName);

        SmbFile dfValidFile = SmbBuilder.getSmbFile(dfFile);

        int counter = 1;
        String ext = StringUtils.getExtFromFilename(fileName);
        while (dfValidFile.exists()) {
            dfValidFile = SmbBuilder.getSmbFile(StringUtils.makePath(basePath,
                    StringUtils.getNameFromFilename(fileName) + " " + counter
                            + (TextUtils.isEmpty(ext) ? "" : "." + ext)));
            counter++;
        }

        // Creating the empty file up front means that a failed copy still leaves a file for
        // delete() to remove.
        dfValidFile.createNewFile();

        return dfValidFile;
    }
	
	/**
	 * Runs on its own thread because exists and delete do network I/O and the caller is the
	 * main-thread handler; errors are only printed.
	 */
	private void delete() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (smbfile != null && smbfile.exists()) {
                        smbfile.delete();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();

    }
	
}
