/*
 * Android screen that reads and changes a device's Wi-Fi name, password and security mode, its
 * charging current and auto power-off setting and its NAS on/off state, and can power the device
 * off, all through asynchronous HttpConnection requests. initViews finds the views, binds
 * listeners, sends the first reads and registers a Wi-Fi broadcast receiver. A successful SSID
 * read chains into the Wi-Fi key read, and each successful read fills shared fields and updates
 * the matching views. Seek bar values are saved when the bar is released, the NAS switch is saved
 * on pause, and Wi-Fi changes are saved when onModify runs. After a Wi-Fi save, a success dialog
 * is shown either when the reply reports status 0 or when a network state broadcast arrives.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.ActivityManager;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/*
 * 设置
 */
public class SettingActivity extends CustomActivity {

    static final String TAG = "SettingActivity";

    /**
     * Security mode strings sent to the device and compared with its replies; getWifiKey turns any
     * reply other than "WPA" into "WEP".
     */
    private static final String SEC_MODE_WEP = "WEP";
    private static final String SEC_MODE_WPA = "WPA";

    private EditText edtSsid;
    private EditText edtPasswordOld;
    private EditText edtPasswordNew;
    private EditText edtPasswordConfirm;
    private Switch passSwitch;
    private RadioButton webRadio;
    private RadioButton wpaRadio;
    private Switch nasSwitch;

    private SeekBar currentSeekbar;
    private TextView currentView;
    private SeekBar powerSeekbar;
    private TextView powerView;
    private Switch closeSwitch;

    /**
     * Holds the device's current Wi-Fi values as read by getSSID and getWifiKey; onModify and
     * checkPassword compare user input against it.
     */
    private WifiInfo wifiInfo = new WifiInfo();
    /**
     * chargval and autoPowerOffTime hold the last values read from or sent to the device. The seek bar
     * handlers compare against them so an unchanged position sends no request.
     */
    private int chargval;
    /**
     * Stored as the raw seek bar progress, so the same number is shown, sent and restored; 0 is
     * shown with the "not turn off" text.
     */
    private int autoPowerOffTime;
    /**
     * Reset at the start of each onModify and set once a save request goes out; WifiReceiver shows
     * the success dialog only while it is true.
     */
    private boolean changeWifi;
    /**
     * Last NAS state read from the device (true when its status was 1); storeNasStatus sends a
     * request only when the switch differs from it.
     */
    private boolean nasStatus;

    /**
     * Maps seek bar positions 0 to 15 to the current values that are shown with "mA" and sent to
     * the device, for example position 3 to 360. onStopTrackingTouch looks values up by position
     * and initChargCurrent looks up the position by value. A position without an entry gives null.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Integer> currents = new HashMap<Integer, Integer>();
    static {
        currents.put(0, 100);
        currents.put(1, 190);
        currents.put(2, 280);
        currents.put(3, 360);
        currents.put(4, 450);
        currents.put(5, 550);
        currents.put(6, 630);
        currents.put(7, 700);
        currents.put(8, 780);
        currents.put(9, 880);
        currents.put(10, 960);
        currents.put(11, 1000);
        currents.put(12, 1080);
        currents.put(13, 1160);
        currents.put(14, 1240);
        currents.put(15, 1320);
    }

    /**
     * Kept so showSuccessTip can skip a second dialog, since both the save reply and the broadcast
     * receiver can call it.
     */
    private AlertDialog tipDialog;
    private WifiReceiver wifiReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_setting, true);
        setToolbarTitle(R.string.item_setting);
    }

    /**
     * NAS changes are sent here rather than on each toggle, so flipping the switch several times
     * sends at most one request per pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        storeNasStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only created at the end of initViews, so it can still be null here.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Views must be found before updateViews and bindEvents use them. Requests start only after
     * the listeners are bound, so the programmatic setChecked calls made when replies arrive also
     * run those listeners.
     */
    @Override
    protected void initViews() {
        super.initViews();
        MyLog.d(TAG, "initViews---");
        findViews();
        updateViews();
        bindEvents();
        initData();
        registerReceiver();
    }

    @Override
    protected void initData() {
        super.initData();
        getSSID();

        // Battery reads are skipped unless the global config says the device has one; the rows for
        // charging current and power-off are made visible only by a successful read.
        if (MyMainActivity.getGlobalConfig().isBattery) {
            getChargCurrent();
            getAutoPowerOffTime();
        }

        if (MyMainActivity.getGlobalConfig().isNas()) {
            getNasStatus();
        }
    }

    private void findViews() {
        edtSsid = (EditText) findViewById(R.id.edt_ssid);
        edtPasswordOld = (EditText) findViewById(R.id.edt_password_old);
        edtPasswordNew = (EditText) findViewById(R.id.edt_password_new);
        edtPasswordConfirm = (EditText) findViewById(R.id.edt_password_confirm);
        passSwitch = (Switch) findViewById(R.id.pass_switch);
        webRadio = (RadioButton) findViewById(R.id.radioWep);
        wpaRadio = (RadioButton) findViewById(R.id.radioWpa);

        nasSwitch = (Switch) findViewById(R.id.nas_switch);

        closeSwitch = (Switch) findViewById(R.id.close_switch);
        currentSeekbar = (SeekBar) findViewById(R.id.current_seekbar);
        currentView = (TextView) findViewById(R.id.current_view);
        powerSeekbar = (SeekBar) findViewById(R.id.power_seekbar);
        powerView = (TextView) findViewById(R.id.power_view);
    }

    /**
     * Only logs the firmware version and looks up the password type row; no view state is changed
     * here.
     */
    private void updateViews() {
        Log.v(TAG,
                "FirmwareVersion: " + SharedPreferencesHelper.getFirmwareVersion(this));
        if (MyMainActivity.getGlobalConfig().isBattery
                && !ProduceUtils
                .isAppleDisk(MyMainActivity.getGlobalConfig().productType)) {
            View passTypeRow = findViewById(R.id.password_type_row);
            MyLog.d(TAG, "passTypeRow = " + passTypeRow);
        }
        if (MyMainActivity.getGlobalConfig().isTfcard) {
            View passTypeRow = findViewById(R.id.password_type_row);
            MyLog.d(TAG, "passTypeRow = " + passTypeRow);
        }
    }

    @Override
    protected void bindEvents() {
        // Fires for user taps and also when updatePasswordView checks the switch, which is how the
        // password fields get enabled for a device that already has a key.
        passSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enabledPassword(isChecked);
            }
        });

        // Only switching on asks for confirmation. When the dialog's cancel button sets the switch
        // back off, this listener runs again with false and ignores it.
        closeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showTurnOffDialog();
                }
            }
        });

        currentSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A position with no entry in currents gives null, and nothing is sent.
                Integer current = currents.get(seekBar.getProgress());
                if (current != null) {
                    // Releasing at the value already stored sends nothing. chargval is updated as
                    // soon as the request is sent, not when the reply arrives.
                    if (chargval != current.intValue()) {
                        storeChargCurrent(current);
                        chargval = current.intValue();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Programmatic setProgress from initChargCurrent is ignored here because that
                // method writes the label itself.
                if (fromUser) {
                    currentView.setText(getString(R.string.setting_current_setting) + ": "
                            + currents.get(progress) + "mA");
                }
            }
        });

        powerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The progress number itself is the value sent; releasing at 30 after 0 sends 30
                // and stores it.
                if (progress != autoPowerOffTime) {
                    storeAutoPowerOffTime(progress);
                    autoPowerOffTime = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    // Progress 0 is shown with the "not turn off" text, and any other progress is
                    // shown as the number.
                    powerView.setText(getString(R.string.setting_power_setting)
                            + ": "
                            + (progress == 0 ? getString(R.string.setting_power_not_turn_off)
                            : progress));
                }
            }
        });

        // Checking either radio unchecks the other through changeRadio, which keeps only one mode
        // selected.
        webRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeRadio(SEC_MODE_WEP);
                }
            }
        });

        wpaRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeRadio(SEC_MODE_WPA);
                }
            }
        });
    }

    /**
     * The old-password field is only switched on or off when the device currently has a key. When
     * the key is empty, the field keeps its current enabled state and checkPassword does not check
     * it.
     */
    private void enabledPassword(boolean enable) {
        if (wifiInfo.wifiKey.trim().length() >= 1) {
            edtPasswordOld.setEnabled(enable);
        }

        edtPasswordNew.setEnabled(enable);
        edtPasswordConfirm.setEnabled(enable);
    }

    /**
     * A null mode unchecks WEP, and any string other than the two known modes changes nothing.
     * Unchecking a radio runs its listener with false, which does nothing, so there is no loop.
     */
    private void changeRadio(String secMode) {
        if (secMode == null) {
            webRadio.setChecked(false);
        } else {
            if (secMode.equals(SEC_MODE_WEP)) {
                wpaRadio.setChecked(false);
            } else if (secMode.equals(SEC_MODE_WPA)) {
                webRadio.setChecked(false);
            }
        }
    }

    /**
     * Click handler with two paths. With the password switch off, only the SSID changes: the
     * current key is passed as userKey, the new key is empty and the current mode is kept. With
     * the switch on, checkPassword must pass, and then the new password and the mode picked by the
     * radios are sent.
     */
    public void onModify(View v) {

        // Cleared for each attempt, so a network broadcast that arrives before any save request
        // goes out does not show the success dialog.
        changeWifi = false;
        String newSsid = edtSsid.getText().toString().trim();
        MyLog.d(TAG, "newSsid = " + newSsid);
        if (!passSwitch.isChecked()) {
            if (newSsid.equals("")) {
                AndroidUtils.showCenterToast(this, R.string.setting_ssid_empty);
                edtSsid.setFocusable(true);
                return;
            }
            // A device with no key whose SSID is unchanged would get an identical setting, so this
            // is rejected. For example, with SSID "Cloud", no key and "Cloud" entered, the toast
            // appears. When a key exists, an unchanged SSID is still sent.
            if (wifiInfo.wifiKey.length() == 0 && newSsid.equals(wifiInfo.ssid)) {
                AndroidUtils.showCenterToast(this, R.string.setting_ssid_valid);
                edtSsid.setFocusable(true);
                return;
            }
            storeWifiKeyAndSsid(newSsid, wifiInfo.wifiKey, "", wifiInfo.secMode);
        } else {
            if (newSsid.equals("")) {
                AndroidUtils.showCenterToast(this, R.string.setting_ssid_empty);
                edtSsid.setFocusable(true);
                return;
            }
            if (checkPassword()) {
                String newPassword = edtPasswordNew.getText().toString().trim();
                String secMode = wpaRadio.isChecked() ? SEC_MODE_WPA : SEC_MODE_WEP;
                storeWifiKeyAndSsid(newSsid, wifiInfo.wifiKey, newPassword, secMode);
            }
        }
    }

    /**
     * Checks run in a fixed order: the length rule for the selected mode, then that the
     * confirmation matches, then that the old password matches when the device has a key. Each
     * failure shows a toast and returns false, and the last two also clear the field that failed.
     * WPA needs 8 to 64 characters. WEP needs exactly 5, 13 or 16, so "abcde" passes and "abcdef"
     * fails.
     */
    private boolean checkPassword() {
        String oldPassword = edtPasswordOld.getText().toString().trim();
        String newPassword = edtPasswordNew.getText().toString().trim();
        String confirmPassword = edtPasswordConfirm.getText().toString().trim();

        // WEP is assumed whenever the WPA radio is not checked.
        String secMode = wpaRadio.isChecked() ? SEC_MODE_WPA : SEC_MODE_WEP;

        if (secMode.equals(SEC_MODE_WPA)) {
            int l = newPassword.length();
            if (l < 8 || l > 64) {
                AndroidUtils
                        .showCenterToast(this, R.string.setting_wifi_password_length);
                return false;
            }
        } else if (secMode.equals(SEC_MODE_WEP)) {
            int l = newPassword.length();
            if (l != 5 && l != 13 && l != 16) {
                AndroidUtils.showCenterToast(this, R.string.setting_wep_warning_message);
                return false;
            }
        }

        if (!newPassword.equals(confirmPassword)) {
            AndroidUtils
                    .showCenterToast(this, R.string.setting_input_wifi_password);
            edtPasswordConfirm.setText("");
            edtPasswordConfirm.setFocusable(true);
            return false;
        }

        // Both sides are trimmed: the typed value here and the stored key in getWifiKey, so
        // surrounding spaces do not cause a mismatch.
        if (wifiInfo.wifiKey.trim().length() >= 1) {
            if (!oldPassword.equals(wifiInfo.wifiKey)) {
                AndroidUtils
                        .showCenterToast(this, R.string.setting_check_wifi_password);
                edtPasswordOld.setText("");
                edtPasswordOld.setFocusable(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Only a reply with status 0 updates the SSID and leads on to the key read. Other statuses,
     * parse errors and network failures are only logged.
     */
    private void getSSID() {
        try {
            HttpConnection.getSsid(this, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    MyLog.d(TAG, "getSsid onSuccess");
                    // Decoded with the platform default charset.
                    String response = new String(responseBody);
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.getInt("status") == 0) {
                            wifiInfo.ssid = res.getString("ssid");
                            updateSsidView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getSsid onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key read starts only here, so it always runs after an SSID has been stored and sends
     * that SSID. The password switch and SSID field are enabled only after a successful SSID read.
     * changeRadio receives whatever secMode getWifiKey last stored; until a key reply has been
     * handled it is null, which unchecks WEP.
     */
    private void updateSsidView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                edtSsid.setText(wifiInfo.ssid);
                if (wifiInfo.ssid != null) {
                    // Puts the cursor at the end of the loaded name.
                    edtSsid.setSelection(wifiInfo.ssid.length());
                }
                getWifiKey();
                passSwitch.setEnabled(true);
                edtSsid.setEnabled(true);
                changeRadio(wifiInfo.secMode);
            }
        });
    }

    /**
     * On status 0, a missing key becomes "" and a missing or unknown mode becomes WEP; for example
     * a reply with secMode "WPA2" is stored as "WEP". Any other status leaves wifiInfo unchanged.
     */
    private void getWifiKey() {
        try {
            HttpConnection.getWifiKey(this, wifiInfo.ssid, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getWifiKey onSuccess");
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.getInt("status") == 0) {
                            wifiInfo.wifiKey = result.optString("wifiKey", "").trim();
                            wifiInfo.secMode = result.optString("secMode", "");
                            if (!wifiInfo.secMode.equals(SEC_MODE_WPA)) {
                                wifiInfo.secMode = SEC_MODE_WEP;
                            }
                            updatePasswordView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getWifiKey onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checking a radio runs its listener, which unchecks the other one. A key that is not blank
     * checks the password switch, and its listener then enables the password fields.
     */
    private void updatePasswordView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (wifiInfo.secMode.equals(SEC_MODE_WEP)) {
                    RadioButton webRadio = (RadioButton) findViewById(R.id.radioWep);
                    webRadio.setChecked(true);
                } else {
                    wifiInfo.secMode = SEC_MODE_WPA;
                    RadioButton wpaRadio = (RadioButton) findViewById(R.id.radioWpa);
                    wpaRadio.setChecked(true);
                }
                if (wifiInfo.wifiKey.trim().length() >= 1) {
                    passSwitch.setChecked(true);
                }
            }
        });
    }

    /**
     * The reply's status is not checked; chargval is taken directly. It is stored even when it is
     * not in the table, so the seek bar handler still compares against the device's real value.
     */
    private void getChargCurrent() {
        try {
            HttpConnection.getChargCurrent(this, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getChargCurrent onSuccess: " + response);
                    try {
                        JSONObject res = new JSONObject(response);
                        chargval = res.getInt("chargval");
                        initChargCurrent(chargval);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getChargCurrent onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse lookup from a current value to a seek bar position. For example, 450 finds position
     * 4 and shows the row. A value not in the table, such as 500, leaves the row and seek bar
     * untouched.
     */
    private void initChargCurrent(final int chargval) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                boolean isMatched = false;
                int position = 0;
                Set<Map.Entry<Integer, Integer>> entrys = currents.entrySet();
                for (Map.Entry<Integer, Integer> entry : entrys) {
                    // The Integer from the map is unboxed before comparison, so this compares
                    // numbers, not object references.
                    if (entry.getValue() == chargval) {
                        position = entry.getKey();
                        isMatched = true;
                        break;
                    }
                }
                if (isMatched) {
                    findViewById(R.id.current_layout).setVisibility(View.VISIBLE);
                    currentView.setText(getString(R.string.setting_current_setting) + ": "
                            + chargval + "mA");
                    currentSeekbar.setProgress(position);
                }
            }
        });
    }

    /**
     * A non-zero status or an unreadable reply shows the failure toast. A network failure is only
     * logged, with no toast.
     */
    private void storeChargCurrent(int current) {
        try {
            HttpConnection.setChargCurrent(this, current,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            MyLog.d(TAG, "setChargCurrent onStart");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            MyLog.d(TAG, "setChargCurrent onSuccess");
                            String response = new String(responseBody);
                            try {
                                JSONObject res = new JSONObject(response);
                                int statuc = res.getInt("status");
                                if (statuc != 0) {
                                    AndroidUtils.showCenterToast(SettingActivity.this, R.string.current_setting_fail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AndroidUtils.showCenterToast(SettingActivity.this, R.string.current_setting_fail);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            MyLog.d(TAG, "setChargCurrent onFailure, statusCode:" + statusCode +
                                    " " + error.getMessage());
                        }

                        @Override
                        public void onFinish() {
                            MyLog.d(TAG, "setChargCurrent onFinish");
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAutoPowerOffTime() {
        try {
            HttpConnection.getAutoPowerOffTime(this, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getAutoPowerOffTime onSuccess >> " + response);
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.getInt("status") == 0) {
                            // The reply key is "AutoPowerOffTime" with capital letters, unlike the
                            // "chargval" key in the charging reply.
                            autoPowerOffTime = res.getInt("AutoPowerOffTime");
                            initAutoPowerOffTime(autoPowerOffTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getAutoPowerOffTime onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device value is used directly as the seek bar progress; SeekBar.setProgress clamps it to
     * the bar's range, while the label shows the unclamped number.
     */
    private void initAutoPowerOffTime(final int autoPowerOffTime) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.power_layout).setVisibility(View.VISIBLE);
                powerView.setText(getString(R.string.setting_power_setting)
                        + ": "
                        + (autoPowerOffTime == 0 ? getString(R.string.setting_power_not_turn_off)
                        : autoPowerOffTime));
                powerSeekbar.setProgress(autoPowerOffTime);
            }
        });
    }

    /**
     * Reply handling matches storeChargCurrent: a non-zero status or a parse error shows a toast,
     * and a network failure is only logged.
     */
    private void storeAutoPowerOffTime(int powerOffTime) {
        try {
            HttpConnection.setAutoPowerOffTime(this, powerOffTime,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            MyLog.d(TAG, "setAutoPowerOffTime onSuccess");
                            String response = new String(responseBody);
                            try {
                                JSONObject res = new JSONObject(response);
                                int statuc = res.getInt("status");
                                if (statuc != 0) {
                                    AndroidUtils.showCenterToast(
                                            SettingActivity.this,
                                            R.string.power_setting_fail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AndroidUtils.showCenterToast(
                                        SettingActivity.this,
                                        R.string.power_setting_fail);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            MyLog.d(TAG, "setAutoPowerOffTime onFailure, statusCode:" + statusCode +
                                    " " + error.getMessage());
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeWifiKeyAndSsid(final String newSsid, String userKey,
                                     String wifiKey, String secMode) {
        // The progress dialog is hidden in onFinish, which the handler runs after either success
        // or failure.
        showProgressDialog(getString(R.string.setting_modifying));

        // Set before the request, so a network state broadcast during or after the attempt shows
        // the success dialog whatever the reply is.
        changeWifi = true;
        MyLog.d(TAG, "storeWifiKeyAndSsid newSsid = " + newSsid + "   secMode = " + secMode);
        try {
            HttpConnection.setSsidAndWifiKey(this, newSsid, userKey, wifiKey, secMode,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            String response = new String(responseBody);
                            MyLog.d(TAG, "setWifiKeyAndSsid onSuccess >>> " + response);
                            try {
                                JSONObject res = new JSONObject(response);
                                int status = res.getInt("status");
                                if (status == 0) {
                                    showSuccessTip();
                                } else {
                                    // The application context is used for the toast, so it does
                                    // not depend on this activity still being on screen.
                                    AndroidUtils.showCenterToast(getApplicationContext(), R.string.modify_fail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            MyLog.d(TAG, "setSsid onFailure, statusCode:" + statusCode +
                                    " " + error.getMessage());
                        }

                        @Override
                        public void onFinish() {
                            MyLog.d(TAG, "setWifiKeyAndSsid onFinish");
                            hideProgressDialog();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons close this screen. Confirm also finishes the OtherMoreActivity instance when
     * one exists, and cancel does not.
     */
    private void showSuccessTip() {
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        tipDialog = new AlertDialog.Builder(this).setTitle(R.string.message)
                .setMessage(R.string.setting_ssid_success_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        if (OtherMoreActivity.INSTANCE != null) {
                            OtherMoreActivity.INSTANCE.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        tipDialog.show();
    }

    /**
     * Confirming starts the power-off. Cancelling turns the close switch back off so it can be
     * used again.
     */
    private void showTurnOffDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.message)
                .setMessage(R.string.setting_message_close_confirm)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        processTurnOffPower();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeSwitch.setChecked(false);
                    }
                }).show();
    }

    // Sends the power-off request, then closes the app after 2.5 seconds
    private void processTurnOffPower() {
        showProgressDialog(getString(R.string.please_wait));
        turnOffPower();
        // The delay does not wait for the power-off reply; after 2500 ms the screens close and the
        // app exits whether or not the request succeeded.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideProgressDialog();
                finish();
                if (OtherMoreActivity.INSTANCE != null) {
                    OtherMoreActivity.INSTANCE.finish();
                }
                ActivityManager.exitApp();
            }
        }, 2500);
    }

    /**
     * The reply is only logged; processTurnOffPower does not use it.
     */
    private void turnOffPower() {
        try {
            HttpConnection.turnOffPower(this, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "turnOffPower onSuccess >> " + response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "turnOffPower onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here "status" holds the NAS state itself, not a success code; initNas treats 1 as running
     * and any other value as stopped.
     */
    private void getNasStatus() {
        try {
            HttpConnection.getNasStatus(this, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getNasStatus onSuccess >> " + response);

                    try {
                        JSONObject res = new JSONObject(response);
                        int status = res.getInt("status");
                        initNas(status);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getNasStatus onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeNasStatus() {
        // Devices without NAS never load the switch state, so nothing is sent for them.
        if (!MyMainActivity.getGlobalConfig().isNas()) {
            return;
        }
        boolean status = nasSwitch.isChecked();
        // nasStatus is not updated after sending, so every pause with the switch different from
        // the last read value sends the request again.
        if (status != nasStatus) {
            operationNAS(status);
        }
    }

    /**
     * The reply is only logged, so a failed start or stop is not shown to the user.
     */
    private void operationNAS(boolean start) {
        try {
            HttpConnection.operationNAS(this, start, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    MyLog.d(TAG, "operationNAS onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "operationNAS onFailure, statusCode:" + statusCode +
                            " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initNas(final int status) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The NAS switch has no listener, so setting it here sends nothing; changes are
                // sent only from onPause.
                findViewById(R.id.nas_layout).setVisibility(View.VISIBLE);
                nasStatus = (status == 1);
                nasSwitch.setChecked(nasStatus);
            }
        });
    }

    /**
     * Listens for Wi-Fi network state changes until onDestroy unregisters the receiver.
     */
    private void registerReceiver() {
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * changeWifi stays true after the first save attempt, so later broadcasts call showSuccessTip
     * again; its isShowing check stops a second dialog while one is open.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && changeWifi) {
                showSuccessTip();
            }
        }
    }

    /**
     * ssid and secMode stay null until their reads succeed. wifiKey starts as "" so the trim and
     * length checks work before any key has been read.
     */
    class WifiInfo {
        String ssid;
        String secMode;
        String wifiKey = "";
    }
}
