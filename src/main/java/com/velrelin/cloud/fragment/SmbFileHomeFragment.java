/*
 * Home tab for files on a wireless device reached over SMB through jcifs. On creation it marks the
 * fragment as SMB, sets process-wide jcifs properties, then looks up two status pages. Resume,
 * access-change and Wi-Fi events reset retryCount and call checkDeviceState. That method either
 * shows the right status page and fetches flash size, or asks FILE_LIST to recheck product info
 * and calls itself again, up to RETRY_MAX_COUNT times. The flash size is posted as a
 * FlashSizeEvent and shown through the FlashSizeEvent subscriber.
 */
package com.velrelin.cloud.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.GlobalConsts;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.activity.SharedPreferencesHelper;
import com.velrelin.cloud.activity.SmbBuilder;
import com.velrelin.cloud.activity.service.ScanAllFileService;
import com.velrelin.cloud.event.AccessChangeEvent;
import com.velrelin.cloud.event.CustomizeEvent;
import com.velrelin.cloud.event.FirmWareEvent;
import com.velrelin.cloud.event.FlashSizeEvent;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.listener.OnFinishListener;
import com.velrelin.cloud.log.MyLog;

import jcifs.Config;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class SmbFileHomeFragment extends FileHomeFragment {

    private static final String TAG = "SmbFileHomeFragment";

    /**
     * Counts checkDeviceState attempts since the last reset. Each trigger and each successful
     * check sets it back to 0.
     */
    private  int retryCount = 0;

    private View deviceUnavailablePage = null;
    private View sdcardUnavailablePage = null;
    /**
     * With 2, one chain of checks makes at most two attempts, and the third call only updates the
     * status page.
     */
    private static final int RETRY_MAX_COUNT = 2;
    /**
     * True between an AccessChangeEvent CHANGE_START and the next other AccessChangeEvent. While
     * it is set, onResume neither reconnects nor rechecks.
     */
    private boolean isChangeAccessType = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SMB mode and the jcifs properties are set before super.onCreateView. The status pages
        // are looked up after it, once the view hierarchy exists.
        setSmb(true);
        initJcifsConfig();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        initUI();
        return rootView;
    }

    /**
     * jcifs Config is static, so these properties apply to every jcifs connection in the process,
     * not just this fragment.
     */
    private void initJcifsConfig() {
        Config.setProperty("jcifs.smb.lmCompatibility", "2");
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        Config.setProperty("jcifs.util.loglevel", "0");
        Config.setProperty("jcifs.resolveOrder", "DNS,WINS");
        Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
        Config.setProperty("jcifs.smb.client.listCount", "100");
    }

    private void initUI() {
        deviceUnavailablePage = getViewById(R.id.device_unavailable_page);
        sdcardUnavailablePage = getViewById(R.id.sdcard_unavailable_page);
    }

    @Override
    public void onDestroyView() {
        // Stops the background scan service before the view is torn down.
        ScanAllFileService.stopService(mActivity);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume---->2");
        if(!isChangeAccessType) {
            retryCount = 0;
            resetSmbConnect();
            checkDeviceState();
        }
    }

    @Override
    public void updateTabView() {

    }

    @Override
    public void initData() {
        MyLog.v(TAG, "initData => ");
        // Connects unconditionally with the configured host and port; resetSmbConnect later
        // reconnects only when the host has changed.
        SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
    }

    @Subscribe
    public void onEventMainThread(CustomizeEvent event) {
        if(event != null) {
            updateCustomize(event.name);
        }
    }

    /**
     * For a card-load event: if the card-unavailable page is showing and a card is now loaded,
     * checks start over. If that page is hidden and the card is gone, the status pages are updated
     * and a zero flash size is posted.
     */
    @Subscribe
    public void onEventMainThread(FirmWareEvent event) {
        if(event.getEvent() == FirmWareEvent.Event.IS_LOADED_TF_CARD) {
            boolean show = sdcardUnavailablePage.getVisibility() == View.VISIBLE;
            if(show) {
                if(event.isLoadedTfcark()) {
                    retryCount = 0;
                    checkDeviceState();
                }
            } else {
                if(!event.isLoadedTfcark()) {
                    updateStatePage();
                    EventBus.getDefault().post(new FlashSizeEvent(0, 0));
                }
            }
        } else if(event.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
            updateStatePage();
        } else if(event.getEvent() == FirmWareEvent.Event.WIFI_CONNECTED) {
            // Waits 500 ms after Wi-Fi connects before rechecking the device.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "-WIFI_CONNECTED-");
                    retryCount = 0;
                    checkDeviceState();
                }
            }, 500);
        }
    }

    @Subscribe
    public void onEventMainThread(FlashSizeEvent event) {
        if(event != null) {
            MyLog.d(TAG, "event.totalSize == " + event.totalSize + "  event.availSize = " + event.availSize);
            updateWirelessFlashSize(event.totalSize, event.availSize);
        }
    }

    /**
     * CHANGE_START only sets the flag. Any other event clears it and restarts the connection check
     * from zero.
     */
    @Subscribe
    public void onEventMainThread(AccessChangeEvent event) {
        MyLog.d(TAG, "AccessChangeEvent = " + event);
        if(event.getEvent() == AccessChangeEvent.Event.CHANGE_START) {
            isChangeAccessType = true;
        } else {
            isChangeAccessType = false;
            retryCount = 0;
            resetSmbConnect();
            checkDeviceState();
        }
    }

    @Override
    public void resetSmbConnect() {
        // Skips reconnecting when SmbBuilder already points at the configured host, so repeated
        // resumes reuse the existing connection.
        if(!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)) {
            SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment. Its
     * handleMessage adds nothing, so it only runs Runnables posted through postDelayed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Trace from retryCount 0 while not connected: calls 1 and 2 each ask FILE_LIST to check
     * product info and recurse from its callback, and call 3 exceeds 2 and only updates the status
     * page. If at any step wireless is connected and the serial number is valid, the counter
     * resets, the page is updated, and flash size is fetched when a card is loaded.
     */
    private void checkDeviceState() {
        MyLog.d(TAG, "checkDeviceState retryCount = " + retryCount);
        retryCount++;
        if(retryCount > RETRY_MAX_COUNT) {
            updateStatePage();
            return;
        }
        MyLog.d(TAG, "connectedWireless =======>>> " + MyMainActivity.getGlobalConfig().connectedWireless
                + "  sn = " + MyMainActivity.getGlobalConfig().sn);
        if(MyMainActivity.getGlobalConfig().connectedWireless && SharedPreferencesHelper.snIsValid(mActivity, MyMainActivity.getGlobalConfig().sn)) {
            MyLog.d(TAG, "connectedWireless == " + MyMainActivity.getGlobalConfig().connectedWireless + " loadedTfcard = " + MyMainActivity.getGlobalConfig().loadedTfcard);
            retryCount = 0;
            updateStatePage();
            if(MyMainActivity.getGlobalConfig().loadedTfcard) {
                getSpace();
            }
        } else {
            MyMainActivity.FILE_LIST.checkProductInfo(new OnFinishListener() {
                @Override
                public boolean onFinish(String... pathes) {
                    checkDeviceState();
                    return false;
                }
            });
        }
    }

    /**
     * Looks the view up again if initUI left it null.
     */
    private void updateDeviceUnavailablePage(boolean show) {
        if(deviceUnavailablePage == null) {
            deviceUnavailablePage = getViewById(R.id.device_unavailable_page);
        }
        deviceUnavailablePage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateSdcardUnavailablePage(boolean show) {
        if(sdcardUnavailablePage == null) {
            sdcardUnavailablePage = getViewById(R.id.sdcard_unavailable_page);
        }
        sdcardUnavailablePage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateStatePage() {
        // When connected, the device page is hidden and the card page is shown exactly when no
        // card is loaded. When not connected, the device page is shown and the card page hidden,
        // so at most one of the two is visible.
        if(MyMainActivity.getGlobalConfig().connectedWireless) {
            updateDeviceUnavailablePage(false);
            if(MyMainActivity.getGlobalConfig().loadedTfcard) {
                updateSdcardUnavailablePage(!MyMainActivity.getGlobalConfig().loadedTfcard);
            } else {
                updateSdcardUnavailablePage(true);
            }
        } else {
            updateDeviceUnavailablePage(true);
            updateSdcardUnavailablePage(false);
        }
    }

    /**
     * Any exception thrown while starting the request is logged and otherwise ignored.
     */
    private void getSpace() {
        try {
            HttpConnection.getFlashSize(mActivity, new AsyncHttpResponseHandler() {
                @SuppressLint("UseValueOf")
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String str = new String(response);
                    MyLog.d(TAG, "onSuccess response" + str);
                    try {
                        JSONObject obj = new JSONObject(str);
                        // A used size above the total is treated as invalid, and both become 0.
                        // Both values are then scaled by 1024, for example totalSize 8 becomes
                        // 8192.
                        long totalSize = obj.getLong("totalSize");
                        long usedSize = obj.getLong("usedSize");
                        if (usedSize > totalSize) {
                            totalSize = 0;
                            usedSize = 0;
                        }
                        totalSize *= 1024;
                        usedSize *= 1024;
                        EventBus.getDefault().post(new FlashSizeEvent(totalSize, usedSize));
                    } catch (Exception e) {
                        // An unparseable response posts a zero size, while a failed request in
                        // onFailure only logs and posts nothing.
                        MyLog.e(TAG, "getSpace : " + e.getMessage());
                        EventBus.getDefault().post(new FlashSizeEvent(0, 0));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            MyLog.d(TAG, "getFlashSize Exception : " + e.getMessage());
        }
    }
}
