/*
 * Shows a file's or folder's properties in an alert dialog built from a FileInfo: name, icon,
 * size, modification date, and the read, write and hidden flags. For a folder, the size shown
 * first is the FileInfo value. An AsyncTask then walks the tree, local or SMB, and posts the
 * running total to the handler, which rewrites the size line. onStop cancels the walk and drops
 * pending size messages, and onStart starts a new walk when no task is held.
 */
package com.velrelin.cloud.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.icon.FileIconHelper;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.util.MimeUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.File;

import jcifs.smb.SmbFile;

public class InformationDialog extends AlertDialog {
	
	private Context mContext;

	private FileInfo mFileInfo;
	
	private View mView = null;
	
	protected static final int ID_USER = 100;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ID_USER) {
				// The size arrives in the Bundle under "SIZE", as put there by onSize.
				long fileSize = msg.getData().getLong("SIZE");
				TextView informationSize = (TextView) mView.findViewById(R.id.information_size);
				informationSize.setText(formatFileSizeString(fileSize));
			}
		}
	};
	
	private AsyncTask task;

	public InformationDialog(Context context, FileInfo info, FileIconHelper helper) {
		super(context);
		mFileInfo = info;
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mView = getLayoutInflater().inflate(R.layout.information_dialog, null);
		if (mFileInfo.isDir) {
			// TODO 采用异步获取成本, 目前代码采用递归遍历, 比较耗时, 需要采用效率更高的代码获取大小
			setIcon(R.drawable.file_icon_folder);
			asyncGetSize();
		} else {
			final String fileType = MimeUtils.getMimeType(mFileInfo.filePath);
			// The part before the slash is the general type, such as "image" from "image/png",
			// which picks the icon together with the extension.
			int p = fileType.indexOf("/");
			setIcon(FileIconHelper.getFileIcon(
					fileType.substring(0, p),
					StringUtils.getExtFromFilename(mFileInfo.fileName)));
		}

		setTitle(mFileInfo.fileName);

		TextView informationSize = (TextView) mView.findViewById(R.id.information_size);
		informationSize.setText(formatFileSizeString(mFileInfo.fileSize));

		String modified = StringUtils.formatDateString(mContext,
				mFileInfo.modifiedDate);
		TextView informationModified = (TextView) mView
				.findViewById(R.id.information_modified);
		informationModified.setText(modified);

		TextView informationCanRead = (TextView) mView
				.findViewById(R.id.information_canread);
		informationCanRead.setText(mFileInfo.canRead ? R.string.yes
				: R.string.no);

		TextView informationCanWrite = (TextView) mView
				.findViewById(R.id.information_canwrite);
		informationCanWrite.setText(mFileInfo.canWrite ? R.string.yes
				: R.string.no);

		TextView informationIsHidden = (TextView) mView
				.findViewById(R.id.information_ishidden);
		informationIsHidden.setText(mFileInfo.isHidden ? R.string.yes
				: R.string.no);

		setView(mView);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				mContext.getString(R.string.confirm_know),
				(DialogInterface.OnClickListener) null);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onCreate has already started a walk, so this starts one only when task is null, as after
		// onStop cleared it or after a walk finished.
		if (mFileInfo.isDir && task == null) {
			asyncGetSize();
		}
	}

	@Override
	protected void onStop() {
		if (task != null) {
			// cancel(false) does not interrupt the thread; the walk checks isCancelled between
			// entries and stops.
			task.cancel(false);
			task = null;
		}
		// Drops size messages already queued, so the text does not change after the dialog stops.
		mHandler.removeMessages(ID_USER);
		super.onStop();
	}
	
	private void asyncGetSize() {
		task = new AsyncTask() {
			// Running total shared by both recursive walks; it is reset at the start of each run.
			long size = 0;
			@Override
			protected Object doInBackground(Object... params) {
				String path = (String) params[0];
				size = 0;
				if (mFileInfo.isSmb) {
					getSmbSize(path);
				} else {
					getSize(path);					
				}
				// Clears the field only if no newer task has replaced this one, so onStart can
				// start a fresh walk.
				if (task == this) {
					task = null;
				}
				return null;
			}

			// Adds each regular file's length depth-first and posts the new total after every
			// file; a directory whose listFiles returns null adds nothing.
			private void getSize(String path) {
				if (isCancelled()) {
					return;
				}
				File file = new File(path);
				if (file.isDirectory()) {
					File[] list = file.listFiles();
					if (list == null) {
						return;
					}
					for (File f : list) {
						if (isCancelled()) {
							return;
						}
						getSize(f.getPath());
					}
				} else {
					size += file.length();
					onSize(size);
				}
			}
			
			private void getSmbSize(String path) {
				if (isCancelled()) {
					return;
				}
				// Any SMB error is printed and ends only this branch of the walk; the parent's
				// loop goes on counting the remaining entries.
				try {
					SmbFile file = SmbBuilder.getSmbFile(path);
					if (file.isDirectory()) {
						SmbFile[] list = file.listFiles();
						if (list == null) {
							return;
						}
						for (SmbFile f : list) {
							if (isCancelled()) {
								return;
							}
							getSmbSize(f.getPath());
						}
					} else {
						size += file.length();
						onSize(size);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		task.execute(mFileInfo.filePath);
	}
	
	private void onSize(long size) {
		// Each call posts a separate message and the total only grows, so the handler sees the
		// totals in increasing order.
		Message msg = new Message();
		msg.what = ID_USER;
		Bundle bundle = new Bundle();
		bundle.putLong("SIZE", size);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private String formatFileSizeString(long fileSize) {
		// At 1024 bytes or more, the converted size is followed by the R.string.file_size text in
		// parentheses. Below that, such as 512, only the file_size text with 512 is shown.
		return fileSize >= 1024 ? StringUtils.convertStorage(fileSize) + " (" +
				mContext.getResources().getString(R.string.file_size, fileSize)
				+ ")" : mContext.getResources().getString(R.string.file_size, fileSize);	
	}
}
