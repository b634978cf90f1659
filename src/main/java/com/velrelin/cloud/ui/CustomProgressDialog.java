/*
 * A progress dialog that the back key always cancels, even after setCancelable(false).
 */
package com.velrelin.cloud.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void onBackPressed() {
		cancel();
	}
}
