/*
 * Extends BaseActivity with an optional toolbar wrapper, a centred custom title and a right-hand
 * toolbar button. It also adds helpers that post view, toast and progress-dialog changes to the UI
 * thread. Views looked up by id are cached in mViews, a SparseArray created in initViews or by
 * setToolbarTitle, whichever runs first; showView and hideView read that cache and need it to
 * exist. Toolbar helpers need supportToolbar to have run, usually through setContentView(layout,
 * true), since they use mToolbar and btnRight.
 */
package com.velrelin.cloud.activity.lib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrelin.cloud.R;
import com.velrelin.cloud.util.AndroidUtils;

import java.lang.ref.WeakReference;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 增加Toolbar
 * 增加一些方便操作的方法
 */
public abstract class CustomActivity extends BaseActivity {

    protected ProgressDialog progressDialog;

    protected Toolbar mToolbar;
    protected FancyButton btnRight;

    protected Handler mHandler;

    @Override
    protected void initData() {
        // Subclasses overriding initData must call super to get a non-null mHandler; the handler
        // holds the activity only weakly.
        mHandler = new MyHandler(this);
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Passing null removes every pending callback and message, so nothing queued runs
            // against a destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The null check keeps a map that setToolbarTitle may already have created if it was
        // called from setContentView, which runs before initViews.
        if (mViews == null) {
            mViews = new SparseArray<View>();
        }
    }

    /**
     * 需要使用系统的Toolbar的，需要调该方法设置 content view
     *
     * @param layoutResID
     * @param supportToolbar 是否需要使用系统的toolbar
     */
    protected void setContentView(int layoutResID, boolean supportToolbar) {
        if (supportToolbar) {
            // The wrapper layout supplies both the toolbar and body_frame; it must be set before
            // supportToolbar looks them up.
            setContentView(R.layout.custom_toolbar_layout);
            supportToolbar();

            FrameLayout vBody = (FrameLayout) findViewById(R.id.body_frame);
            vBody.removeAllViews();

            // Inflated without a parent, so the page root's own layout attributes are not applied
            // and the frame's default layout parameters are used.
            vBody.addView(LayoutInflater.from(this).inflate(layoutResID, null));

        } else {
            setContentView(layoutResID);
        }
    }

    /**
     * 需要使用系统的Toolbar，需要调该方法支持
     * 其中包含Navigation Icon，点击响应事件为onBack
     */
    protected void supportToolbar() {
        supportToolbar(true);
    }

    /**
     * 需要使用系统的Toolbar，需要调该方法支持
     *
     * @param supportNavigationIcon Navigation Icon
     */
    protected void supportToolbar(boolean supportNavigationIcon) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        btnRight = (FancyButton) mToolbar.findViewById(R.id.btn_right);
        // Cleared so the built-in title shows nothing; visible titles come from setToolbarTitle.
        mToolbar.setTitle("");
        if (supportNavigationIcon) {
            mToolbar.setNavigationIcon(R.drawable.nav_back);
        }
        setSupportActionBar(mToolbar);
        if (supportNavigationIcon) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back navigation goes through onBack, which finishes after any shared-element
                    // transition.
                    onBack();
                }
            });
        }
    }

    /**
     * 设置Toolbar的标题，使用自定义的view
     *
     * @param titleResId 标题
     */
    protected void setToolbarTitle(int titleResId) {
        setToolbarTitle(getString(titleResId), true);
    }

    /**
     * 设置Toolbar的标题，使用自定义的view
     *
     * @param title 标题
     */
    protected void setToolbarTitle(String title) {
        setToolbarTitle(title, true);
    }

    /**
     * 设置Toolbar的标题
     *
     * @param title      标题
     * @param customView 是否使用自定义的view
     */
    protected void setToolbarTitle(String title, boolean customView) {
        // Silently ignored until supportToolbar has set mToolbar.
        if (mToolbar == null) {
            return;
        }
        if (customView) {
            // Only the first custom-title call inflates common_title; later calls find the cached
            // TextView and just change its text, so calling setToolbarTitle("A") then ("B") leaves
            // one title view reading B.
            if (mViews == null) {
                mViews = new SparseArray<View>();
            } else {
                TextView t = (TextView) mViews.get(R.id.actionbar_textview);
                if (t != null) {
                    t.setText(title);
                    return;
                }
            }

            View view = getLayoutInflater().inflate(R.layout.common_title, null);
            // Centred within the toolbar and as tall as it.
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView vTitle = (TextView) view.findViewById(R.id.actionbar_textview);
            vTitle.setText(title);
            mViews.put(R.id.actionbar_textview, vTitle);
            mToolbar.addView(view, params);
        } else {
            mToolbar.setTitle(title);
        }
    }

    /**
     * 设置右边按钮
     *
     * @param title
     * @param drawableRes
     * @param listener
     */
    protected void setToolbarRight(String title, @Nullable Integer drawableRes, View.OnClickListener listener) {
        // A null icon leaves the button's visibility as the layout set it; the click listener is
        // attached either way.
        if (drawableRes != null) {
            btnRight.setIconResource(drawableRes);
            btnRight.setVisibility(View.VISIBLE);
        }

        btnRight.setOnClickListener(listener);
    }

    private SparseArray<View> mViews;

    protected void showView(final int viewRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks the cache first and falls back to findViewById, caching any hit; an id
                // not in the layout is ignored.
                View view = mViews.get(viewRes);
                if (view == null) {
                    view = findViewById(viewRes);
                    if (view != null) {
                        mViews.put(viewRes, view);
                    } else {
                        return;
                    }
                }
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void hideView(int viewRes) {
        hideView(viewRes, false);
    }

    protected void hideView(final int viewRes, final boolean force) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without force, only views already cached by showView or an earlier forced hide
                // are hidden: hideView(id) before any showView(id) does nothing, while
                // hideView(id, true) looks the view up, caches it and hides it.
                View view = mViews.get(viewRes);
                if (view != null) {
                    view.setVisibility(View.GONE);
                    return;
                }
                if (!force) {
                    return;
                }
                view = findViewById(viewRes);
                if (view == null) {
                    return;
                }
                mViews.put(viewRes, view);
                view.setVisibility(View.GONE);
            }
        });
    }

    protected void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showToast(mContext, msg);
            }
        });
    }

    protected void showToast(int msgResId) {
        showToast(getString(msgResId));
    }

    public void showProgressDialog(final int msgResId) {
        showProgressDialog(getString(msgResId));
    }

    protected void showProgressDialog(final String msg) {
        showProgressDialog(msg, false);
    }

    protected void showProgressDialog(final String msg, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One dialog is reused while it exists; each call updates its message and
                    // cancelability and shows it again, with failures only printed.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(CustomActivity.this);
                    }
                    progressDialog.setMessage(msg);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cleared even if not showing, so the next showProgressDialog builds a new
                    // dialog.
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        WeakReference<CustomActivity> mActivity;

        public MyHandler(CustomActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

        }

    }

}
