/*
 * Background service that polls a device over HTTP every ten seconds for relay (WDS) status, TF
 * card presence and card work mode. It writes the results into MyMainActivity's global config and
 * announces the first two through EventBus. The service is its own Runnable, rescheduled on a
 * Handler while running is true. Each check keeps a busy flag set before its request and cleared
 * in the handler's onFinish, so a request still in flight makes later ticks skip that check
 * instead of stacking requests.
 */
package com.velrelin.cloud.activity.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.activity.MyMainActivity;
import com.velrelin.cloud.event.FirmWareEvent;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.DeviceEvent;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InfosService extends Service implements Runnable {

    /**
     * Created when the service is instantiated, so its posts run on the main thread's looper.
     */
    private Handler handler = new Handler();

    private static final String TAG = "InfosService";

    /**
     * Poll interval in milliseconds: 10000 gives one round every ten seconds.
     */
    private final int time = 10000;

    public static void startService(Context context){
        Intent service = new Intent(context,InfosService.class);
        context.startService(service);
    }

    public static void stopService(Context context){
        Intent service = new Intent(context,InfosService.class);
        context.stopService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound; startService and
        // stopService are the entry points.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The first round runs 100 ms after creation rather than waiting a full interval.
        handler.postDelayed(this,100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Clearing running as well stops a run already dispatched from rescheduling itself.
        handler.removeCallbacks(this);
        MyLog.d(TAG, "onDestroy()");
    }

    private boolean running = false;

    @Override
    public void run() {
        if(running) {
            checkCardStatus();// 刷新卡状态
            checkWdsStatus();// 刷新中继信息状态
            checkCardWork();// 刷新卡工作模式
            // Rescheduled right after the requests are launched, not after they finish; if a WDS
            // request takes 25 s, the 10 s and 20 s ticks skip checkWdsStatus and the 30 s tick
            // sends a new one.
            handler.postDelayed(this, time);
        }
    }

    /**
     * Busy flag for the WDS request, true from launch until its onFinish.
     */
    private boolean wdsStatus = false;

    private void checkWdsStatus() {
        if (wdsStatus) {
            return;
        }
        wdsStatus = true;
        try {
            HttpConnection.getWDS(getApplicationContext(), new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    MyLog.d(TAG, "getWDS onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    Log.d(TAG, "getWDS onSuccess response : " + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Status 1 stores the SSID (null when absent) and sets netStatus true only
                        // when NetStatus is 1; any other status clears both.
                        if (obj.getInt("status") == 1) {
                            MyMainActivity.getGlobalConfig().bridgingSSID = obj.optString("SSID", null);
                            int netStatus = obj.optInt("NetStatus", 0);
                            MyMainActivity.getGlobalConfig().netStatus = netStatus == 1;
                        } else {
                            MyMainActivity.getGlobalConfig().bridgingSSID = null;
                            MyMainActivity.getGlobalConfig().netStatus = false;
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, "getWDS :" + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request also clears the relay fields, so stale relay info is not
                    // kept.
                    MyLog.d(TAG, "getWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                    try {
                        MyMainActivity.getGlobalConfig().bridgingSSID = null;
                        MyMainActivity.getGlobalConfig().netStatus = false;
                    } catch (Exception e) {
                        MyLog.e(TAG, "getWDS onFailure :" + e.getMessage());
                    }
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "getWDS onFinish");
                    // onFinish follows both success and failure, so the flag is released and
                    // listeners get DEVICE_CONNECT_STATUS after each completed request.
                    wdsStatus = false;
                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.Event.DEVICE_CONNECT_STATUS));
                }
            });
        } catch (Exception e) {
            MyLog.e(TAG, "getWDS connect exception : " + e.getMessage());
        }
    }

    /**
     * 获取TF卡状态
     */
    private boolean tfcardStatus = false;

    private void checkCardStatus() {
        MyLog.d(TAG, "isTfcard = " + MyMainActivity.getGlobalConfig().isTfcard + " tfcardStatus = " + tfcardStatus);
        // The same skip-while-busy guard as checkWdsStatus, reset in onFinish.
        if (tfcardStatus) {
            return;
        }
        tfcardStatus = true;
        try {
            HttpConnection.getCardStatus(getApplicationContext(), new AsyncHttpResponseHandler() {
                boolean loadedTfcard = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getCardStatus onSuccess response " + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        int status = obj.getInt("status");
                        // Status 0 means a card is loaded, and the one result goes to three config
                        // fields: {"status":0} sets all three true, {"status":2} sets all three
                        // false.
                        loadedTfcard = status == 0;
                        MyMainActivity.getGlobalConfig().existTfcard = loadedTfcard;
                        MyMainActivity.getGlobalConfig().loadedTfcard = loadedTfcard; // 更新加载卡状态
                        MyMainActivity.getGlobalConfig().isTfcard = loadedTfcard;
                    } catch (Exception e) {
                        MyLog.e(TAG, "getCardStatus Exception : " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Failure leaves the config fields untouched; only the posted event reports no
                    // card.
                    MyLog.d(TAG, "getCardStatus onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    // loadedTfcard starts false on this handler instance, so the event reports
                    // false after a failed request or an unparsable body.
                    tfcardStatus = false;
                    FirmWareEvent event = new FirmWareEvent(FirmWareEvent.Event.IS_LOADED_TF_CARD);
                    event.setLoadedTfcark(loadedTfcard);
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            MyLog.e(TAG, "getCardStatus connect Exception : " + e.getMessage());
        }
    }

    private boolean workmodeStatus = false;
    /**
     * 获取卡工作模式
     */
    private void checkCardWork(){
        if (workmodeStatus) {
            return;
        }
        workmodeStatus = true;
        try {
            HttpConnection.getCardWorkMode(getApplicationContext(), new AsyncHttpResponseHandler() {
                // Starts at -1 and stays there if the request fails or the body does not parse.
                int workMode = -1;

                @Override
                public void onStart() {
                    MyLog.d(TAG, "getCardWorkMode onStart");
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                    try {
                        String response = new String(responseBody);
                        MyLog.d(TAG, "getCardWorkMode onSuccess response " + response);
                        // Any successful reply marks the device as reachable over wireless, set
                        // before parsing so a malformed body still counts.
                        MyMainActivity.getGlobalConfig().connectedWireless = true;
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without mode also yields -1.
                        workMode = jsonObject.optInt("mode", -1);
                    } catch (Exception e) {
                        MyLog.e(TAG, "getCardWorkMode onSuccess error: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getCardWorkMode onFailure, statusCode:" + i + " " + error.getMessage());
                    try {
                        MyMainActivity.getGlobalConfig().workMode = -1;
                    }catch (Exception e){
                    }
                }

                @Override
                public void onFinish() {
                    workmodeStatus = false;
                    // Written unconditionally, so after a failure the config holds -1 here as well
                    // as from onFailure.
                    MyMainActivity.getGlobalConfig().workMode = workMode;
                }
            });
        } catch (Exception e) {
            MyLog.d(TAG, "getCardWorkMode connect exception : " + e.getMessage());
        }
    }
}
