/*
 * Reader variant that opens the cached file through IntentBuilder with the MIME type fixed to
 * application/pdf.
 */
package com.velrelin.cloud.controller;

import android.content.Context;

import com.velrelin.cloud.activity.IntentBuilder;

public class PdfReader extends Reader {

	public PdfReader(Context context) {
		super(context);		
	}

	protected void showIntent(String cachePath, String fileName) {
		IntentBuilder.executeIntent(context, cachePath, "application/pdf");
	}
}
