/*
 * Lets the user choose an upstream wireless network for a bridging (WDS) setup, which the code
 * requests over HttpConnection, or offer the phone's own hotspot as that upstream. At start it
 * checks eth1 on NAS configurations, otherwise shows either the current bridge or a
 * pull-to-refresh list of access points fetched from the server. Picking a row leads through a
 * password or confirm dialog to setWDS, and on acceptance either polls netStatus or waits for the
 * device to join the phone's hotspot. A 120-second timer cancels the attempt. Meanwhile
 * checkWdsStatus keeps refreshing the global bridgingSSID and netStatus every 5 seconds, and the
 * polling loops read those values. The shared cancelBridging flag stops every loop.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.ui.WifiInputDialog;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.CommonUtils;
import com.velrelin.cloud.value.WifiInfo;
import com.velrelin.cloud.wifi.WifiHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * wifi桥接界面
 */
public class BridgingWifiActivity extends CustomActivity {

    private static final String TAG = BridgingWifiActivity.class.getSimpleName();

    /**
     * Created and registered in initData through registerReceiver(); onDestroy unregisters it only
     * when it is non-null.
     */
    private WifiReceiver wifiReceiver;
    /**
     * Set by scanWifi so the next SCAN_RESULTS_AVAILABLE broadcast refreshes the list once; the
     * receiver clears it after that refresh.
     */
    private boolean isScan;

    private ArrayList<WifiInfo> mWifiList;
    private PullToRefreshListView mListView;
    private CustomAdapter<WifiInfo> mAdapter;

    /**
     * Taken from the IS_SELECT intent extra. When true, tapping a row returns that SSID to the
     * caller instead of starting a bridge.
     */
    private boolean isSelect = false;
    /**
     * Whole-page panel shown in place of the list while a bridge SSID is known.
     */
    private View pressedView;
    /**
     * Runs only the 120-second bridging timeout. onDestroy cancels it, which also drops a pending
     * timeout task.
     */
    private Timer mTimer;
    /**
     * Created in showBridgingDialog and dismissed in hideBridgingDialog, both inside runnables
     * posted to mHandler, so its assignments happen in post order.
     */
    private ProgressDialog bridgingDialog;
    /**
     * Stop flag shared by checkWDS and hotspotClientRunnable, which return without rescheduling
     * once it is true. showBridgingDialog resets it to false. The cancel button, the timeout and
     * onDestroy set it.
     */
    private boolean cancelBridging;
    /**
     * Set in onDestroy so checkWdsStatus's onFinish stops posting the next status poll.
     */
    private boolean destroyed;
    /**
     * Kept as a single instance so onDestroy can remove the pending poll with removeCallbacks.
     */
    private Runnable wdsRunnable = new Runnable() {
        @Override
        public void run() {
            checkWdsStatus();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            MyLog.v(TAG, "OnItemClickListener:"+arg2);
            // the pull-to-refresh header occupies the first position
            if (mListView instanceof PullToRefreshListView) {
                // Positions here include the header row, so a tap on the first network arrives as
                // 1 and becomes adapter index 0.
                onListItemClick(arg0, arg1, arg2-1, arg3);
            } else {
                onListItemClick(arg0, arg1, arg2, arg3);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_bridging_wifi, true);

        setToolbarTitle(R.string.link_to_internet);

        isSelect = getIntent().getBooleanExtra("IS_SELECT", false);
    }

    @Override
    protected void initData() {
        super.initData();

        // Created per activity instance because onDestroy cancels it, and a cancelled Timer cannot
        // schedule again.
        mTimer = new Timer();
        pressedView = findViewById(R.id.bridging_wifi_page);
        mListView = (PullToRefreshListView) findViewById(R.id.wifi_list);
        mListView.setOnItemClickListener(itemClickListener);
        // A pull-down refetches the server's AP list. getApList's onFinish calls updateListView,
        // which ends the refresh animation.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
                        getApList();
                    }
                });

        mWifiList = new ArrayList<WifiInfo>();
        // The adapter wraps mWifiList itself, so rows change by clearing or filling that list and
        // then calling notifyDataSetChanged.
        mAdapter = new CustomAdapter<WifiInfo>(this, R.layout.wifi_item, mWifiList) {
            @Override
            public void convert(ViewHolder holder, int position, WifiInfo wifiInfo) {
                MyLog.d(TAG, "holder == " + holder+"    position = "+position+" wifiInfo = "+wifiInfo);
                // A hotspot entry shows the fixed hotspot label rather than its SSID.
                holder.setText(R.id.wifi_ssid, wifiInfo.isHotspot ? getString(R.string.bridging_hotspot) : wifiInfo.SSID);
                // Empty capabilities mean an open network: no protection text and the unlocked
                // icon. The icon's level comes from wifiInfo.level, which is 0 for entries parsed
                // from the server.
                holder.setText(R.id.wifi_pass_type, wifiInfo.capabilities.equals("") ? "" : getString(R.string.wifi_protect, wifiInfo.capabilities));
                holder.setImageResourceAndLevel(R.id.wifi_sel, wifiInfo.capabilities.equals("") ? R.drawable.wifi_nolock : R.drawable.wifi_locked, wifiInfo.level);
            }
        };
        mListView.setAdapter(mAdapter);

        // On NAS configurations the eth1 check runs first. Its result reaches updateView(status,
        // ip), which falls back to updateView() when the status is neither 1 nor 2.
        if (MyMainActivity.getGlobalConfig().isNas()) {
            checkEth1Status();
        } else {
            updateView();
        }
        registerReceiver();

        // First WDS status poll after 3 s. Each poll's onFinish schedules the next one 5 s later
        // until the activity is destroyed.
        mHandler.postDelayed(wdsRunnable, 3000);
    }

    /**
     * A non-null global bridgingSSID means a bridge is already set up, so the page panel replaces
     * the list. Otherwise the list is shown. updateListView here only redraws the current rows;
     * the fetched rows arrive later through getApList's onFinish.
     */
    private void updateView() {
        if (MyMainActivity.getGlobalConfig().bridgingSSID != null) {
            pressedView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            ((TextView) pressedView.findViewById(R.id.bridging_text)).setText(getString(R.string.bridging_wifi_message, MyMainActivity.getGlobalConfig().bridgingSSID));
        } else {
            getApList();
            pressedView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            updateListView();
        }
    }

    /**
     * Runs on the UI thread because it is called from an HTTP callback. Status 1 shows the
     * "getting IP" notice and 2 shows the IP. Any other value, including the -1 left by a failed
     * request, falls back to updateView().
     */
    private void updateView(final int status, final String ip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    showEthDetail(getString(R.string.eth_getting_ip));
                } else if (status == 2) {
                    showEthDetail(getString(R.string.eth_ip_detail)+" "+ip);
                } else {
                    updateView();
                }
            }
        });
    }

    /**
     * Asks for confirmation first; only the positive button goes on to doExitBridging.
     */
    public void onExitBridging(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.bridging_exit_confirm_message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doExitBridging();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows progress, sends the exit request, then toasts success or failure. It turns off the
     * phone hotspot when bridgingHotspot is still set, and closes the screen whatever the outcome.
     */
    private void doExitBridging() {
        showProgressDialog(R.string.please_wait);
        exitWds(new OnExitListener() {
            @Override
            public void onFinish(boolean status) {
                hideProgressDialog();
                AndroidUtils.showToast(BridgingWifiActivity.this, status ? R.string.bridging_exit_success : R.string.bridging_exit_fail);

                if (MyMainActivity.getGlobalConfig().bridgingHotspot) {
                    onCancelHotspot();
                }
                hideProgressDialog();
                finish();
            }
        });
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * destroyed and cancelBridging are set before callbacks are removed, so a status poll or
     * hotspot check already in the queue returns without posting again. hotspotClientRunnable is
     * not removed here and relies on that flag.
     */
    @Override
    protected void onDestroy() {
        mTimer.cancel();
        destroyed = true;
        cancelBridging = true;
        mHandler.removeCallbacks(wdsRunnable);
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        super.onDestroy();
    }

    /**
     * arg2 is already adjusted for the header. A null item, for example from a tap on a non-data
     * row, is ignored.
     */
    private void onListItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        final WifiInfo wifiInfo = mAdapter.getItem(arg2);
        if (wifiInfo != null) {
            MyLog.d(TAG, "isSelect = "+isSelect);
            if (isSelect) {
                Intent intent = new Intent();
                intent.putExtra("SELECT_WIFI_SSID", wifiInfo.SSID);
                // The caller receives result code 10002 with the SSID under SELECT_WIFI_SSID.
                setResult(10002, intent);
                finish();
            } else {
                if (wifiInfo.isHotspot) {
                    openHotspot();
                } else {
                    openWifiDialog(wifiInfo);
                }
            }
        }
    }

    /**
     * Posted to the UI thread because the receiver and HTTP callbacks also call it. It also ends
     * the pull-to-refresh state.
     */
    private void updateListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.onRefreshComplete();
            }
        });
    }

    /**
     * Turns the phone's Wi-Fi on and starts a scan. The isScan flag makes the receiver refresh the
     * list once when results arrive.
     */
    private void scanWifi() {
        isScan = true;
        WifiHelper.getInstance(this).openWifi();
        WifiHelper.getInstance(this).startScan();
    }

    /**
     * Type 1 (WPA family) and type 2 (WEP), as set by createWifiInfo, need a password, so
     * WifiInputDialog collects it. Type 0 (open) gets a simple confirmation. Any other type value
     * shows nothing.
     */
    private void openWifiDialog(final WifiInfo wifiInfo) {
        if (wifiInfo != null) {
            if(wifiInfo.type == 1 || wifiInfo.type == 2) {
                new WifiInputDialog(this, wifiInfo, new WifiInputDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(WifiInfo wifiInfo) {
                        onBridgingWifi(wifiInfo);
                    }
                }).show();
            } else if (wifiInfo.type == 0) {
                new AlertDialog.Builder(this)
                        .setTitle(wifiInfo.SSID)
                        .setMessage(R.string.wifi_connect_confirm)
                        .setPositiveButton(R.string.wifi_connection, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onBridgingWifi(wifiInfo);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    private void onBridgingWifi(WifiInfo wifiInfo) {
        MyLog.d(TAG, "wifiInfo => "+ wifiInfo.SSID);
        // The SSID and password are stored before the request, so the choice persists whether or
        // not bridging succeeds.
        SharedPreferencesHelper.storeBridgingWifi(BridgingWifiActivity.this, wifiInfo.SSID, wifiInfo.password);
        setWDS(wifiInfo);

    }

    /**
     * Shows a loading dialog and asks the server for nearby access points. onFinish runs after
     * either success or failure, so the list is redrawn and the dialog hidden in both cases. The
     * outer catch hides the dialog when the request cannot even be started.
     */
    private void getApList() {
        showProgressDialog(getString(R.string.loading));
        try {
            HttpConnection.getApList(this, new AsyncHttpResponseHandler() {
                boolean status = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "getApList onSuccess : " + result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A status of 0 in the reply means the server returned a usable list.
                        status = jsonObject.getInt("status") == 0 ? true : false;
                        MyLog.d(TAG, "getApList status : "+status);
                        if (status) {
                            JSONArray jsonArray = jsonObject.getJSONArray("ssids");
                            // Cleared only after the ssids array parsed, so a reply without that
                            // array throws first and the old rows stay.
                            mWifiList.clear();
                            MyLog.d(TAG, "jsonArray = "+jsonArray.length());
                            for(int i=0; i<jsonArray.length(); i++) {
                                JSONObject wifiObj = jsonArray.getJSONObject(i);
                                MyLog.d(TAG, "wifiObj = "+wifiObj);
                                WifiInfo wifiInfo = createWifiInfo(wifiObj);
                                // createWifiInfo returns null for entries missing a required key;
                                // those are skipped rather than shown.
                                if (wifiInfo != null) {
                                    mWifiList.add(wifiInfo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, "getApList : "+e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getApList onFailure, statusCode:" + statusCode+" "+error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "getApList onFinish, status:" + status);
                    updateListView();
                    hideProgressDialog();
                }
            });
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage());
            hideProgressDialog();
        }
    }

    /**
     * When the last status poll already reported a working network, no request is sent and the
     * view just refreshes. The parameters carry type as a decimal string, the SSID, the password
     * URL-encoded or empty, and the WEP key index.
     */
    private void setWDS(final WifiInfo wifiInfo) {
        if (MyMainActivity.getGlobalConfig().netStatus) {
            updateView();
            return;
        }
        MyLog.d(TAG, "wifiInfo =>> "+ wifiInfo.SSID);
        HashMap params = new HashMap();
        params.put("type", ""+wifiInfo.type);
        params.put("SSID", wifiInfo.SSID);
        // The one-argument URLEncoder.encode uses the platform default charset; a space, for
        // example, becomes '+'.
        params.put("passwd", wifiInfo.password != null ? URLEncoder.encode(wifiInfo.password) : "");
        params.put("wepkey", wifiInfo.keyIndex);

        // The waiting dialog is shown before the request so onFinish can hide it on failure.
        // Showing it also resets cancelBridging to false.
        showBridgingDialog(wifiInfo.isHotspot);
        try {
            HttpConnection.setWDS(this, params, new AsyncHttpResponseHandler() {
                // Stays false on HTTP failure or an unparsable body, which sends onFinish down the
                // failure branch.
                boolean status = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "setWDS onSuccess" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        status = jsonObject.getInt("status") == 0 ? true : false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "setWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "setWDS onFinish, status:" + status);
                    // Only an accepted request starts polling and the 120-second timeout.
                    // Otherwise the attempt ends here with a failure toast.
                    if (status) {
                        checkWds(wifiInfo);
                    } else {
                        hideBridgingDialog();
                        AndroidUtils.showCenterToast(BridgingWifiActivity.this, R.string.bridging_network_fail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any successful HTTP response counts as success; the body is not read. onSuccess also resets
     * the global bridging state. onFinish reconnects the phone's Wi-Fi on success and then reports
     * to the listener, which may be null when called from cancelBridging.
     */
    private void exitWds(final OnExitListener listener) {
        try {
            HttpConnection.exitWDS(this, new AsyncHttpResponseHandler() {
                boolean status = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    status = true;
                    MyMainActivity.getGlobalConfig().initBridging();
                    MyLog.d(TAG, "exitWDS onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "exitWDS onFailure, statusCode:" + statusCode+" "+error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "exitWDS onFinish");
                    if (status) {
                        doConnectWifi();
                    }
                    if (listener != null) {
                        listener.onFinish(status);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to mHandler. If the phone's hotspot is on, it is turned off using its configured
     * SSID, or an empty one when none is configured. Wi-Fi is then enabled, the stored SSID
     * reconnected when not blank, the device address reset to the default and bridgingHotspot
     * cleared. Without a hotspot it only enables Wi-Fi and reconnects.
     */
    private void doConnectWifi() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (WifiHelper.getInstance(mContext).wifiApIsEnabled()) {
                    WifiConfiguration configuration = WifiHelper.getInstance(mContext).getWifiApConfiguration();
                    String ssid = configuration != null ? configuration.SSID : "";
                    WifiHelper.getInstance(mContext).setWifiApEnabled(ssid, "", false);

                    // Waits one second after disabling the hotspot before turning Wi-Fi on.
                    CommonUtils.sleep(1000);
                    WifiHelper.getInstance(mContext).openWifi();
                    String currentSsid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
                    if (currentSsid.trim().length() > 0) {
                        WifiHelper.getInstance(mContext).connectionWifi(currentSsid);
                    }
                    // Undoes the address that hotspotClientRunnable set to the device's IP on the
                    // phone's hotspot.
                    GlobalConsts.initIP(GlobalConsts.DEFAULT_IP);
                    MyMainActivity.getGlobalConfig().bridgingHotspot = false;
                } else {
                    WifiHelper.getInstance(mContext).openWifi();
                    String currentSsid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
                    if (currentSsid.trim().length() > 0) {
                        WifiHelper.getInstance(mContext).connectionWifi(currentSsid);
                    }
                }
            }
        });
    }

    /**
     * Called once the server accepted setWDS. In hotspot mode the phone's access point starts with
     * the entered credentials, and the code waits for the device to appear as a client. Otherwise
     * it polls netStatus. Either way the 120-second timeout starts.
     */
    private void checkWds(final WifiInfo wifiInfo) {
        if (wifiInfo.isHotspot) {
            WifiHelper.getInstance(this).setWifiApEnabled(wifiInfo.SSID, wifiInfo.password, wifiInfo.type, true);
            checkHotspotClient();
        } else {
            checkWDS();
        }
        setTimerTask(wifiInfo.isHotspot);
    }

    private void checkHotspotClient() {
        // First client check after 3 s; later retries use 5 s.
        mHandler.postDelayed(hotspotClientRunnable, 3000);
    }

    /**
     * Looks up the stored BSSID among the hotspot's clients to find the device's IP. Once found,
     * it points the app at that IP, records the hotspot bridge in the global config and closes the
     * screen. Otherwise it retries every 5 s until cancelBridging is set.
     */
    private Runnable hotspotClientRunnable = new Runnable() {

        @Override
        public void run() {
            if (cancelBridging) return;

            String macAddress = SharedPreferencesHelper.getCurrentBssid(BridgingWifiActivity.this);
            MyLog.i(TAG, "ip BSSID: " + macAddress);
            String ipAddress = AndroidUtils.getIpFromHotspotByMac(macAddress);
            // A null or empty address means the device has not joined the hotspot yet.
            if (ipAddress != null && !ipAddress.equals("")) {
                GlobalConsts.initIP(ipAddress);
                hideBridgingDialog();

                // Records in the global config that the device is reached wirelessly through the
                // phone's hotspot and that the HTTP server needs resetting.
                MyMainActivity.getGlobalConfig().connectedWireless = true;
                MyMainActivity.getGlobalConfig().bridgingHotspot = true;
                MyMainActivity.getGlobalConfig().resetHttpServer = true;

                showWdsDialog();
            } else {
                mHandler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Posted to mHandler so the hide runs after any pending show. It toasts success and closes the
     * screen.
     */
    private void showWdsDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hideBridgingDialog();
                AndroidUtils.showToast(mContext, R.string.bridging_network_success);
                finish();
            }
        });
    }

    /**
     * 120*1000 = 120000 ms, i.e. two minutes. The task runs on the Timer thread, so cancelBridging
     * switches to the UI thread. On success the screen finishes, and onDestroy cancels the timer
     * before it fires.
     */
    private void setTimerTask(final boolean isHotspot) {
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelBridging(true, isHotspot);
            }
        }, 120*1000);
    }

    /**
     * isShowMessage is true for the timeout, which toasts and hides the waiting dialog. It is
     * false for the cancel button, whose dialog has already dismissed itself. In both cases the
     * flag stops polling, the server is told to exit WDS, the hotspot is turned off in hotspot
     * mode, and the screen closes.
     */
    private void cancelBridging(final boolean isShowMessage, final boolean isHotspot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowMessage) {
                    AndroidUtils.showToast(BridgingWifiActivity.this, R.string.bridging_network_fail);
                    hideBridgingDialog();
                }
                cancelBridging = true;
                exitWds(null);
                if (isHotspot) {
                    onCancelHotspot();
                }
                hideProgressDialog();
                finish();
            }
        });
    }

    /**
     * The previous dialog is hidden first. Both the hide and the show are posted to mHandler, so
     * they run in that order. cancelBridging is reset before any polling starts, so an earlier
     * cancel does not stop the new attempt.
     */
    private void showBridgingDialog(final boolean isHotspot) {
        hideBridgingDialog();

        cancelBridging = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    bridgingDialog = new ProgressDialog(BridgingWifiActivity.this);
                    bridgingDialog.setTitle(R.string.message);
                    bridgingDialog.setMessage(getString(R.string.bridging_waiting));
                    // With cancelable off, Back does not dismiss it; the negative button is the
                    // only way to stop from this dialog.
                    bridgingDialog.setCancelable(false);
                    bridgingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelBridging = true;
                        }
                    });
                    bridgingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelBridging = true;
                            cancelBridging(false, isHotspot);
                        }
                    });
                    bridgingDialog.show();
                } catch (Exception e) {
                    MyLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Clears the reference even when the dialog was not showing, so a later show always starts
     * fresh.
     */
    private void hideBridgingDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridgingDialog != null && bridgingDialog.isShowing()) {
                    bridgingDialog.dismiss();
                }
                bridgingDialog = null;
            }
        });
    }

    /**
     * Scan results refresh the list only while a scan requested by scanWifi is pending. Each
     * network-state change calls doConnect to keep the phone on the stored SSID.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isScan && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                updateListView();
                isScan = false;
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                doConnect();
            }
        }

    }

    /**
     * Reconnects only when a stored SSID exists and differs from the current one. For example, a
     * stored "Home" with current "Guest" triggers a reconnect to "Home"; a null stored value does
     * nothing.
     */
    private void doConnect() {
        String currentSsid = WifiHelper.getInstance(mContext).getCurrentSsid();
        String ssid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
        if (ssid != null && !ssid.equals(currentSsid)) {
            WifiHelper.getInstance(mContext).connectionWifi(ssid);
        }
    }

    /**
     * Rechecks every 3 s the netStatus that checkWdsStatus refreshes every 5 s. When it turns
     * true, it asks for the HTTP server reset and closes with a success toast. It stops when
     * cancelBridging is set.
     */
    private void checkWDS() {
        if (cancelBridging) return;

        MyLog.d(TAG, "checkWDS ->");
        if (MyMainActivity.getGlobalConfig().netStatus) {
            MyMainActivity.getGlobalConfig().resetHttpServer = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideBridgingDialog();
                    AndroidUtils.showToast(mContext, R.string.bridging_network_success);
                    finish();
                }
            });
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkWDS();
                }
            }, 3000);
        }
    }

    /**
     * Status 1 in the reply means a bridge exists: its SSID and NetStatus == 1 are stored
     * globally. Any other status or a failed request clears both. onFinish schedules the next poll
     * 5 s later unless destroyed, so the loop runs for the screen's lifetime.
     */
    private void checkWdsStatus() {
        try {
            HttpConnection.getWDS(this, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "getWDS onSuccess response" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("status") == 1) {
                            // A missing SSID key gives null, so updateView will show the list
                            // rather than the bridged panel.
                            MyMainActivity.getGlobalConfig().bridgingSSID = jsonObject.optString("SSID", null);
                            MyMainActivity.getGlobalConfig().netStatus = jsonObject.optInt("NetStatus", 0) == 1;
                        } else {
                            MyMainActivity.getGlobalConfig().bridgingSSID = null;
                            MyMainActivity.getGlobalConfig().netStatus = false;
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, "getWDS = " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                    try {
                        MyMainActivity.getGlobalConfig().bridgingSSID = null;
                        MyMainActivity.getGlobalConfig().netStatus = false;
                    } catch (Exception e) {
                        MyLog.e(TAG, "getWDS = " + e.getMessage());
                    }
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "getWDS onFinish");
                    if (!destroyed) {
                        mHandler.postDelayed(wdsRunnable, 5000);
                    }
                }
            });
        } catch (Exception e) {
            MyLog.e(TAG, "getWDS exception " + e.getMessage());
        }
    }

    /**
     * Holds the last hotspot SSID and key entered here; onCancelHotspot uses them to turn the
     * access point off.
     */
    private Hotspot hotspot = new Hotspot();
    /**
     * Prefills the dialog from preferences. The confirm button is enabled only while
     * updateHotspotDialog accepts both fields, and the two watchers re-run that check on every
     * edit. The checkbox switches the password between visible and hidden.
     */
    private void openHotspot() {
        hotspot.SSID = SharedPreferencesHelper.getHotspotSsid(this);
        hotspot.preSharedKey = SharedPreferencesHelper.getHotspotPassword(this);

        View view = LayoutInflater.from(this).inflate(R.layout.hotspot_dialog, null);
        final EditText ssidText = (EditText) view.findViewById(R.id.ssid_text);
        final EditText passwordText = (EditText) view.findViewById(R.id.password_text);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.password_checkBox);

        ssidText.setText(hotspot.SSID);
        passwordText.setText(hotspot.preSharedKey);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
                .setTitle(R.string.bridging_hotspot)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String ssid = ssidText.getText().toString().trim();
                        String preSharedKey = passwordText.getText().toString().trim();
                        openHotspot(ssid, preSharedKey);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();

        // The dialog must already be shown, because AlertDialog creates its buttons only in show()
        // and getButton returns null before that.
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        updateHotspotDialog(hotspot.SSID, hotspot.preSharedKey, positiveButton);
        ssidText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String ssid = s.toString().trim();
                String password = passwordText.getText().toString().trim();
                updateHotspotDialog(ssid, password, positiveButton);
            }
        });
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString().trim();
                String ssid = ssidText.getText().toString().trim();
                updateHotspotDialog(ssid, password, positiveButton);
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both input types keep TYPE_CLASS_TEXT and differ only in whether the password is
                // shown; the field takes focus again after the switch.
                passwordText.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                AndroidUtils.setFocus(passwordText);
            }
        });
    }

    /**
     * Saves the entry, then builds a hotspot WifiInfo. The dialog allows only an empty key or one
     * of 8–64 characters, so type 1 means a key was set and type 0 means open. For example,
     * "abc12345" (8 chars) gives type 1, and "" gives type 0.
     */
    private void openHotspot(String ssid, String preSharedKey) {
        hotspot.SSID = ssid;
        hotspot.preSharedKey = preSharedKey;

        SharedPreferencesHelper.storeHotspot(BridgingWifiActivity.this, ssid, preSharedKey);

        WifiInfo wifiInfo = new WifiInfo();
        wifiInfo.type = 0;
        if (preSharedKey.length() >= 8) {
            wifiInfo.type = 1;
        }
        wifiInfo.SSID = hotspot.SSID;
        wifiInfo.password = hotspot.preSharedKey;
        wifiInfo.isHotspot = true;
        setWDS(wifiInfo);
    }

    /**
     * The SSID must be non-empty, and the password either empty (open) or 8 to 64 characters. For
     * example, SSID "Lab" with "1234567" (7 chars) keeps the button disabled, and adding one more
     * character enables it.
     */
    private void updateHotspotDialog(String value, String password, Button positiveButton) {
        boolean enabled = (password.length() == 0 || (password.length() >= 8 && password.length() <= 64));
        positiveButton.setEnabled(value.length() == 0 ? false : enabled);
    }

    /**
     * Turns the access point off with the saved credentials, then after 500 ms turns Wi-Fi back on
     * and rejoins the stored SSID when it is not blank.
     */
    private void onCancelHotspot() {
        WifiHelper.getInstance(this).setWifiApEnabled(hotspot.SSID, hotspot.preSharedKey, hotspot.type, false);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiHelper.getInstance(BridgingWifiActivity.this).openWifi();
                String ssid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
                if (ssid.trim().length() > 0) {
                    WifiHelper.getInstance(BridgingWifiActivity.this).connectionWifi(ssid);
                }
            }
        }, 500);
    }

    /**
     * status starts at -1 and ip at "" so a failed request or an unparsable body routes updateView
     * to the normal list view. onFinish hides the progress dialog and passes the result on.
     */
    private void checkEth1Status() {
        showProgressDialog(R.string.eth_checking);
        try {
            HttpConnection.getEth1Status(this, new AsyncHttpResponseHandler() {
                int status = -1;
                String ip = "";

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        status = jsonObject.optInt("status", -1);
                        ip = jsonObject.optString("ip", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getEth1Status onFailure, statusCode:" + statusCode+" "+error.getMessage());
                }

                @Override
                public void onFinish() {
                    hideProgressDialog();
                    updateView(status, ip);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread; shows the message in a dialog whose only button dismisses it.
     */
    private void showEthDetail(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BridgingWifiActivity.this);
                builder.setTitle(R.string.message);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * status is true only when the exit request got a successful HTTP response.
     */
    interface OnExitListener {
        void onFinish(boolean status);
    }

    class Hotspot {
        String SSID, preSharedKey;
        boolean isOpen;
        int type;
    }

    /**
     * Besides the two actions WifiReceiver handles, Wi-Fi state changes are also subscribed.
     */
    private void registerReceiver() {
        wifiReceiver = new WifiReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, mFilter);
    }

    /**
     * A frequency that WifiHelper maps to channel 0 yields null, so the network is dropped. Signal
     * strength is bucketed into 0–99. Capability parsing: "[WPA-PSK][WPA2-PSK]" gives "WPA/WPA2"
     * with type 1, and a WPA2-only string also gives "WPA/WPA2" because "wpa2" contains "wpa".
     * "[WEP]" gives "WEP" with type 2, and "[ESS]" gives "" with type 0.
     */
    @SuppressLint("DefaultLocale")
    private WifiInfo createWifiInfo(ScanResult res) {
        int channel = WifiHelper.getChannel(res.frequency);
        if (channel == 0) {
            return null;
        }

        WifiInfo wifiInfo = new WifiInfo();
        wifiInfo.SSID = res.SSID;
        wifiInfo.channel = channel;
        wifiInfo.level = WifiManager.calculateSignalLevel(res.level, 100);

        String results = res.capabilities.toLowerCase();
        StringBuffer buffer = new StringBuffer("");
        if (results.indexOf("wpa") != -1) {
            buffer.append("WPA");
            wifiInfo.type = 1;
        }
        if (results.indexOf("wpa2") != -1) {
            if (buffer.length() > 0) {
                buffer.append("/");
            }
            buffer.append("WPA2");
            wifiInfo.type = 1;
        }
        // The WEP test runs last, so when it matches, type 2 replaces any WPA type set above.
        if (results.indexOf("wep") != -1) {
            buffer.append("WEP");
            wifiInfo.type = 2;
        }
        if (buffer.length() == 0) {
            wifiInfo.type = 0;
        }
        wifiInfo.capabilities = buffer.toString();

        return wifiInfo;
    }

    @SuppressLint("DefaultLocale")
    private WifiInfo createWifiInfo(JSONObject res) {
        try {
            String essid = res.getString("ESSID");
            String Encryptionkey = res.getString("Encryptionkey");
            String Encryption = res.getString("Encryption");
            String Auth = res.getString("Auth");
            if (TextUtils.isEmpty(Auth)) {
                Auth = "";
            }

            MyLog.d(TAG, "ESSID = " + essid + " Encryptionkey = " + Encryptionkey + " Encryption = " + Encryption + " Auth = " + Auth);

            WifiInfo wifiInfo = new WifiInfo();
            wifiInfo.SSID = essid;
            // The server reply carries no channel or strength, so both are 0 and the row's signal
            // icon shows its lowest level.
            wifiInfo.channel = 0;
            wifiInfo.level = 0;

            String results = Auth.toLowerCase();
            StringBuffer buffer = new StringBuffer("");
            if (results.indexOf("wpa") != -1) {
                buffer.append("WPA");
                wifiInfo.type = 1;
            }
            if (results.indexOf("wpa2") != -1) {
                if (buffer.length() > 0) {
                    buffer.append("/");
                }
                buffer.append("WPA2");
                wifiInfo.type = 1;
            }
            if (results.indexOf("wep") != -1) {
                buffer.append("WEP");
                wifiInfo.type = 2;
            }
            if (buffer.length() == 0) {
                wifiInfo.type = 0;
            }
            wifiInfo.capabilities = buffer.toString();

            return wifiInfo;
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage());
            return null;
        }
    }

}
