/*
 * Callback interface through which file work reports cache size, data writes with a
 * FileTools.State, image and string reads, string writes and cache clears.
 */
package com.velrelin.cloud.util;

import android.graphics.Bitmap;

public interface IFileListener {
	void onReadCacheSize(int cacheSize);

	void onWriteDataFinish(long start, FileTools.State state);

	void onReadImageFinish(Bitmap bitmap, long start);

	void onReadFileStrFinish(String filePath, String strData, boolean isError,
			long start);

	void onWriteFileStrFinish(String filePath, boolean isSuccess, long start);

	void onClearCache();

}
