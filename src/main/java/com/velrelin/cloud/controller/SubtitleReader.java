/*
 * Fetches a subtitle into the cache directory in the background and hands back its local path at
 * once. loadSubtitle stores the path in a field, starts a thread and returns before any data
 * arrives, so the path may not exist yet or may be partly written. The thread reuses a cached copy
 * only when it is at least the reported size, and the listener never cancels.
 */
package com.velrelin.cloud.controller;

import android.content.Context;

import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.util.DownloadUtils;
import com.velrelin.cloud.util.StorageUtils;

import java.io.File;
import java.io.IOException;

public class SubtitleReader {

	private String filePath;
	private Context context;

	public SubtitleReader(Context context) {
		this.context = context;
	}

	public String loadSubtitle(final FileInfo info) {
		// The thread reads this field, not a local copy, so a second call before it starts
		// redirects the first download.
		filePath = StorageUtils.getCacheDirectory(context).getPath() + File.separator + info.fileName;
		new Thread(new Runnable() {
			public void run() {
				download(info);
			}
		}).start();

		return filePath;
	}

	private void download(final FileInfo info) {
		try {
			File file = new File(filePath);
			// An out-of-cache name is skipped silently, yet the caller still holds the returned
			// path.
			if (!isInDirectory(StorageUtils.getCacheDirectory(context), file)) {
				return;
			}
			// Download again when the cached copy is missing or incomplete
			if (!file.exists() || info.fileSize > file.length()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
				DownloadUtils.download(info.filePath, file, downloadListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isInDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		public void downloading(final int progress) {
		}

		public void downloaded() {
		}

		public boolean isCancel() {
			return false;
		}
	};
}
