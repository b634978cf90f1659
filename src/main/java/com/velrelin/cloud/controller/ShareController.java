/*
 * Collects the selected files as content URIs and launches a share chooser with one common MIME
 * type. Local files are mapped to URIs directly on the calling thread. SMB files are downloaded
 * one by one into the cache directory on a background thread behind a progress dialog, and only
 * those that arrive intact are shared. uris, mimeType and isCancelled are shared by the worker
 * thread, the dialog callbacks and share; the cancel flag stops the loop, aborts a transfer
 * through the listener and suppresses the chooser. The chooser is started by casting context to
 * MyMainActivity, so the context must be that activity.
 */
package com.velrelin.cloud.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.ui.CircleProgressBar;
import com.velrelin.cloud.util.DownloadUtils;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ShareController {

	/**
	 * Used when the shared files map to more than one MIME type.
	 */
	static final String DEFAULT_TYPE = "*/*";

	/**
	 * Entries are only appended, never removed, so they build up across calls on one instance.
	 */
	private ArrayList<Uri> uris;
	private Context context;
	private String mimeType;
	private ArrayList<FileInfo> infos;
	private boolean isSmb;

	private CircleProgressBar progressBar;
	private TextView fileNameView;
	private AlertDialog downloadDialog;

	protected ProgressDialog progressDialog;
	/**
	 * Bound to the thread that builds the controller; the worker posts dialog and progress updates
	 * here.
	 */
	protected Handler handler = new Handler();
	protected boolean isCancelled = false;

	public ShareController(Context context, boolean isSmb, ArrayList<FileInfo> infos) {
		this.context = context;
		this.uris = new ArrayList<Uri>();
		this.isSmb = isSmb;
		this.infos = infos;
	}

	public void onShare() {
		if (isSmb) {
			initSmbFile(infos);
		} else {
			initFile(infos);
		}
	}

	/**
	 * One URI goes out as ACTION_SEND and several as ACTION_SEND_MULTIPLE. The list is never empty
	 * here, because both callers add a type and a URI together and return early when no type was
	 * added.
	 */
	private void share() {
		if (isCancelled) {
			return;
		}

		if (uris.size() == 1) {
			onShare(uris.get(0), mimeType);
		} else {
			onShare(uris, mimeType);
		}
	}

	private void initSmbFile(final ArrayList<FileInfo> infos) {
		showDownloadDialog();
		Thread thread = new Thread(new Runnable() {

			public void run() {
				Uri uri;
				Set<String> types = new HashSet<String>();

				// A cancel stops before the next file, and share later returns on the same flag,
				// so nothing is sent.
				for (FileInfo info : infos) {
					if (isCancelled) {
						break;
					}
					if (info.isDir) {
						continue;
					}

					// Resets the label and bar for the file about to be fetched.
					initProcess(info.fileName);
					uri = download(info);
					if (uri != null) {
						types.add(MimeUtils.getMimeType(info.filePath));
						uris.add(uri);
					}
				}

				hideDownloadDialog();
				if (types.isEmpty()) {
					return;
				}
				// If every fetched file maps to the same type, that type is used; two distinct
				// types, such as a picture and a document, give DEFAULT_TYPE.
				mimeType = types.size() == 1 ? new ArrayList<String>(types).get(0) : DEFAULT_TYPE;
				share();
			}
		});
		thread.start();
	}

	/**
	 * Returns a URI for the cached copy, fetching it first when absent; null means the name was
	 * rejected or the fetch was cancelled or failed, and the caller skips that file.
	 */
	private Uri download(FileInfo info) {
		Uri uri = null;
		File file = null;

		try {
			File cacheDir = StorageUtils.getCacheDirectory(context);
			file = new File(cacheDir.getPath() + File.separator + info.fileName);
			// Rejects names whose canonical path leaves the cache directory, such as one
			// containing "../".
			if (!isInDirectory(cacheDir, file)) {
				return null;
			}
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				// Data goes to a sibling .part file and is renamed only after an uncancelled
				// transfer, so a file at the final path is taken to be a complete earlier
				// download.
				File part = new File(file.getPath() + ".part");
				part.createNewFile();
				DownloadUtils.download(info.filePath, part, downloadListener);
				// A cancel discards the partial file even when all its data already arrived.
				if (isCancelled || !part.renameTo(file)) {
					part.delete();
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				new File(file.getPath() + ".part").delete();
			}
			return null;
		}

		if (file != null) {
			uri = IntentBuilder.getLocalFileUri(context, file.getPath());
		}
		return uri;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling from
	 * matching: with base "/data/cache" the prefix is "/data/cache/", so "/data/cache2/x" fails.
	 */
	private static boolean isInDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Progress goes to the dialog; isCancel exposes the flag that the dialog's Cancel button sets.
	 */
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		public void downloading(final int progress) {
			updateProcess(progress);
		}

		public void downloaded() {
		}

		public boolean isCancel() {
			return isCancelled;
		}
	};

	/**
	 * Local files need no copy or dialog; each non-directory path becomes a URI on the calling
	 * thread.
	 */
	private void initFile(ArrayList<FileInfo> infos) {
		Set<String> types = new HashSet<String>();

		for (FileInfo info : infos) {
			if (info.isDir) {
				continue;
			}
			types.add(MimeUtils.getMimeType(info.filePath));
			uris.add(IntentBuilder.getLocalFileUri(context, info.filePath));
		}

		if (types.isEmpty()) {
			return;
		}

		mimeType = types.size() == 1 ? new ArrayList<String>(types).get(0) : DEFAULT_TYPE;
		share();
	}

	/**
	 * runOnUiThread lets initSmbFile's worker thread start the chooser; the cast throws if context
	 * is not MyMainActivity.
	 */
	private void onShare(final ArrayList<Uri> uris, final String mimeType) {
		((MyMainActivity) context).runOnUiThread(new Runnable() {

			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType(mimeType);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				context.startActivity(Intent.createChooser(intent,
						context.getText(R.string.operation_share)));
			}
		});
	}

	private void onShare(final Uri uri, final String mimeType) {
		((MyMainActivity) context).runOnUiThread(new Runnable() {

			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(mimeType);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(Intent.createChooser(intent,
						context.getText(R.string.operation_share)));
			}
		});
	}

	private void initProcess(final String fileName) {
		// Posted after showDownloadDialog's runnable, so the views it touches already exist unless
		// building the dialog threw.
		handler.post(new Runnable() {
			public void run() {
				if (fileNameView != null) {
					fileNameView.setText(fileName);
				}
				if (progressBar != null) {
					progressBar.setProgress(0);
				}
			}
		});
	}

	private void updateProcess(final int progress) {
		handler.post(new Runnable() {
			public void run() {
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
					fileNameView = (TextView) v.findViewById(R.id.fileNameView);
					progressBar = (CircleProgressBar) v.findViewById(R.id.circleProgressbar);

					// setCancelable(false) blocks back and outside-touch dismissal, leaving the
					// Cancel button to set isCancelled.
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
					// Cleared so a later hide call finds nothing to dismiss.
					downloadDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
