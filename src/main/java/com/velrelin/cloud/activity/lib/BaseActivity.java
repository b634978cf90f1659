/*
 * Fixes the creation order every activity subclass follows. The two-argument onCreate records the
 * activity with the application, colours the status bar and stores the options. It then calls
 * setContentView, initInstance, initViews, bindEvents and initData in that order, and finally
 * registers with EventBus if enabled and with ActivityManager. onDestroy undoes the application,
 * EventBus and ActivityManager registrations.
 */
package com.velrelin.cloud.activity.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.velrelin.cloud.R;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.util.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    protected static String TAG = "BaseActivity";

    protected abstract void setContentView();

    protected void initInstance(Bundle savedInstanceState) {}

    protected abstract void initData();

    protected void initViews() {
        // Relies on mActivityOptions being assigned in onCreate before initViews runs, which is
        // why the options are stored before setContentView is called.
        if (mActivityOptions.isSupportButterKnife) {
            ButterKnife.bind(this);
        }
    }

    protected void bindEvents() {}

    protected void postEvent(Object obj) {
        EventBus.getDefault().post(obj);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default entry point forwards with ActivityOptions.build() defaults; super.onCreate
        // is called inside the overload, hence the lint suppression.
        onCreate(savedInstanceState, ActivityOptions.build());
    }

    private ActivityOptions mActivityOptions;

    protected void onCreate(Bundle savedInstanceState, ActivityOptions options) {
        super.onCreate(savedInstanceState);
        CustomApplication app = (CustomApplication) getApplication();
        app.addToActivityList(this);
        initWindowStatusBarColor();
        TAG = this.getClass().getSimpleName();
        this.mContext = this;
        this.mActivityOptions = options;
        setContentView();
        initInstance(savedInstanceState);
        initViews();
        bindEvents();
        initData();

        // Registration comes after initData, so subscriber methods are not live during the init
        // hooks.
        if (mActivityOptions.isSupportEventBus) {
            EventBus.getDefault().register(this);
        }

        ActivityManager.addActivity(this);
    }

    private void initWindowStatusBarColor() {
        StatusBarUtils.setWindowStatusBarColor(BaseActivity.this, getResources().getColor(R.color.title_bg), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CustomApplication app = (CustomApplication) getApplication();
        app.removeActivityList(this);

        // Checks the same flag as registration, so unregister is only attempted for activities
        // that registered.
        if (mActivityOptions.isSupportEventBus) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        ActivityManager.removeActivity(this);
    }

    protected void onBack() {
        ActivityCompat.finishAfterTransition(BaseActivity.this);
    }

}
