/*
 * Runs the launch screen: it starts and binds SHService, tries an automatic login from saved
 * credentials, shows a launch image through Glide, and then moves on to MyMainActivity once
 * storage permission is granted. onCreate queues LOAD_AD on mHandler after 500 ms, and loadAd
 * queues TO_HOME_PAGE 1000 ms after that, which calls toHomeActivity. Login progress arrives as
 * LoginEvent and SocketEvent through EventBus, and each success or failure becomes an
 * AUTO_LOGIN_FINISH message on the same handler. The flags autoLoginHasFinish, loadAdHasFinish and
 * hasGoHome are shared by the handler, the Glide listener and the service callback.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.base.lib.utils.PermissionUtils;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.DB.sp.SystemConfigSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.LoginEvent;
import com.velrelin.cloud.shservice.event.SocketEvent;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.TimeUtils;
import com.velrelin.cloud.value.Constant;
import com.velrelin.cloud.wifi.WifiHelper;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 启动页Activity
 */
public class AppStartActivity extends Activity {

    private static final String TAG = AppStartActivity.class.getSimpleName();

    /**
     * Message codes for mHandler: AUTO_LOGIN_FINISH comes from the login and socket event
     * handlers, LOAD_AD from onCreate, and TO_HOME_PAGE from loadAd.
     */
    private static final int AUTO_LOGIN_FINISH = 1;
    private static final int LOAD_AD = 2;
    private static final int TO_HOME_PAGE = 3;
    /**
     * Length in milliseconds of the skip countdown; loadAd uses a third of it (3000 / 3 = 1000 ms)
     * as the delay before going home.
     */
    private static final int SKIP_TIME = 3000;

    private ImageView mScreenImage;
    private FancyButton mSkipButton;
    private CountDownTimer skipTimer;
    private SHService imService;
    /**
     * Set to 1 only when onSHServiceConnected starts an automatic login, and reset to -1 on the
     * next successful message-server connection, so only that first connection sends the login
     * request.
     */
    private int operationType = -1;
    /**
     * Both flags start true, so a phase that never begins counts as finished; loadAd and
     * onSHServiceConnected set them to false when their work starts.
     */
    private boolean autoLoginHasFinish = true;
    private boolean loadAdHasFinish = true;
    /**
     * Set by toHomeActivity and read by the handler and Glide branches to tell whether the move to
     * the home screen has already begun.
     */
    private boolean hasGoHome = false;
    /**
     * Picked before updateView runs, because updateView and the Glide placeholder and error image
     * all read it.
     */
    private int launchIconId = R.drawable.bg_launch_screen;
    /**
     * The handler is created on the thread that builds the activity, so every queued message runs
     * there, one at a time.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AUTO_LOGIN_FINISH:
                    // Any login or socket outcome marks auto-login as done; the flags are read but
                    // this branch does nothing further here.
                    autoLoginHasFinish = true;
                    MyLog.d(TAG, "-toHomeActivity-= " + hasGoHome + " loadAdHasFinish = " + loadAdHasFinish);
                    if (loadAdHasFinish && !hasGoHome) {
                    }
                    break;
                case LOAD_AD:
                    loadAd();
                    break;
                case TO_HOME_PAGE:
                    toHomeActivity();
                    break;
            }
        }
    };

    /**
     * 开启后台服务SHService
     */
    private void startIMService() {
        MyLog.d(TAG, "start SHService");
        Intent intent = new Intent();
        intent.setClass(this, SHService.class);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SHService is started before the connector binds to it in this method, so the service
        // already exists by the time onSHServiceConnected asks it for the login manager.
        super.onCreate(savedInstanceState);
        // 开启后台服务SHService
        startIMService();
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (CustomApplication.isCommon){
            launchIconId = R.drawable.bg_launch_screen_common;
        }
        setContentView(R.layout.activity_appstart);
        updateView();
        // 检查网络
        checkNetwork();
        //初始化SystemConfigSP信息
        SystemConfigSp.instance().init(getApplicationContext());
        // SystemConfigSp has to be initialised before it is read; the default server address is
        // written only when no value is stored, so a saved one is kept.
        String loginServer = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
        if (TextUtils.isEmpty(loginServer)) {
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Constant.ACCESS_MSG_ADDRESS);
        }
        shServiceConnector.connect(this);
        // Registering with EventBus here lets the LoginEvent and SocketEvent handlers below
        // receive results of the login started by the service connector.
        EventBus.getDefault().register(this);
        // The 500 ms delay shows the static launch image before loadAd replaces it.
        mHandler.sendEmptyMessageDelayed(LOAD_AD, 500);
    }

    @Override
    protected void onDestroy() {
        // Pending LOAD_AD and TO_HOME_PAGE messages are removed so that neither loadAd nor
        // toHomeActivity runs on a destroyed activity.
        if (mHandler.hasMessages(LOAD_AD)) {
            mHandler.removeMessages(LOAD_AD);
        }
        if (mHandler.hasMessages(TO_HOME_PAGE)) {
            mHandler.removeMessages(TO_HOME_PAGE);
        }
        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
        cancelSkipTimer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back resets the login manager before closing and is reported as handled; other keys go
        // to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            SHLoginManager.instance().reset();
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Binds the launch image and the skip button; pressing skip stops any countdown first so its
     * onFinish cannot start the home screen a second time.
     */
    private void updateView() {
        mScreenImage = (ImageView) findViewById(R.id.screen_image);
        mScreenImage.setImageResource(launchIconId);
        mSkipButton = (FancyButton) findViewById(R.id.btn_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSkipTimer();
                toHomeActivity();
            }
        });
    }

    /**
     * 加载广告
     */
    private void loadAd() {
        // Marks the image load as pending, and the TO_HOME_PAGE message sent next moves on after
        // 1000 ms even if Glide has not answered.
        loadAdHasFinish = false;
        MyLog.d(TAG, "loadAd - "+SKIP_TIME/3);
        mHandler.sendEmptyMessageDelayed(TO_HOME_PAGE, SKIP_TIME/3);
        //加载、显示广告
        Glide.with(this)
                .load("http://launch-ad.example/launchAd.jpg")
                .error(launchIconId)
                .placeholder(launchIconId)
                .listener(new RequestListener<String, GlideDrawable>() {
                    // Returning false from both callbacks leaves Glide's default handling in
                    // place, so it still draws the loaded image or the launchIconId error image.
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                        MyLog.d(TAG, "loadAd onException-> "+hasGoHome);
                        loadAdHasFinish = true;
                        if (autoLoginHasFinish && !hasGoHome) {
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                        loadAdHasFinish = true;
                        if (autoLoginHasFinish && !hasGoHome) {
                        }
                        return false;
                    }
                })
                .into(mScreenImage);
    }

    /**
     * Counts down SKIP_TIME in 1000 ms ticks, writing the remaining time next to the skip label,
     * and goes home when it ends; tapping the image opens MyMainActivity and then a web page on
     * top of it before closing this screen.
     */
    private void showAdView() {
        final String skip = getString(R.string.app_skip);
        skipTimer = new CountDownTimer(SKIP_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSkipButton.setText(skip + "  " + TimeUtils.formatSecond(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                mSkipButton.setText(skip);
                toHomeActivity();
            }
        };
        skipTimer.start();

        mSkipButton.setVisibility(View.VISIBLE);

        mScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //启动首页
                IntentBuilder.startActivity(AppStartActivity.this, MyMainActivity.class);
                //展示广告web页面
                IntentBuilder.startWebViewActivity(AppStartActivity.this, "广告", "https://www.taobao.com", null, true);
                finish();
            }
        });
    }

    /**
     * The move to the home screen depends on the STORAGE permission: granting it opens
     * MyMainActivity, while a denial or a cancelled settings prompt only closes this screen, and
     * onRationSetting leaves it open.
     */
    private void toHomeActivity() {
        MyLog.d(TAG, "--MyMainActivity--");
        hasGoHome = true;
        PermissionUtils.getInstance(AppStartActivity.this).request(new PermissionUtils.PermissionLocationCallback() {
            @Override
            public void onSuccessful() {
                MyLog.d(TAG, "--PermissionUtils-onSuccessful-");
                IntentBuilder.startActivity(AppStartActivity.this, MyMainActivity.class);
                finish();
            }

            @Override
            public void onFailure() {
                finish();
            }

            @Override
            public void onRationSetting() {

            }

            @Override
            public void onCancelRationSetting() {
                finish();
            }
        }, PermissionUtils.PermissionEnum.STORAGE, AppStartActivity.this);

    }

    /**
     * Clearing the field after cancelling makes later calls harmless, so onDestroy and the skip
     * button can both call it.
     */
    private void cancelSkipTimer() {
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
    }

    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        public void onServiceDisconnected() {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        // Auto-login runs only when the service, its login manager, its LoginSp and a saved
        // identity with a non-empty password all exist; otherwise the method returns and
        // autoLoginHasFinish stays true.
        public void onSHServiceConnected() {
            imService = shServiceConnector.getIMService();
            MyLog.d(TAG, "login#onSHServiceConnected imService = " + imService);
            try {
                if (imService == null)
                    return;
                SHLoginManager loginManager = imService.getLoginManager();
                LoginSp loginSp = imService.getLoginSp();

                MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::" + loginSp);

                if ((loginManager == null) || (loginSp == null))
                    return;
                final LoginSp.SpLoginIdentity loginIdentity = loginSp.getLoginIdentity();
                if ((loginIdentity == null) || TextUtils.isEmpty(loginIdentity.getPwd())) {
                    MyLog.d(TAG, "之前没有保存任何登陆相关信息，不进行自动登录");
                    return;
                }

                MyLog.d(TAG, "loginIdentity = " + loginIdentity.getLoginName() + "/" + loginIdentity.getLoginId());
                // Both fields are set before login is called, so the socket and login events it
                // triggers see the login as in progress.
                operationType = 1;
                autoLoginHasFinish = false;
                imService.getLoginManager().login(loginIdentity);// 登录验证
            } catch (Exception e) {
                MyLog.d(TAG, "loadIdentity failed");
            }
        }
    };

    /**
     * 网络检查
     */
    private void checkNetwork() {
        // With the Wi-Fi hotspot enabled, the saved value from getCurrentBssid is used as a MAC to
        // look up a hotspot client IP, and GlobalConsts is updated only when a non-empty IP is
        // found; otherwise the IP is reset.
        if (WifiHelper.getInstance(this).wifiApIsEnabled()) {
            // 尝试获取前一次连接热点成功时使用的BSSID与IP 根据BSSID来获取当前IP
            String currentIP = SharedPreferencesHelper.getCurrentBssid(this);
            String ip = AndroidUtils.getIpFromHotspotByMac(currentIP);
            if (ip != null && !ip.equals("")) {
                GlobalConsts.initIP(ip);
            }
        } else {
            GlobalConsts.resetIP();
        }
    }

    @Subscribe
    public void onEventMainThread(LoginEvent event) {
        MyLog.d(TAG, "LoginEvent = " + event);
        switch (event) {
            case LOGIN_INNER_FAILED:
            case LOGIN_AUTH_FAILED:
                onLoginFailure(event);
                break;
            case LOGIN_OK:
            case LOCAL_LOGIN_SUCCESS:
                onLoginSuccess();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(SocketEvent event) {
        switch (event) {
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                onSocketFailure(event);
                break;
            // A message-server connection continues the automatic login by requesting the login
            // only when operationType is 1, and the reset to -1 stops later connections from
            // sending it again.
            case CONNECT_MSG_SERVER_SUCCESS: {
                MyLog.d(TAG, "operationType = " + operationType);
                if (operationType == 1) {
                    SHLoginManager.instance().reqLoginMsgServer();
                }
                operationType = -1;
            }
            break;
            default:
                break;
        }
    }

    /**
     * These three methods differ only in logging; each posts AUTO_LOGIN_FINISH so the flag changes
     * happen in mHandler.
     */
    private void onLoginSuccess() {
        MyLog.d(TAG, "onLoginSuccess");
        mHandler.sendEmptyMessage(AUTO_LOGIN_FINISH);
    }

    private void onLoginFailure(LoginEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode: " + event.name());
        mHandler.sendEmptyMessage(AUTO_LOGIN_FINISH);
    }

    private void onSocketFailure(SocketEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode: " + event.name());
        mHandler.sendEmptyMessage(AUTO_LOGIN_FINISH);
    }
}
