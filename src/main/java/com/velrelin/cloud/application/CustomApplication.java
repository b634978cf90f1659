/*
 * Sets up the application on start: the crash handler, BaseUtils, the system config store, the
 * update and message-server addresses, an activity list and the image loader. Activities register
 * and unregister themselves in the list. doCrashErrorRestartApp uses the list to finish all but
 * the last tracked activity and relaunch AppStartActivity from it, at most once per 500 ms. The
 * config store must be initialised before initApplicationData, which reads and writes it.
 */
package com.velrelin.cloud.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velrelin.base.lib.utils.BaseUtils;
import com.velrelin.cloud.DB.sp.SystemConfigSp;
import com.velrelin.cloud.activity.AppStartActivity;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.stream.HttpUtil;
import com.velrelin.cloud.util.ResourceUtil;
import com.velrelin.cloud.value.Constant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class CustomApplication extends PluginApplication {

    /**
     * Static, so the 500 ms restart debounce is shared across calls for the life of the process.
     */
    private static Date lastTime_tryRestart = null;
    /**
     * Kept in insertion order, and the last entry is the activity doCrashErrorRestartApp restarts
     * from.
     */
    private List<Activity> mActivityList;

    /**
     * Picks which pair of update addresses initApplicationData assigns.
     */
    public static boolean isCommon = false;


    @Override
    public void onCreate() {
        super.onCreate();

        // 捕获应用程序异常
        CrashHandler.getInstance().init(this);

        BaseUtils.init(this);


        SystemConfigSp.instance().init(getApplicationContext());

        if ("com.velrelin.lexsong".equals("com.velrelin.aircore")) {
            isCommon = true;
        }
        initApplicationData();
        mActivityList = new ArrayList<>();
        initImageLoader(getApplicationContext());

    }

    private void initApplicationData() {
        if (isCommon) {
            HttpUtil.APK_UPDATE_URL = "http://203.0.113.20/update/app/android_version.xml";
            HttpUtil.FIRMWARE_UPDATE_URL = "http://203.0.113.20/update/firmware/version.xml";
        } else {
            HttpUtil.APK_UPDATE_URL = "http://update-host.example/update/app/android_version.xml";
            HttpUtil.FIRMWARE_UPDATE_URL = "http://update-host.example/update/firmware/version.xml";
        }
        // A saved login server always wins. Only when it is empty is the region consulted, and the
        // chosen address is then saved, so later starts reuse it without the region lookup.
        String loginServer = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
        if (TextUtils.isEmpty(loginServer)) {
            String country = ResourceUtil.getInstance(this).getCurrentRegion();
            // JP and CN match case-insensitively. Any other region, null included, since
            // equalsIgnoreCase(null) is false, takes the last branch.
            if ("JP".equalsIgnoreCase(country)) {
                Constant.ACCESS_MSG_ADDRESS = "http://jp.msg-host.example:9880/msg_server";
            } else if ("CN".equalsIgnoreCase(country)) {
                Constant.ACCESS_MSG_ADDRESS = "http://cn.msg-host.example:9880/msg_server";
            } else {
                Constant.ACCESS_MSG_ADDRESS = "http://us.msg-host.example:9880/msg_server";
            }
            MyLog.d("VLC/VLCApplication", "country = " + country + "  ACCESS_MSG_ADDRESS = " + Constant.ACCESS_MSG_ADDRESS);
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Constant.ACCESS_MSG_ADDRESS);
        } else {
            Constant.ACCESS_MSG_ADDRESS = loginServer;
        }
    }

    /**
     * Starts SHService by an explicit class intent.
     */
    private void startIMService(){
        MyLog.d("VLC/VLCApplication", "start SHService");
        Intent intent =new Intent();
        intent.setClass(this, SHService.class);
        startService(intent);

    }

    /**
     * Static, so it can run with any context. Three loader threads run at priority NORM_PRIORITY -
     * 2, which is 3. LIFO loads the newest requests first. Only one size per image is kept in the
     * memory cache, and disk cache file names come from hash codes.
     */
    public  static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Creates the list if it is still null, for calls made before onCreate has built it. Adding an
     * activity that is already present does nothing.
     */
    public void addToActivityList(Activity mActiviy) {
        if (mActivityList == null) {
            mActivityList = new ArrayList<>();
        }
        if (!mActivityList.contains(mActiviy)) {
            mActivityList.add(mActiviy);
        }
    }

    /**
     * Removes the activity only if it is present, so an unknown one is ignored.
     */
    public void removeActivityList(Activity mActiviy) {
        if (mActivityList == null) {
            mActivityList = new ArrayList<>();
        }
        if (mActivityList.contains(mActiviy)) {
            mActivityList.remove(mActiviy);//清除一个Activity
        }
    }

    public void doCrashErrorRestartApp() {
        MyLog.d("VLC/VLCApplication", "doCrashErrorRestartApp");
        Date now = new Date(System.currentTimeMillis());
        // The 500 default passes the check below when there was no earlier attempt. The timestamp
        // is updated before the check, so with calls 300 ms apart each sees 300 < 500 and returns,
        // and none restarts until a gap reaches 500 ms.
        float timediffwith_last = 500f;// 默认满足条件
        if (lastTime_tryRestart != null) {
            timediffwith_last = now.getTime() - lastTime_tryRestart.getTime();
        }
        lastTime_tryRestart = now;
        if (timediffwith_last < 500f) { // 进入该方法的时间间隔小于500ms，则不执行
            return;
        }
        Activity preActiviy = null;
        // Each activity is finished inside its own try, so a failure on one does not stop the
        // rest. With an empty list nothing is finished and preActiviy stays null.
        for (int i = 0; i < mActivityList.size(); i++) {
            try {
                if (i == mActivityList.size() - 1) {
                    preActiviy = mActivityList.get(i);
                } else {
                    mActivityList.get(i).finish();// 结束除列表最后一个外的其余Activity
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // AppStartActivity is launched from the last tracked activity before that activity
        // finishes itself, and only if it is not already finishing.
        if (preActiviy != null && !preActiviy.isFinishing()) {
            final Intent PreIntent = new android.content.Intent();
            PreIntent.setClass(preActiviy, AppStartActivity.class);
            preActiviy.startActivity(PreIntent);
            preActiviy.finish();
        }
    }


    public void onKickout() {

    }
}
