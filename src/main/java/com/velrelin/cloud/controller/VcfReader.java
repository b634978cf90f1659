package com.velrelin.cloud.controller;

import android.content.Context;

import com.velrelin.cloud.activity.IntentBuilder;

public class VcfReader extends Reader {

	public VcfReader(Context context) {
		super(context);
	}

	/**
	 * Reader variant that opens the cached file through IntentBuilder with the MIME type fixed to
	 * text/x-vcard.
	 */
	protected void showIntent(String cachePath, String fileName) {
		IntentBuilder.executeIntent(context, cachePath, "text/x-vcard");
	}
}
