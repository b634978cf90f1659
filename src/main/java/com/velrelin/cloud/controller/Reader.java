/*
 * Base for the file openers: read maps a remote path to a file of the same name in the cache
 * directory and opens it at once if present; otherwise it downloads the file on a background
 * thread behind a progress dialog. The download thread reports through the listener, and the
 * Handler carries dialog updates and the success or failure message back to the thread that built
 * the Reader, where the subclass's showIntent runs. cachePath and fileName are fields shared by
 * read and the handler, so a second read before a download ends changes which file the success
 * message opens.
 */
package com.velrelin.cloud.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.ui.CircleProgressBar;
import com.velrelin.cloud.util.DownloadUtils;
import com.velrelin.cloud.util.StorageUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;

public abstract class Reader {

	static final String TAG_LOG = "Reader";

	static final int DOWNLOAD_FAIL = 104;
	static final int DOWNLOAD_SUCCESS = 105;

	protected Context context;
	protected boolean isCancelled = false;

	private String cachePath;
	private String fileName;

	private CircleProgressBar progressBar;
	private AlertDialog downloadDialog;

	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so showIntent and all
	 * dialog work run there rather than on the download thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_FAIL:
				hideDownloadDialog();
				break;
			case DOWNLOAD_SUCCESS:
				// The opener starts before the dialog goes away; hideDownloadDialog only posts the
				// dismissal for later.
				showIntent(cachePath, fileName);
				hideDownloadDialog();
				break;
			}
		}
	};

	/**
	 * DownloadUtils calls these from the download thread; isCancel exposes the flag that the
	 * dialog's cancel actions set.
	 */
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		public void downloading(final int progress) {
			updateProcess(progress);
		}

		public void downloaded() {
			handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
		}

		public boolean isCancel() {
			return isCancelled;
		}
	};

	public Reader(Context context) {
		this.context = context;
	}

	/**
	 * Two remote files with the same extracted name share one cache entry, so the second opens the
	 * first's copy.
	 */
	public void read(String filePath) {
		fileName = StringUtils.getNameFromFilepath(filePath);
		cachePath = StorageUtils.getCacheDirectory(context).getPath() + File.separator + fileName;

		// Any existing file counts as cached; its size and age are not checked.
		if (new File(cachePath).exists()) {
			showIntent(cachePath, fileName);
		} else {
			download(cachePath, filePath, fileName);
		}
	}

	private void download(final String cachePath, final String filePath, String fileName) {
		// The dialog is posted before the thread starts, so it is built before any progress update
		// queued behind it.
		showDownloadDialog();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					DownloadUtils.download(filePath, cachePath, downloadListener);
				} catch (Exception e) {
					// Removing the partial file keeps the next read from treating it as a finished
					// cached copy.
					new File(cachePath).delete();
					handler.sendEmptyMessage(DOWNLOAD_FAIL);
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	private void updateProcess(final int progress) {
		handler.post(new Runnable() {
			public void run() {
				// The bar stays null when building the dialog threw, so progress is then silently
				// dropped.
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}
			}
		});
	}

	private void showDownloadDialog() {
		handler.post(new Runnable() {
			public void run() {
				try {
					View v = LayoutInflater.from(context).inflate(R.layout.circle_process_dialog, null);
					TextView fileNameView = (TextView) v.findViewById(R.id.fileNameView);
					fileNameView.setText(fileName);
					progressBar = (CircleProgressBar) v.findViewById(R.id.circleProgressbar);

					// With setCancelable(false), back and outside touches cannot close the dialog,
					// which leaves the Cancel button to set isCancelled.
					downloadDialog = new AlertDialog.Builder(context).setView(v)
							.setTitle(R.string.loading_file).setCancelable(false)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									isCancelled = true;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface dialog) {
									isCancelled = true;
								}
							}).create();
					downloadDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void hideDownloadDialog() {
		handler.post(new Runnable() {
			public void run() {
				try {
					if (downloadDialog != null && downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}
					// Clearing the reference lets the next download build a fresh dialog.
					downloadDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Receives the local cache path once the file exists; after a download it runs on the
	 * handler's thread.
	 */
	protected abstract void showIntent(String cachePath, String fileName);

}
