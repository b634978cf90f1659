/*
 * Reader variant that hands the cached or downloaded file to AndroidUtils.installApk instead of
 * opening a viewer.
 */
package com.velrelin.cloud.controller;

import android.content.Context;

import com.velrelin.cloud.util.AndroidUtils;

public class ApkReader extends Reader {

	public ApkReader(Context context) {
		super(context);
	}

	protected void showIntent(String cachePath, String fileName) {
		AndroidUtils.installApk(context, cachePath);
	}
}
