/*
 * Downloads an upgrade APK in the background and hands it to the system package installer. onStart
 * reads the "downloadUrl" extra, and download() picks a target directory on primary or secondary
 * external storage. If a cached file there passes checkApkFile, it is installed at once. Otherwise
 * a progress notification is posted and AppUpgradeThread fetches the file through DownloadUtils.
 * The listener updates that notification and then posts a success or failure code to mHandler,
 * which shows a toast and either installs or deletes the file.
 */
package com.velrelin.cloud.activity.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.DownloadUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;

public class AppDownloadService extends Service {

	static final String TAG = "AppDownloadService";

	/**
	 * Message codes posted to mHandler by the worker thread and by the download listener.
	 */
	private final static int DOWNLOAD_SUCCESS = 0;
	private final static int DOWNLOAD_FAIL = -1;

	/**
	 * Used for the progress notification; the same id is cancelled before each new notify and
	 * after completion.
	 */
	public static final int mNotificationId = 101;

	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private PendingIntent mPendingIntent = null;
	// 存储到sd卡的路径
	private String mDownloadPath = "/download";
	private String mDownloadUrl = null;

	private File destDir = null;
	private File destFile = null;

	/**
	 * Set on the first handled start and never cleared here, so later onStart calls to the same
	 * instance are ignored.
	 */
	private boolean downloading = false;

	/**
	 * The installed version plus one, used as a prefix of the cached file name.
	 */
	private int mVersionCode;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_FAIL:
				AndroidUtils.showToast(getApplicationContext(),
						R.string.app_upgrade_download_fail);
				mNotificationManager.cancel(mNotificationId);
				// Removes a rejected or partial file so a later attempt does not find it in the
				// cache.
				if (null != destFile && destFile.exists())
					destFile.delete();

				break;
			case DOWNLOAD_SUCCESS:
				AndroidUtils.showToast(getApplicationContext(),
						R.string.app_upgrade_download_sucess);
				install(destFile);
				break;
			default:
				break;
			}
		}
	};

	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {

		// Last percentage shown; a repeated value skips the notify call, so the notification is
		// redrawn only when the number changes.
		private int mProgress;

		@Override
		public void downloading(int progress) {
			if (mProgress != progress) {
				mProgress = progress;
				mNotification.contentView.setProgressBar(
						R.id.app_upgrade_progressbar, 100, progress, false);
				mNotification.contentView.setTextViewText(
						R.id.app_upgrade_progresstext, "" + progress + "%");
				mNotificationManager.notify(mNotificationId, mNotification);
			}
		}

		@Override
		public void downloaded() {
			// Hides the progress block and swaps in the finished text before the file is checked.
			mNotification.contentView.setViewVisibility(
					R.id.app_upgrade_progressblock, View.GONE);
			mNotification.defaults = Notification.DEFAULT_SOUND;
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setTextViewText(
					R.id.app_upgrade_progresstext, getApplicationContext()
							.getText(R.string.app_upgrade_download_finish));
			mNotificationManager.notify(mNotificationId, mNotification);
			// The file is verified before installing; a wrong package or mismatched signatures
			// leads to DOWNLOAD_FAIL, which deletes it.
			if (destFile.exists() && destFile.isFile()
					&& checkApkFile(destFile.getPath())) {
				Message message = mHandler.obtainMessage();
				message.what = DOWNLOAD_SUCCESS;
				mHandler.sendMessage(message);
			} else {
				Message message = mHandler.obtainMessage();
				message.what = DOWNLOAD_FAIL;
				mHandler.sendMessage(message);
			}
			mNotificationManager.cancel(mNotificationId);
		}

		@Override
		public boolean isCancel() {
			// This listener never asks DownloadUtils to stop.
			return false;
		}
	};

	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MyLog.i(TAG, "AppDownloadService onStart");
		// A null intent, as on some restarts, is skipped and leaves downloading false.
		if (!downloading && intent != null) {
			downloading = true;
			mDownloadUrl = intent.getStringExtra("downloadUrl");
			// For example, an installed version of 12 gives 13.
			mVersionCode = AndroidUtils.getVersionCode(getApplication()) + 1;
			download();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private String getApkUrl() {
		// 文件名包含“?/\*<>|:”。 就无法下载
		return URLEncoder.encode(mVersionCode + mDownloadUrl);
	}

	class AppUpgradeThread extends Thread {

		@Override
		public void run() {

			// download() normally sets destDir before this thread starts; this fallback only fills
			// it when it is still null and primary storage is ready.
			if (null == destDir) {
				if (AndroidUtils.isSDCardReady())
					destDir = new File(Environment.getExternalStorageDirectory()
							.getPath() + mDownloadPath);
			}

			// The do/while(false) block lets each failure or early install break out to the single
			// stopSelf below.
			do {
				if (!destDir.exists() && !destDir.mkdirs()) {
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_FAIL;
					mHandler.sendMessage(message);
					break;
				}

				destFile = new File(destDir.getPath() + File.separator
						+ getApkUrl());
				// Checks the cache again, because download() only looks when the directory already
				// existed.
				if (destFile.exists() && destFile.isFile()
						&& checkApkFile(destFile.getPath())) {
					install(destFile);
					break;
				}

				try {
					// Progress and completion are reported through downloadListener; a thrown
					// exception posts DOWNLOAD_FAIL instead.
					DownloadUtils.download(mDownloadUrl, destFile, false,
							downloadListener);
				} catch (Exception e) {
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_FAIL;
					mHandler.sendMessage(message);
					e.printStackTrace();
				}
			} while (false);

			stopSelf();
		}
	}

	/**
	 * Uses the application context with a TYPE_SYSTEM_ALERT window so the dialog can show without
	 * an activity; Download restarts download() and Later stops the service.
	 */
	void showVersionDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getApplication())
				.setTitle(R.string.app_upgrade_version)
				.setMessage(R.string.app_upgrade_message).setCancelable(false)
				.setPositiveButton(R.string.app_upgrade_download,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
								download();
							}
						})
				.setNegativeButton(R.string.app_upgrade_later,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
								stopSelf();
							}
						});
		AlertDialog alertDialog = dialog.create();
		alertDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();

	}

	/**
	 * Uses primary external storage when ready, else the first path from getExtSDCardPaths; with
	 * neither, the service stops without posting anything. A verified cached APK is installed and
	 * the service stops before any notification or thread is created.
	 */
	private void download() {
		if (AndroidUtils.isSDCardReady()) {
			destDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + mDownloadPath);
			if (destDir.exists()) {
				File downloadFile = new File(destDir.getPath() + File.separator
						+ getApkUrl());
				if (downloadFile.exists() && downloadFile.isFile()
						&& checkApkFile(downloadFile.getPath())) {
					install(downloadFile);
					stopSelf();
					return;
				}
			}
		} else {
			String[] paths = AndroidUtils.getExtSDCardPaths();
			if (paths != null && paths.length > 0) {
				String path = paths[0];
				destDir = new File(path + mDownloadPath);
				if (destDir.exists()) {
					File downloadFile = new File(destDir.getPath()
							+ File.separator + getApkUrl());
					if (downloadFile.exists() && downloadFile.isFile()
							&& checkApkFile(downloadFile.getPath())) {
						install(downloadFile);
						stopSelf();
						return;
					}
				}
			} else {
				stopSelf();
				return;
			}
		}

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.contentView = new RemoteViews(getApplication()
				.getPackageName(), R.layout.app_upgrade_notification);

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClass(getApplication().getApplicationContext(),
				AppDownloadService.class);
		mPendingIntent = PendingIntent.getActivity(this, R.string.app_name,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.icon = R.mipmap.ic_launcher;
		mNotification.tickerText = getApplicationContext().getString(
				R.string.app_upgrade_download_start);
		mNotification.contentIntent = mPendingIntent;
		mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar,
				100, 0, false);
		mNotification.contentView.setTextViewText(
				R.id.app_upgrade_progresstext, "0%");
		// Clears any notification left under the same id before posting the fresh one at 0%.
		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mNotification);

		new AppUpgradeThread().start();
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name, and has a
	 * signature array equal element by element to the installed app's; any exception yields false.
	 */
	private boolean checkApkFile(String apkFilePath) {
		boolean result = false;
		try {
			PackageManager pManager = getPackageManager();
			PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath,
					PackageManager.GET_ACTIVITIES
							| PackageManager.GET_SIGNATURES);
			if (pInfo != null && getPackageName().equals(pInfo.packageName)
					&& pInfo.signatures != null
					&& pInfo.signatures.length > 0) {
				PackageInfo ownInfo = pManager.getPackageInfo(
						getPackageName(), PackageManager.GET_SIGNATURES);
				if (ownInfo != null && ownInfo.signatures != null
						&& Arrays.equals(ownInfo.signatures, pInfo.signatures))
					result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private void install(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
