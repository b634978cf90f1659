/*
 * Runs a settings screen that shows the logged-in user's name, phone and avatar, the bridged Wi‑Fi
 * SSID and the device's work mode, all read from the login manager and the shared global config.
 * Each row's click handler opens another screen or a dialog, and most device actions first check
 * the config's connectedWireless flag. Device requests go through HttpConnection with
 * AsyncHttpResponseHandler callbacks, and mHandler runs the delayed and UI-thread follow-ups. A
 * mode switch posts the new mode; for mode 0 it then polls the mount status until the device
 * reports success, applies the mode and closes the screen. A stored firmware file is copied to an
 * SMB share, the user confirms it, and the device's numeric status picks the message shown.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.dao.ProductInfoDao;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ProductInfo;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class OtherMoreActivity extends CustomActivity {

    private static final String TAG = "OtherMoreActivity";
    private TextView tvNickName = null;
    private TextView tvAccount = null;
    private TextView tvWifi = null;
    private ImageView ivHead = null;

    /**
     * Keeps onOperationFirmare from queuing a second confirmation dialog. It is set before the
     * dialog is posted and cleared by either dialog button.
     */
    private boolean isFirmare = false;
    /**
     * Set to the newest instance in initData; nothing in this class resets it to null.
     */
    public static OtherMoreActivity INSTANCE = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_other_more, true);
        setToolbarTitle(R.string.title_more);
    }

    @Override
    protected void initData() {
        super.initData();
        INSTANCE = this;
        String firmwareVersion = SharedPreferencesHelper.getFirmwareVersion(this);
        MyLog.d(TAG, "FirmwareVersion: " + firmwareVersion + "     = " + getString(R.string.title_more));
        // Hides exit_button for product types that isAppleDisk accepts.
        if (ProduceUtils.isAppleDisk(MyMainActivity.getGlobalConfig().productType)) {
            findViewById(R.id.exit_button).setVisibility(View.GONE);
        }
        //重新设置 连接的WiFI信息
        tvWifi = (TextView) findViewById(R.id.wifi_textview);
        //ssid
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            TextView tv1 = (TextView) findViewById(R.id.model_label_textview);
            TextView tv2 = (TextView) findViewById(R.id.model_val_textview);

            MyLog.d(TAG, "MyMainActivity.getGlobalConfig() = " + MyMainActivity.getGlobalConfig().workMode);

            if (MyMainActivity.getGlobalConfig().isPcMode()) {//USB
                tv1.setText(R.string.mode_usb_label);
                tv2.setText(R.string.mode_usb_tips);
            } else if (MyMainActivity.getGlobalConfig().isWirelessMode()) { //WIFI
                tv1.setText(R.string.mode_wifi_label);
                tv2.setText(R.string.mode_wifi_tips);
            }
        }

        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
        tvAccount = (TextView) findViewById(R.id.tv_account);
        ivHead = (ImageView) findViewById(R.id.iv_head);


        // With CustomApplication.isCommon set, the avatar row, the close-device row and its
        // divider line, and the custom-category row and its divider are all hidden.
        if (CustomApplication.isCommon) {
            findViewById(R.id.rl_head).setVisibility(View.GONE);
            findViewById(R.id.ll_close_device).setVisibility(View.GONE);
            findViewById(R.id.line_close_device).setVisibility(View.GONE);
            findViewById(R.id.v_custom).setVisibility(View.GONE);
            findViewById(R.id.ll_custom).setVisibility(View.GONE);
        }
    }


    /**
     * Read once in onResume: it is cleared before the background check starts, so later resumes
     * run no further check unless it is set true again.
     */
    private boolean checkUpgrade;

    @Override
    protected void onResume() {
        super.onResume();
        if (checkUpgrade) {
            checkUpgrade = false;
            checkUpgrade();
        }
        // Login data is refreshed on every resume, so coming back from the login or
        // personal-center screens shows the current user.
        if (isLogin()) {

            UserEntity userInfo = SHLoginManager.instance().getLoginInfo();

            tvNickName.setText(userInfo.getRealName());
            tvAccount.setText(userInfo.getPhone());
            String url = userInfo.getAvatar();
            if (!TextUtils.isEmpty(url) && !url.contains("http")) {
                url = "http://cloud.example/backimages/" + url;
            }
            Glide.with(this).load(url).centerCrop().placeholder(R.drawable.defualt_head).into(ivHead);
        } else {
            tvNickName.setText(getString(R.string.personal_no_login));
            tvAccount.setText("");

            // Loading an empty model keeps an earlier user's avatar off the view, so only the
            // default head placeholder shows.
            Glide.with(this).load("").centerCrop().placeholder(R.drawable.defualt_head).into(ivHead);
        }
        // A null or empty bridged SSID shows the "no internet" text instead of a network name.
        if (TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
            tvWifi.setText(R.string.internet_none);
        } else {
            MyLog.d(TAG, "bridgingSSID = " + MyMainActivity.getGlobalConfig().bridgingSSID);
            tvWifi.setText(MyMainActivity.getGlobalConfig().bridgingSSID);
        }

    }


    /**
     * Device-dependent handlers like this one only open their screen while the global config
     * reports a wireless connection; otherwise they show the device_unavailable alert from
     * showMessage.
     */
    public void onOperationBridgingWifi(View v) {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity(this, BridgingWifiActivity.class);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * PC (USB) mode sends work mode 0 and wireless mode sends 1 to setCardwork; if the config is
     * in neither mode, no request is sent.
     */
    public void onOperationSwitch(View v) {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            MyLog.d(TAG, "");
            if (MyMainActivity.getGlobalConfig().isPcMode()) {//USB
                setCardwork(0);
            } else if (MyMainActivity.getGlobalConfig().isWirelessMode()) { //WIFI
                setCardwork(1);
            }
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    public void onBackAndRestore(View v) {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity(this, BackupAndRestoreActivity.class);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * 设备状态
     *
     * @param v
     */
    public void onDeviceState(View v) {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity(this, DeviceStateActivity.class);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    public void onSetting(View v) {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity(this, SettingActivity.class);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }


    /**
     * Only the positive button runs doClean; the negative button just closes the dialog.
     */
    public void onClean(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.clear_confirm);
        builder.setTitle(R.string.message);
        builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doClean();
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Clears the Universal Image Loader disk and memory caches as a task on the FILE_LIST
     * executor, off the UI thread. The toast comes from inside that task: clear_success if both
     * calls return, clear_fail if either throws.
     */
    private void doClean() {
        showProgressDialog("");
        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageLoader.getInstance().clearDiscCache();
                    ImageLoader.getInstance().clearMemoryCache();
                    showToast(R.string.clear_success);
                } catch (Exception e) {
                    showToast(R.string.clear_fail);
                }
            }
        });
        hideProgressDialog();
    }

    public void onAbout(View v) {
        IntentBuilder.startActivity(this, AboutActivity.class);
    }

    public void onMyCustom(View v) {
        IntentBuilder.startActivity(this, CustomCategoryActivity.class);
    }

    public void onCommonProblem(View v) {
        IntentBuilder.startActivity(this, CommonProblemActivity.class);
    }

    /**
     * Uses the same isLogin check as onResume, so the row opens the personal center only when the
     * name shown is a real user; otherwise it opens the login screen.
     */
    public void onPersonalCenter(View v) {
        if (isLogin()) {
            IntentBuilder.startActivity(this, PersonalCenterActivity.class);
        } else {
            IntentBuilder.startActivity(this, LoginActivity.class);
        }
    }

    /**
     * A user counts as logged in only when the socket is connected and login info is non-null.
     * Cached login info with the socket down is treated as logged out.
     */
    private boolean isLogin() {
        UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
        MyLog.d(TAG, "userInfo = " + userInfo);
        return SHSocketManager.instance().isSocketConnect() && SHLoginManager.instance().getLoginInfo() != null;
    }

    public void onAppLog(View v) {
        IntentBuilder.startActivity(this, ChangeLogActivity.class);
    }

    /**
     * 下载列表
     *
     * @param v
     */
    public void onDownloadList(View v) {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity(this, DownloadListActivity.class);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * This public View handler only delegates to onSafetyShutdown. The private onExit(String)
     * overload is a separate dialog used after a firmware upgrade.
     */
    public void onExit(View v) {
        onSafetyShutdown();
    }


    public void onSafetyShutdown() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.safety_shutdown_confirm);
        builder.setTitle(R.string.message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                processTurnOffPower();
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
     * The power-off request is sent without waiting for its answer. After a fixed 3500 ms, the
     * progress dialog is hidden and the screen finishes whether the request succeeded or not.
     */
    private void processTurnOffPower() {
        showProgressDialog(getString(R.string.please_wait));
        turnOffPower();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                finish();
            }
        }, 3500);
    }

    /**
     * The response handler only logs the outcome. Exceptions thrown while the request is built or
     * sent are caught and printed, so the delayed finish in processTurnOffPower still runs.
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
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "turnOffPower onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Confirmation dialog with a caller-supplied message. Confirm finishes this screen and cancel
     * only closes the dialog. updateFirmare uses it for status 2.
     */
    private void onExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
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
     * Single-button alert used by the device-dependent handlers when there is no wireless
     * connection.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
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

    /**
     * Runs the firmware check, which copies over the share, on its own thread.
     */
    private void checkUpgrade() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkFirmwareUpgrade();
            }
        }).start();
    }

    /**
     * Runs on the worker thread started by checkUpgrade. It looks up the stored local firmware
     * path, and returns when there is none or that file no longer exists. Otherwise it empties and
     * recreates the share's update folder and copies the file into it. Only when the copy ends, or
     * the target already exists, does it ask the user to upgrade.
     */
    private void checkFirmwareUpgrade() {
        boolean success = false;
        String firmware = getFirmware();
        if (firmware == null) {
            return;
        }
        File f = new File(firmware);
        InputStream in = null;
        OutputStream out = null;
        if (f != null && f.exists()) {
            try {
                // Removes the whole update folder recursively before copying, so an earlier
                // firmware file does not stay next to the new one.
                deleteFile(SmbBuilder.getSmbFile(GlobalConsts.Firmware.UPDATE_PATH));
                SmbFile file = SmbBuilder.getSmbFile(GlobalConsts.Firmware.UPDATE_PATH);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The target on the share is UPDATE_PATH joined by makePath with the local file's
                // name.
                file = SmbBuilder.getSmbFile(StringUtils.makePath(GlobalConsts.Firmware.UPDATE_PATH, StringUtils.getNameFromFilepath(firmware)));
                if (!file.exists()) {
                    in = new BufferedInputStream(new FileInputStream(firmware));
                    out = new BufferedOutputStream(new SmbFileOutputStream(file));
                    // Copies in 64 KB chunks. read returns -1 at end of file, and each write uses
                    // only the len bytes actually read, so a short final chunk is not padded.
                    byte[] buff = new byte[64 * 1024];
                    int len = -1;
                    while ((len = in.read(buff, 0, buff.length)) != -1) {
                        out.write(buff, 0, len);
                    }
                    success = true;
                } else {
                    // A file already present at the target counts as a successful copy, so the
                    // user is still asked to upgrade.
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed here, even after a failed copy. Closing the
                // BufferedOutputStream flushes its last buffered bytes to the share before the
                // upgrade prompt can appear.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (success) {
                    // 更新固件
                    onOperationFirmare();
                }
            }
        }
    }

    /**
     * Called from the worker thread, so the dialog is posted through mHandler. Confirm starts
     * updateFirmare. Cancel runs deleteFirmware, which drops the stored record and the local file,
     * so the next check finds nothing.
     */
    private void onOperationFirmare() {
        if (isFirmare) {
            return;
        }
        isFirmare = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(OtherMoreActivity.this);
                builder.setMessage(R.string.upgrade_firmware_tip);
                builder.setTitle(R.string.message);
                builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateFirmare();
                        isFirmare = false;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteFirmware();
                        isFirmare = false;
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * The request's outcome is reduced to one status value that starts at 0. onSuccess fills it
     * with optInt, which also gives 0 when the "status" key is missing. A failed request or an
     * unreadable body keeps 0, which ends in the generic error toast.
     */
    private void updateFirmare() {
        try {

            HttpConnection.upFirmware(this, new AsyncHttpResponseHandler() {
                int status = 0;

                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog(getString(R.string.upgrade_firmware_start));
                    MyLog.d(TAG, "upFirmWare onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "upFirmWare onSuccess response" + response);
                    try {
                        JSONObject object = new JSONObject(response);
                        status = object.optInt("status", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "upFirmWare onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    // Status 1 shows the version message and deletes the stored firmware. Status 2
                    // deletes it and offers to close the screen. For -1, -2 and -3 the firmware
                    // record is kept and a specific toast is shown. Any other value shows the
                    // generic error. The progress dialog is hidden in every case.
                    switch (status) {
                        case 1:
                            AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_version);
                            deleteFirmware();// 删除固件升级信息
                            break;
                        case 2:
                            deleteFirmware();// 删除固件升级信息
                            onExit(getString(R.string.upgrade_firmware_exit_tip));
                            break;
                        case -1:
                            AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_package);
                            break;
                        case -2:
                            AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_package_error);
                            break;
                        case -3:
                            AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_check);
                            break;
                        default:
                            AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_error);
                            break;
                    }
                    hideProgressDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs through mHandler. It reads the current product and, if it has a type, removes that
     * type's database row and the local file at its stored path. The path is read before the row
     * is deleted, because afterwards it could no longer be looked up. The DAO is closed in
     * finally, even after an exception.
     */
    private void deleteFirmware() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
                if (info == null || info.type == null) {
                    return;
                }
                ProductInfoDao dao = null;
                try {
                    dao = new ProductInfoDao(getApplication());
                    String url = dao.getUrl(info.type);
                    dao.delete(info.type);
                    if (url != null) {
                        File f = new File(url);
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                    }
                    MyLog.i(TAG, "deleteFirmware >> success");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dao != null) {
                        dao.closeDb();
                    }
                }
            }
        });
    }

    /**
     * Depth-first delete over SMB: a directory's children are removed before the directory itself.
     * A null or missing file is logged and skipped. Each call catches its own exceptions, so a
     * failing child does not stop the loop over its siblings.
     */
    private void deleteFile(SmbFile file) {
        try {
            if (file == null || !file.exists()) {
                MyLog.e(TAG, "DeleteFile: null parameter");
                return;
            }
            if (file.isDirectory()) {
                SmbFile[] files = file.listFiles();
                for (SmbFile temp : files) {
                    deleteFile(temp);
                }
            }
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.v(TAG, "DeleteFile Error >>> " + e.getMessage());
        }
    }

    /**
     * Returns the firmware path stored for the current product's type. The result is null when
     * there is no current product, the product has no type, or the lookup throws. The DAO is
     * closed in finally either way.
     */
    private String getFirmware() {
        ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
        if (info == null || info.type == null) {
            return null;
        }
        ProductInfoDao dao = null;
        String url = null;
        try {
            dao = new ProductInfoDao(getApplication());
            url = dao.getUrl(info.type);
            MyLog.i(TAG, "getFirmwareUrl >> url: " + url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dao != null) {
                dao.closeDb();
            }
        }
        return url;
    }

    /**
     * Without a TF card present, a centered toast is shown and no request is sent. Otherwise the
     * progress dialog opens in onStart and stays up until onFinish, or until checkMountStatus,
     * decides the outcome.
     */
    private void setCardwork(final int switchStatus) {
        MyLog.d(TAG, "switchStatus = " + switchStatus + "   isTfcard = " + MyMainActivity.getGlobalConfig().isTfcard + " existTfcard =" + MyMainActivity.getGlobalConfig().existTfcard);
        MyLog.d(TAG, "SET_CARDWORK_URL = " + GlobalConsts.Firmware.SET_CARDWORK_URL);

        if (!MyMainActivity.getGlobalConfig().existTfcard) {//没存在TF
            AndroidUtils.showCenterToast(getApplicationContext(), R.string.enable_sd_card);
            return;
        }
        try {

            HttpConnection.setCardwork(this, switchStatus, new AsyncHttpResponseHandler() {
                boolean isSuccess = false;

                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog(R.string.switching);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "setCardwork onSuccess response = " + response);
                    // Only a "status" of exactly 0 counts as success. A missing key makes getInt
                    // throw, which is caught, so the switch is treated as failed.
                    try {
                        JSONObject object = new JSONObject(response);
                        int status = object.getInt("status");
                        if (status == 0) {// 成功
                            isSuccess = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "setCardwork onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "setCardwork onFinish");
                    // Mode 1 needs no mount check: it waits 2000 ms off the UI thread's queue, then
                    // switches. Mode 0 hands the progress dialog to checkMountStatus, which hides
                    // it once the device reports a successful mount.
                    if (isSuccess) {
                        if (switchStatus == 1) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    onSwitchMode(1);
                                }
                            }, 2000);
                        } else {
                            checkMountStatus();
                        }
                    } else {
                        hideProgressDialog();
                        showToast(R.string.switch_fail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each poll builds a new handler with its own isSuccess set to false, so a failed attempt does
     * not carry over into the next one. If issuing the request throws, the exception is logged and
     * no further poll is scheduled.
     */
    private void checkMountStatus() {
        try {
            HttpConnection.getMountStatus(this, new AsyncHttpResponseHandler() {
                private boolean isSuccess = false;

                @Override
                public void onStart() {
                    MyLog.d(TAG, "getMountStatus onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "getMountStatus onSuccess response : " + response);
                    try {
                        // As in setCardwork, only "status" 0 is success; a body without that key
                        // throws inside the try and leads to another poll.
                        JSONObject object = new JSONObject(response);
                        int status = object.getInt("status");
                        if (status == 0) {// 成功
                            isSuccess = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getMountStatus onFailure, statusCode : " + statusCode + " " + error.getMessage());
                }

                // Runs after success and after failure. A missing or non-zero "status" polls again
                // after 2000 ms. There is no retry limit, so the mode switch to 0
                // and the screen close happen only once the device reports status 0.
                @Override
                public void onFinish() {
                    if (isSuccess) {
                        hideProgressDialog();
                        onSwitchMode(0);
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkMountStatus();
                            }
                        }, 2000);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "getMountStatus exception " + e.getMessage());
        }
    }

    /**
     * Applies the new work mode to the shared global config before finishing, so the screens that
     * resume afterwards read the switched mode.
     */
    private void onSwitchMode(int workMode) {
        MyMainActivity.getGlobalConfig().switchMode(workMode);
        finish();
    }

    public void onCheckUpgrade(View v) {
    }

}
