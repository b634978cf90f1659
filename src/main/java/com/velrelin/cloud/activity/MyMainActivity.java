/*
 * Runs the main screen, which swaps between a control fragment and a storage fragment and keeps
 * the app's link to a wireless device in step with Wi-Fi changes. onCreate registers with
 * EventBus, binds the SH service, starts the stream and HTTP services, builds the title bar and
 * registers a Wi-Fi state receiver. onResume checks the battery and the HTTP server and starts
 * InfosService, and onPause stops it. Device state lives in a static GlobalConfig:
 * checkProductInfo fills it from the device's product-info reply, and it is reset on failure or
 * when Wi-Fi is lost. A main-thread Handler runs dialog, notification and wake-lock work and
 * finishes a LAN host change returned from LanDeviceActivity, while copy and move selections are
 * kept in a FileInteraction that the public wrappers forward to.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.service.InfosService;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.dao.PathInfoDao;
import com.velrelin.cloud.event.AccessChangeEvent;
import com.velrelin.cloud.event.FirmWareEvent;
import com.velrelin.cloud.event.FlashSizeEvent;
import com.velrelin.cloud.fragment.ControlFragment;
import com.velrelin.cloud.fragment.StorageFragment;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.httpd.StreamService;
import com.velrelin.cloud.listener.OnFinishListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.stream.HTTPService;
import com.velrelin.cloud.ui.CustomProgressDialog;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.value.FileInteraction;
import com.velrelin.cloud.wifi.WifiHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyMainActivity extends FragmentActivity {

    private static final String TAG = "MyMainActivity";

    /**
     * Receiver for Wi-Fi state broadcasts, created in onCreate; onDestroy unregisters it only if
     * it was created.
     */
    private WifiReceiver wifiReceiver;
    /**
     * Created lazily by onScreenAcquire and set to null by the delayed release in onScreenRelease,
     * so the next acquire after a release builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Set to the newest instance in onCreate and passed as the Context to the service, Wi-Fi and
     * preference helpers throughout this class.
     */
    public static MyMainActivity FILE_LIST;

    /**
     * Time of the previous Back press, read by onKeyDown to spot a second press within one second;
     * because it is static it outlives a single instance.
     */
    private static Date lastTime;
    /**
     * Opened in onCreate, then closed and set to null in onDestroy.
     */
    protected PathInfoDao pathInfoDao;

    private FragmentManager mFragmentManager;
    /**
     * Used only for the first fragment added in initTitle; loadFragment begins its own transaction
     * for each switch.
     */
    private FragmentTransaction mFragmentTransaction;

    /**
     * The fragment now on screen. loadFragment hides it before showing the target, so it must be
     * set before any tab click, and initTitle does that.
     */
    private Fragment mCurrentFragment;

    /**
     * Keys into mFragmentCache for the two tabs.
     */
    private static final int CONTROL_FRAGMENT = 1;
    private static final int STORAGE_FRAGMENT = 2;
    private ControlFragment mControlFragment = null;
    private StorageFragment mStorageFragment = null;
    /**
     * Holds at most one fragment per key, so switching tabs reuses a fragment instead of adding a
     * second copy to the container.
     */
    private LinkedHashMap<Integer, Fragment> mFragmentCache = new LinkedHashMap<Integer, Fragment>();

    private LinearLayout llMainTitle = null;
    private TextView tvMainTitle = null;
    private TextView tvMainControl = null;
    private TextView tvMainStorage = null;
    private TextView tvMainTitleRight = null;
    private View vMore;
    private View vAdd = null;

    /**
     * Holds the pending copy or move selection; each wrapper below recreates it or checks it for
     * null before use.
     */
    private FileInteraction interaction = new FileInteraction();

    /**
     * Creates threads as needed and reuses idle ones. onDestroy shuts it down, and after that
     * execute and submit reject new tasks.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private CustomProgressDialog progressDialog;

    /**
     * Shared device state. onCreate replaces it with a fresh reset instance, and onStart and
     * onResume recreate it if it is null.
     */
    private static GlobalConfig GLOBAL_CONFIG;

    /**
     * Returns the shared config and creates it on first use; the second null check inside the lock
     * stops two racing threads from each making one.
     */
    public static GlobalConfig getGlobalConfig() {
        if (GLOBAL_CONFIG == null) {
            synchronized (GlobalConfig.class) {
                if (GLOBAL_CONFIG == null) {
                    GLOBAL_CONFIG = new GlobalConfig();
                }
            }
        }
        return GLOBAL_CONFIG;
    }

    /**
     * Exceptions thrown by the runnable reach the worker thread's uncaught-exception handler.
     */
    public void execute(Runnable runnable) {
        cachedThreadPool.execute(runnable);
    }

    /**
     * The returned Future is discarded, so an exception thrown by the runnable is captured in it
     * and never reported.
     */
    public void submit(Runnable runnable) {
        cachedThreadPool.submit(runnable);
    }

    /**
     * Null until the connector reports the service connected; the add button checks it before
     * reading the login identity.
     */
    private SHService imService;
    private SHServiceConnector shServiceConnector = new SHServiceConnector() {

        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected() {
            // The service reference is only available from this callback, not right after
            // connect().
            imService = shServiceConnector.getIMService();
            MyLog.d(TAG, "onSHServiceConnected imService : " + imService);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_main);

        // Uses the framework android.app fragment manager, not the support one, and every fragment
        // call in this class goes through it.
        mFragmentManager = getFragmentManager();

        // Unregistered in onDestroy; onEventMainThread is the subscriber method.
        EventBus.getDefault().register(this);

        MyLog.d(TAG, "-onCreate-");
        FILE_LIST = this;
        // The bind is asynchronous, so imService is still null right after this call.
        shServiceConnector.connect(FILE_LIST);
        // Replaces any config left from an earlier instance, so device state starts cleared on
        // each create.
        GLOBAL_CONFIG = new GlobalConfig();
        GLOBAL_CONFIG.reset();

        pathInfoDao = new PathInfoDao(this);
        startService(new Intent(this, StreamService.class));

        initTitle();
        startService();

        // Zeroes the attempt counter that sendWifiTime uses for its retries.
        setDatetime();

        // The Wi-Fi network state broadcast is sticky, so registering may deliver the current
        // state at once and run onWifiChange right away.
        registerReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (GLOBAL_CONFIG == null) {
            GLOBAL_CONFIG = new GlobalConfig();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyLog.d(TAG, "onResume ip:port" + NanoStreamer.INSTANCE().getIp() + " " + NanoStreamer.INSTANCE().getPort());

        if (GLOBAL_CONFIG == null) {
            GLOBAL_CONFIG = new GlobalConfig();
        }

        // The SSID and BSSID are stored only while the phone is not acting as a hotspot.
        if (!WifiHelper.getInstance(this).wifiApIsEnabled()) {
            SharedPreferencesHelper.storeCurrentSsidAndBssid(FILE_LIST);
        }

        // While a LAN access change is pending, these checks are skipped. onActivityResult runs
        // before this onResume but only posts LAN_CONNECT, so the flag is still true here, and the
        // handler runs the HTTP check and InfosService itself.
        if (!isChangeAccessType) {
            checkBattery();
            checkHTTPService();

            MyLog.d(TAG, "onResume---->1");
            InfosService.startService(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // InfosService runs only while the activity is in the foreground.
        InfosService.stopService(this);
    }

    @Override
    protected void onDestroy() {
        // Stop Service
        stopService();
        // Unbinds the SH service connection made in onCreate.
        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
        if (pathInfoDao != null) {
            pathInfoDao.closeDb();
            pathInfoDao = null;
        }
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }

        // shutdown lets queued tasks finish but accepts no new ones.
        if (cachedThreadPool != null) {
            cachedThreadPool.shutdown();
        }

        // The release is posted with a delay, so it runs after onDestroy returns.
        onScreenRelease();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Date date = new Date(System.currentTimeMillis());
                // The first press, with lastTime null, keeps 1000, which is not below 1000, so it
                // only shows the toast. Presses at 0 ms and 700 ms give 700 and exit. Presses at 0
                // ms and 1500 ms show the toast again and start a new window from 1500 ms.
                long spaceTime = 1000;
                if (lastTime != null) {
                    spaceTime = date.getTime() - lastTime.getTime();
                }

                if (spaceTime < 1000) {
                    // Before finishing, login state is reset and the SH service is stopped.
                    SHLoginManager.instance().reset();
                    SHService.stopService();
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.home_exit), Toast.LENGTH_SHORT).show();
                }
                // Updated on every Back press, including the one that exits.
                lastTime = date;
            }
        }
        // Back is reported as handled; other keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTitle() {

        llMainTitle = (LinearLayout) findViewById(R.id.ll_main_title);
        tvMainTitle = (TextView) findViewById(R.id.tv_main_title);
        tvMainControl = (TextView) findViewById(R.id.tv_main_control);
        tvMainStorage = (TextView) findViewById(R.id.tv_main_storage);
        tvMainTitleRight = (TextView) findViewById(R.id.tv_main_title_right);
        vMore = (View) findViewById(R.id.v_more);
        vAdd = (View) findViewById(R.id.v_add);

        MyLog.d(TAG, "CustomApplication.isCommon = " + CustomApplication.isCommon);
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // In common mode only the storage fragment is added, with the plain title and the LAN
        // button shown. Otherwise the control fragment is added under the tab bar. The tab
        // listeners below are set in both modes.
        if (CustomApplication.isCommon) {
            tvMainTitle.setVisibility(View.VISIBLE);
            llMainTitle.setVisibility(View.GONE);
            vAdd.setVisibility(View.GONE);
            tvMainTitleRight.setVisibility(View.VISIBLE);

            mStorageFragment = new StorageFragment();
            mFragmentTransaction.add(R.id.rl_main_content, mStorageFragment);
            mFragmentTransaction.commit();

            mCurrentFragment = mStorageFragment;
            mFragmentCache.put(STORAGE_FRAGMENT, mStorageFragment);
        } else {
            llMainTitle.setVisibility(View.VISIBLE);
            tvMainTitle.setVisibility(View.GONE);

            mControlFragment = new ControlFragment();
            mFragmentTransaction.add(R.id.rl_main_content, mControlFragment);
            mFragmentTransaction.commit();

            mCurrentFragment = mControlFragment;
            mFragmentCache.put(CONTROL_FRAGMENT, mControlFragment);
        }
        tvMainControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The control tab shows the add button and hides the LAN button; the storage tab
                // does the reverse.
                vAdd.setVisibility(v.VISIBLE);
                tvMainTitleRight.setVisibility(View.GONE);
                Fragment targetFragment;
                // A cached fragment is reused; a new one is cached so later clicks get the same
                // instance.
                if (mFragmentCache.containsKey(CONTROL_FRAGMENT)) {
                    targetFragment = mFragmentCache.get(CONTROL_FRAGMENT);
                } else {
                    targetFragment = new ControlFragment();
                }
                if (!mFragmentCache.containsKey(CONTROL_FRAGMENT)) {
                    mFragmentCache.put(CONTROL_FRAGMENT, targetFragment);
                }
                llMainTitle.setBackgroundResource(R.drawable.bg_main_title_left);
                // loadFragment adds the target if it was never added, or shows it if it is already
                // in the container.
                loadFragment(targetFragment);
            }
        });

        tvMainStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vAdd.setVisibility(v.GONE);
                tvMainTitleRight.setVisibility(View.VISIBLE);
                Fragment targetFragment;
                if (mFragmentCache.containsKey(STORAGE_FRAGMENT)) {
                    targetFragment = mFragmentCache.get(STORAGE_FRAGMENT);
                } else {
                    targetFragment = new StorageFragment();
                }
                if (!mFragmentCache.containsKey(STORAGE_FRAGMENT)) {
                    mFragmentCache.put(STORAGE_FRAGMENT, targetFragment);
                }
                llMainTitle.setBackgroundResource(R.drawable.bg_main_title_right);
                loadFragment(targetFragment);
            }
        });

        vMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentBuilder.startActivity(MyMainActivity.this, OtherMoreActivity.class);
            }
        });

        vAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a device needs both a bound service and a saved login identity; if either
                // is missing, the same login toast is shown.
                if (imService != null) {
                    LoginSp.SpLoginIdentity loginIdentity = imService.getLoginSp().getLoginIdentity();
                    MyLog.d(TAG, "loginIdentity = " + loginIdentity);
                    if (loginIdentity != null) {
                        IntentBuilder.startActivity(MyMainActivity.this, DeviceAddActivity.class);
                    } else {
                        Toast.makeText(MyMainActivity.this, getString(R.string.login_please), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MyMainActivity.this, getString(R.string.login_please), Toast.LENGTH_SHORT).show();
                }
            }
        });
        tvMainTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before launching, so the onResume that follows the return from
                // LanDeviceActivity skips its checks until the handler processes LAN_CONNECT.
                isChangeAccessType = true;
                EventBus.getDefault().post(new AccessChangeEvent(AccessChangeEvent.Event.CHANGE_START));
                Intent ip = new Intent();
                ip.setClass(MyMainActivity.this, LanDeviceActivity.class);
                // The reply arrives in onActivityResult, matched on mLanRequestCode.
                startActivityForResult(ip, mLanRequestCode);
            }
        });
    }

    /**
     * Hides the current fragment instead of removing it, so its state is kept. Hide and show do
     * not drive onStop or onResume, so these callbacks are called by hand before the transaction
     * is committed.
     */
    private void loadFragment(Fragment targetFragment) {
        final FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

        MyLog.d(TAG, "targetFragment.isAdded()--->" + !targetFragment.isAdded());
        // A fragment not yet in the container is added. One already added is shown again and gets
        // onResume first.
        if (!targetFragment.isAdded()) {
            mCurrentFragment.onStop();
            fragmentTransaction.hide(mCurrentFragment).add(R.id.rl_main_content, targetFragment).commit();
        } else {
            mCurrentFragment.onStop();
            targetFragment.onResume();
            fragmentTransaction.hide(mCurrentFragment).show(targetFragment).commit();
        }
        // Updated after the commit call so the next switch hides this fragment.
        mCurrentFragment = targetFragment;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void startService() {
        HTTPService.startService(FILE_LIST);
    }

    private void stopService() {
        HTTPService.stopService(FILE_LIST);
    }

    public void onScreenAcquire() {
        if (wakeLock == null) {
            // Creates a screen-bright lock once and reuses it until onScreenRelease sets it to
            // null.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "mobilecloud.com");
        }
        wakeLock.acquire();
    }

    public void onScreenRelease() {
        // Waits 1000 * 5 = 5000 ms, then releases on the handler's thread and clears the field so
        // the next acquire creates a new lock.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wakeLock != null) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
        }, 1000 * 5);
    }

    public void showProgressDialog(int msgResId, boolean cancelable) {
        showProgressDialog(getString(msgResId), cancelable);
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, false);
    }

    public void showProgressDialog(int msgResId) {
        showProgressDialog(getString(msgResId), false);
    }

    /**
     * All overloads end here. The work is posted to the handler, which was created with the
     * activity on the main thread, so callers off the UI thread can show the dialog.
     */
    public void showProgressDialog(final String message, final boolean cancelable) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    // The dialog is reused until hideProgressDialog clears it, so a second show
                    // only updates the message of the open dialog.
                    if (progressDialog == null) {
                        progressDialog = new CustomProgressDialog(MyMainActivity.this);
                    }
                    progressDialog.setMessage(message);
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
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cleared even when the dialog was not showing, so the next show always builds
                    // a fresh dialog.
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onWifiChange() {
        // checkWifi updates the config and posts the connect or disconnect event first; the IP
        // reset and HTTP restart follow only on an actual Wi-Fi connection.
        checkWifi();

        if (AndroidUtils.checkWifiConnect(FILE_LIST)) {
            GlobalConsts.resetIP();
            resetHTTPService();
        }
    }

    // **********************HttpServer*********************
    private void checkHTTPService() {
        // Restarts the server when a restart was flagged or when it is not running, then clears
        // the flag.
        if (GLOBAL_CONFIG.resetHttpServer || !HTTPService.isStatus()) {
            resetHTTPService();
            GLOBAL_CONFIG.resetHttpServer = false;
        }
    }

    private void resetHTTPService() {
        MyLog.d(TAG, "-resetHTTPService-");
        // Stop then start, so a running server is replaced instead of started twice.
        HTTPService.stopService(FILE_LIST);
        HTTPService.startService(FILE_LIST);
    }

    private void checkWifi() {
        MyLog.d(TAG, "checkWifi = " + WifiHelper.getInstance(FILE_LIST).wifiApIsEnabled() + "/"
                + GLOBAL_CONFIG.bridgingHotspot + "/" + WifiHelper.getInstance(FILE_LIST).isWifiConnected(FILE_LIST));
        // The link counts as lost only when Wi-Fi is not connected, the hotspot is off and
        // bridging is not set; any one of these keeps the connected branch.
        if (!WifiHelper.getInstance(FILE_LIST).isWifiConnected(FILE_LIST)
                && !WifiHelper.getInstance(FILE_LIST).wifiApIsEnabled() && !GLOBAL_CONFIG.bridgingHotspot) {
            MyLog.d(TAG, "network disconnect");
            GLOBAL_CONFIG.reset();
            // The event is posted only when something subscribes to it.
            if (EventBus.getDefault().hasSubscriberForEvent(FirmWareEvent.class)) {
                EventBus.getDefault().post(new FirmWareEvent(FirmWareEvent.Event.WIFI_DISCONNECT));
            }
        } else {
            setDatetime();
            // A null listener means this call is dropped if a product check is already running.
            checkProductInfo(null);
            if (EventBus.getDefault().hasSubscriberForEvent(FirmWareEvent.class)) {
                EventBus.getDefault().post(new FirmWareEvent(FirmWareEvent.Event.WIFI_CONNECTED));
            }
        }
    }

    /**
     * Number of sendWifiTime attempts; setDatetime sets it back to zero.
     */
    private int setTimeIndex;
    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMddHHmmyyyy");

    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private void setDatetime() {
        setTimeIndex = 0;
    }

    private void sendWifiTime() {
        // Counted before the request, so after the fifth call the counter is 5 and onFinish stops
        // scheduling more tries.
        setTimeIndex++;
        try {
            HttpConnection.setWifiDateTime(getApplicationContext(), TIME_FORMAT.format(new Date()),
                    new AsyncHttpResponseHandler() {
                        // Per-request result. The library calls onFinish after onSuccess or
                        // onFailure, so onFinish reads the final value.
                        boolean status = false;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String response = new String(responseBody);
                                MyLog.d(TAG, "sendWifiTime response : " + response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int result = jsonObject.getInt("status");
                                    // Only a reply whose status field is 0 counts as accepted; a
                                    // missing field or bad JSON throws and leaves status false.
                                    if (result == 0) {
                                        status = true;
                                        MyLog.d(TAG, "sendWifiTime onSuccess");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            MyLog.d(TAG, "sendWifiTime onFailure ");
                        }

                        @Override
                        public void onFinish() {
                            MyLog.d(TAG, "status: " + status + "  TimeIndex: " + setTimeIndex);
                            // A failed or rejected attempt schedules SEND_WIFI_TIME after 5000 ms
                            // while fewer than five attempts have been made.
                            if (!status && setTimeIndex < 5) {
                                handler.sendEmptyMessageDelayed(SEND_WIFI_TIME, 5000);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a product-info request in flight so repeated Wi-Fi events do not stack requests.
     */
    private boolean isCheckProductInfoing = false;

    public void checkProductInfo(final OnFinishListener listener) {
        // Calls without a listener are dropped while a check is running. Calls with a listener
        // always send a new request, so that listener gets its onFinish.
        if (listener == null && isCheckProductInfoing) {
            return;
        }
        isCheckProductInfoing = true;
        try {
            MyLog.d(TAG, "checkProductInfo : " + GlobalConsts.Firmware.GET_PRODUCT_INFO_URL);
            HttpConnection.getProductInfo(this, new AsyncHttpResponseHandler() {
                // Parsed values stay in the handler until onFinish copies them into the config,
                // and only when parsing succeeded.
                boolean status = false;
                boolean isTFCard;
                boolean isBattery;
                String productType = "";
                String sn = "";

                @Override
                public void onStart() {
                    MyLog.d(TAG, "getProductInfo onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getProductInfo result = " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        productType = jsonObject.optString("type", "");
                        // A value of 1 means present. Any other value, or a missing field, reads
                        // as false.
                        isTFCard = jsonObject.optInt("tfcard", 0) == 1;
                        isBattery = jsonObject.optInt("battinfo", 0) == 1;
                        sn = jsonObject.optString("sn", "");
                        // Set before the preference store, so the product counts as found even if
                        // storing the versions throws.
                        status = true;
                        String hwVersion = jsonObject.optString("hwver", "0.0.0");
                        String fwVersion = jsonObject.optString("fwver", "0.0.0");
                        SharedPreferencesHelper.storeCurrentProduct(MyMainActivity.FILE_LIST, productType, fwVersion, hwVersion, sn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getProductInfo onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "getProductInfo onFinish status = " + status);
                    // Cleared first so a listener, or a later event, can start a new check.
                    isCheckProductInfoing = false;
                    // On success the parsed fields are copied and the time attempt counter is
                    // zeroed. A failed request or unparsable reply resets the whole config.
                    if (status) {
                        GLOBAL_CONFIG.connectedWireless = status;
                        GLOBAL_CONFIG.productType = productType;
                        GLOBAL_CONFIG.sn = sn;
                        GLOBAL_CONFIG.isTfcard = isTFCard;
                        GLOBAL_CONFIG.isBattery = isBattery;
                        setDatetime();
                    } else {
                        GLOBAL_CONFIG.reset();
                    }
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            });
        } catch (Exception e) {
            MyLog.e(TAG, "getProductInfo Exception : " + e.getMessage());
            // The flag is cleared here so a request that failed to start does not block later
            // checks.
            isCheckProductInfoing = false;
        }
    }

    private void registerReceiver() {
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        // The same string as WifiManager.NETWORK_STATE_CHANGED_ACTION.
        filter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * An inner, non-static class so it can call onWifiChange on the activity that registered it.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                onWifiChange();
            }
        }

    }

    /**
     * Copy and move both replace the selection through FileInteraction; the mode they set is what
     * isMoveState reports.
     */
    public void copyFileInfos(ArrayList<FileInfo> files) {
        if (interaction == null) {
            interaction = new FileInteraction();
        }
        interaction.copy(files);
    }

    public void moveFileInfos(ArrayList<FileInfo> files) {
        if (interaction == null) {
            interaction = new FileInteraction();
        }
        interaction.move(files);
    }

    public void clearFileInfos() {
        if (interaction != null) {
            interaction.clear();
        }
    }

    public boolean canPaste() {
        if (interaction != null) {
            return interaction.canPaste();
        }
        return false;
    }

    public boolean isMoveState() {
        if (interaction != null) {
            return interaction.isMoveState();
        }
        return false;
    }

    /**
     * A file counts as moving only when the pending action is a move and the file is in the
     * selection.
     */
    public boolean isMoveFile(String fileId) {
        return isMoveState() && isFileSelected(fileId);
    }

    public boolean isFileSelected(String fileId) {
        if (interaction != null) {
            return interaction.isFileSelected(fileId);
        }
        return false;
    }

    public ArrayList<FileInfo> getSelectedFiles() {
        if (interaction != null) {
            return interaction.getSelectedFiles();
        }
        // Returns an empty list rather than null, so callers can iterate without a check.
        return new ArrayList<FileInfo>();
    }

    /**
     * Request code for LanDeviceActivity, matched in onActivityResult.
     */
    private int mLanRequestCode = 101;
    /**
     * True from the LAN button click until the handler processes LAN_CONNECT.
     */
    private boolean isChangeAccessType = false;

    // ------------------------------------------------------------battery-----------------------------------------------------------------
    private boolean batStatus;

    private void checkBattery() {
        // Runs only for devices that report a battery, and only until one low warning has been
        // shown. batStatus is never reset here, so there is at most one warning per instance.
        if (GLOBAL_CONFIG.isBattery && !batStatus) {
            // Waits 3000 ms before asking the device.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBatt();
                }
            }, 3000);
        }
    }

    private void getBatt() {
        try {
            HttpConnection.getBatt(this, new AsyncHttpResponseHandler() {
                @Override
                @SuppressLint("UseValueOf")
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getBatt onSuccess response" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("status");
                        // A non-zero status means no usable reading and is ignored.
                        if (code != 0) {
                            return;
                        }
                        String power = jsonObject.getString("battery");
                        String BTres[] = power.split(",");// BTres : 包含电量、电池信息
                        if (BTres.length <= 0) {
                            return;
                        }
                        try {
                            // A first field that is not a number throws and is swallowed by the
                            // inner catch, so no warning is shown.
                            Integer Btry = new Integer(BTres[0]);// BTres[0] : 当前电量可用
                            // For "20,…", 20 / 100.0 = 0.2, which lies in (0, 0.25], so the
                            // warning shows "20%". A reading of 25 also warns, while 26 or 0 does
                            // not.
                            double Battary = Btry.intValue() / 100.0;
                            if (Battary > 0 && Battary <= 0.25) {
                                DecimalFormat decimalFormat = new DecimalFormat("##%");
                                batStatus = true;
                                showBatteryNotification(decimalFormat.format(Battary));
                                return;
                            }
                        } catch (Exception e) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * A fixed id, so a new warning replaces any earlier one still shown.
     */
    private static final int NOTIFICATION_ID_BASE = 110;

    private void showBatteryNotification(final String battery){
        // Posted to the main thread because the HTTP callback may run elsewhere.
        handler.post(new Runnable() {            
            @Override
            public void run() {
                String tickerText = getString(R.string.battery_warning, battery);
                NotificationManager notificationManager = (NotificationManager) MyMainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(MyMainActivity.this, MyMainActivity.class);
                // Tapping the notification reopens this activity, with request code 0 and no
                // flags.
                PendingIntent contextIntent = PendingIntent.getActivity(MyMainActivity.this, 0, intent, 0);
                Notification notif = new Notification();
                notif.icon = R.mipmap.ic_launcher;
                notif.tickerText = tickerText;
                notif.defaults |= Notification.DEFAULT_SOUND;
                notif.defaults |= Notification.DEFAULT_VIBRATE;
                notif.defaults |= Notification.DEFAULT_LIGHTS;
                // The notification is removed when tapped.
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.contentIntent = contextIntent;
                notificationManager.notify(NOTIFICATION_ID_BASE, notif);
            }
        });
    }

    @Subscribe
    public void onEventMainThread(FirmWareEvent event) {
    }

    /**
     * Maps product-type prefixes to display names. "SD11" and "SDC" are checked before "SD10".
     * Unknown types return the raw string, and a null type returns an empty string.
     */
    public String getProductName() {
        if (GLOBAL_CONFIG.productType != null) {
            if (GLOBAL_CONFIG.productType.startsWith("SD11") || GLOBAL_CONFIG.productType.startsWith("SDC")) {
                return getString(R.string.apple_pan);
            } else if (GLOBAL_CONFIG.productType.startsWith("SD10")) {
                return getString(R.string.apple_card);
            } else if (GLOBAL_CONFIG.productType.startsWith("SC1")) {
                return getString(R.string.apple_box);
            } else if (GLOBAL_CONFIG.productType.startsWith("PD4000")) {
                return getString(R.string.phone_disk);
            } else {
                return GLOBAL_CONFIG.productType;
            }
        } else {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including cancel, is handled, and a missing data intent gives an empty
        // address. The work is posted to the handler so it runs after the onResume that follows.
        if (requestCode == mLanRequestCode) {
            String lanIp = "";
            if (data != null) {
                lanIp = data.getStringExtra("lanIp");
            }
            Message msg = new Message();
            msg.what = LAN_CONNECT;
            msg.obj = lanIp;
            handler.sendMessage(msg);
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == LAN_CONNECT) {
                String lanIp = (String) msg.obj;
                // Clears the pending-change flag, so later onResume calls run their checks again.
                isChangeAccessType = false;
                MyLog.d(TAG, "lanIp---" + lanIp + " = " + mCurrentFragment);
                // A null or empty lanIp means the chooser returned no address, and the host falls
                // back to the default 10.168.168.1. If the host is already that default, the host
                // is kept: only the access change is finished and the services are started again.
                if (!TextUtils.isEmpty(lanIp)) {
                    // A different address resets the config before switching. The same address
                    // keeps the config but still goes through the IP setup below.
                    if (!GlobalConsts.HOSTNAME.equals(lanIp)) {
                        MyLog.d(TAG, "getGlobalConfig().reset--2");
                        MyMainActivity.getGlobalConfig().reset();
                    }
                    GlobalConsts.HOSTNAME = lanIp;
                } else {
                    if (GlobalConsts.HOSTNAME.equals(GlobalConsts.DEFAULT_IP)) {
                        MyLog.d(TAG, "getGlobalConfig().reset--1");
                        EventBus.getDefault().post(new AccessChangeEvent(AccessChangeEvent.Event.CHANGE_FINISH));
                        checkHTTPService();
                        InfosService.startService(MyMainActivity.this);
                        return;
                    } else {
                        // Leaving a LAN host for the default one resets the config first.
                        MyMainActivity.getGlobalConfig().reset();
                        GlobalConsts.HOSTNAME = GlobalConsts.DEFAULT_IP;
                    }
                }
                // Rebuilds the derived addresses from HOSTNAME before the services restart.
                GlobalConsts.initIP(GlobalConsts.HOSTNAME);

                // Sizes of zero are posted before CHANGE_FINISH, so subscribers see them first.
                EventBus.getDefault().post(new FlashSizeEvent(0, 0));
                EventBus.getDefault().post(new AccessChangeEvent(AccessChangeEvent.Event.CHANGE_FINISH));
                // The HTTP server restarts only if it was flagged or is not running.
                checkHTTPService();
                MyLog.d(TAG, "onResume---->2");
                InfosService.startService(MyMainActivity.this);

            }
        }
    };

    /**
     * Message codes for the handler; LAN_CONNECT comes from onActivityResult and SEND_WIFI_TIME
     * from sendWifiTime.
     */
    private static final int LAN_CONNECT = 1002;
    private static final int SEND_WIFI_TIME = 1022;
    
}
