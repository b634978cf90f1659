/*
 * Reader variant that opens the cached file through IntentBuilder with the MIME type MimeUtils
 * derives from the cache path.
 */
package com.velrelin.cloud.controller;

import android.content.Context;

import com.velrelin.cloud.activity.IntentBuilder;
import com.velrelin.cloud.util.MimeUtils;

public class StreamReader extends Reader {

	public StreamReader(Context context) {
		super(context);
	}

	protected void showIntent(String cachePath, String fileName) {
		String mime = MimeUtils.getMimeType(cachePath);
		IntentBuilder.executeIntent(context, cachePath, mime);
	}
}
