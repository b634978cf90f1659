/*
 * Base activity that hides the title bar and gives subclasses a shared image loader, toasts and a
 * single progress dialog. Toast and dialog calls are posted to a Handler created with the
 * activity, so their UI work runs on that Handler's thread, in the order the calls were made.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    /**
     * Static, so every subclass and instance uses the same ImageLoader; clearCache empties its
     * memory and disc caches for all of them.
     */
    protected static ImageLoader imageLoader = ImageLoader.getInstance();

    protected ProgressDialog progressDialog;

    protected void clearCache() {
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
    }

    public void stopImageLoader() {
        imageLoader.stop();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* 将Activity的标题栏隐藏掉 */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyLog.v(TAG, "onCreate >> ");
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler();

    protected void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showToast(BaseActivity.this, text);
            }
        });
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void showProgressDialog(int textId) {
        showProgressDialog(getString(textId));
    }

    protected void showProgressDialog(final String text) {
        showProgressDialog(text, false);
    }

    /**
     * The dialog is created on first use and reused after that, with its message, indeterminate
     * mode and cancelability reset on each call; any exception from building or showing it is
     * printed and swallowed.
     */
    protected void showProgressDialog(final String text, final boolean canCancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(BaseActivity.this);
                    }
                    progressDialog.setMessage(text);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(canCancel);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The field is cleared even if the dialog was not showing, so the next
                    // showProgressDialog builds a fresh dialog.
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
