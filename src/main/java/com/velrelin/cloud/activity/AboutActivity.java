/*
 * Shows the app and firmware versions and runs the update flow for both. The app update is checked
 * when the row is tapped and handed to ApkUpdateManager. Firmware is checked silently on open,
 * which only sets the update icon, and again on tap, after which FirmwareUpdateManager downloads
 * it. Progress from the download, the SMB copy of the .bin and .md5 files to the device and the
 * HTTP verify request arrives as UpgradeEvent posts on EventBus, which onEventMainThread wraps
 * into messages so mHandler runs each next step on the main thread. After a successful verify, a
 * one-second countdown closes the screen.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.activity.service.ScanAllFileService;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.dialog.AlertDialog;
import com.velrelin.cloud.dialog.UpgradeLoadingDialog;
import com.velrelin.cloud.event.UpgradeEvent;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.io.FileService;
import com.velrelin.cloud.io.SmbFileServiceImpl;
import com.velrelin.cloud.listener.OnFileListener;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.FileInfo;
import com.velrelin.cloud.update.ApkUpdateManager;
import com.velrelin.cloud.update.FirmwareUpdateManager;
import com.velrelin.cloud.update.RequestDataFromWeb;
import com.velrelin.cloud.update.UpdateInfo;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.FileTools;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Setup runs in the setContentView() hook it overrides from CustomActivity; the fields below are
 * state shared by the click listener, mHandler and the SMB copy callbacks.
 */
public class AboutActivity extends CustomActivity {

    private static final String TAG = "AboutActivity";

    /**
     * Values of Message.what handled by mHandler; the first two carry an UpdateInfo in obj,
     * UPGRADE_FIRMWARE_PROGRESS carries an UpgradeEvent, and UPGRADE_FIRMWARE_TIME carries
     * nothing.
     */
    private static final int REQUEST_APP_UPDATE_FINISH = 1;
    private static final int REQUEST_FIRMWARE_UPDATE_FINISH = 2;
    private static final int UPGRADE_FIRMWARE_TIME = 3;
    private static final int UPGRADE_FIRMWARE_PROGRESS = 4;


    private ImageView ivAppUpdate = null;
    private ImageView ivFirmwareUpdate = null;
    /**
     * Installed version code, compared in showAppUpdateDialog against the server's versionCode
     * parsed as an int.
     */
    private int mCurrentVersionCode = 0;

    /**
     * Results of earlier checks; once non-null, a tap on the matching row shows the dialog from
     * them instead of sending a new request.
     */
    private UpdateInfo appUpdateInfo = null;
    private UpdateInfo firmwareUpdateInfo = null;

    /**
     * SMB folder on the device that deleteOldFile clears and copyToFirmware writes the firmware
     * pair into.
     */
    private String upgradePath = GlobalConsts.HOSTNAME + GlobalConsts.PORT + "/upgrade";

    /**
     * One dialog carries the whole firmware flow: shown when the user accepts the update, its text
     * replaced at each stage, dismissed on any failure or when the countdown ends.
     */
    private UpgradeLoadingDialog mUpgradeLoadingDialog = null;

    /**
     * Counts onFileChanged callbacks across both file transfers; reset to 0 at the start of each
     * copy.
     */
    private int copyNum = 0;
    /**
     * Seconds left in the countdown after a successful verify; set back to 90 on each
     * FIRMWARE_VERIFY_SUCCESS.
     */
    private int upgradeTime = 90;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_about, true);
        setToolbarTitle(R.string.about);
        // Registered before any update can start so UpgradeEvents reach onEventMainThread; undone
        // in onDestroy.
        EventBus.getDefault().register(this);

        // The SIM country and locale values are read only for this log line.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        MyLog.d(TAG, "countryIso = " + countryIso + " = " + getResources().getConfiguration().locale.getCountry() + " => " + Locale.getDefault().getLanguage() + "/" + Locale.getDefault().getCountry());

        // init must come first because it creates mUpgradeLoadingDialog and fileService and binds
        // ivFirmwareUpdate, which the initCheckUpdate callback can reach through
        // showFirmwareUpdateDialog; the jcifs properties are set before the SMB connection is
        // made.
        init();
        initJcifsConfig();
        initSmbConnect();
        initCheckUpdate();

    }

    /**
     * 初始化jcifs配置
     */
    private void initJcifsConfig() {
        // jcifs Config properties are process-wide, so they also apply to the SmbFile objects made
        // later in deleteOldFile and by SmbFileServiceImpl transfers; names resolve by DNS then
        // WINS, DFS is off and directory listings fetch 100 entries per request.
        Config.setProperty("jcifs.smb.lmCompatibility", "2");
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        Config.setProperty("jcifs.util.loglevel", "0");
        Config.setProperty("jcifs.resolveOrder", "DNS,WINS");
        Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
        Config.setProperty("jcifs.smb.client.listCount", "100");
    }

    /**
     * 建立smb连接，用于访问设备
     */
    private void initSmbConnect() {
        // SmbBuilder keeps the host it connected to in its static HOSTNAME, which resetSmbConnect
        // compares against.
        SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
    }

    /**
     * Reconnects only when GlobalConsts.HOSTNAME no longer matches the host of the current SMB
     * connection, so repeated resumes against the same device reuse it.
     */
    public void resetSmbConnect() {
        MyLog.d(TAG, "SmbBuilder.HOSTNAME = " + SmbBuilder.HOSTNAME + "/" + GlobalConsts.HOSTNAME);
        if (!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)) {
            SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        }
    }

    private void init() {
        mUpgradeLoadingDialog = UpgradeLoadingDialog.getInstance(this);
        // Lets the user back out of the loading dialog while the firmware flow is running.
        mUpgradeLoadingDialog.setDoCancelable(true);

        // Used by copyToFirmware for the SMB transfers.
        fileService = new SmbFileServiceImpl();

        mCurrentVersionCode = AndroidUtils.getVersionCode(this);
        ivAppUpdate = (ImageView) findViewById(R.id.iv_app_update);
        ivFirmwareUpdate = (ImageView) findViewById(R.id.iv_firmware_update);
        TextView tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
        TextView tvAppVersionRight = (TextView) findViewById(R.id.tv_app_version_right);
        tvAppVersion.setText(AndroidUtils.getVersion(this));
        tvAppVersionRight.setText(AndroidUtils.getVersion(this));
        TextView tvFirmwareVersionValue = (TextView) findViewById(R.id.tv_firmware_version_value);

        // The stored firmware version is shown, prefixed with "V", only while the device is
        // connected wirelessly; otherwise the field is blank.
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            MyLog.d(TAG, "getFirmwareVersion = " + SharedPreferencesHelper.getFirmwareVersion(this));
            tvFirmwareVersionValue.setText("V" + SharedPreferencesHelper.getFirmwareVersion(this));
        } else {
            tvFirmwareVersionValue.setText("");
        }
        RelativeLayout rlCheckUpdate = (RelativeLayout) findViewById(R.id.rl_check_update);
        RelativeLayout rlFirmwareVersion = (RelativeLayout) findViewById(R.id.rl_firmware_version);

        TextView tvPrivateTip = (TextView) findViewById(R.id.tv_private_tip);
        ImageView ivLogo = (ImageView) findViewById(R.id.iv_logo);
        if (CustomApplication.isCommon) {
            tvPrivateTip.setText("Copyright (C) 2018-2019 Orbis Devices");
            ivLogo.setImageResource(R.drawable.about_logo_common);
        } else {
            tvPrivateTip.setText("Copyright (C) 2018-2019 Tallon Devices");
            ivLogo.setImageResource(R.drawable.about_logo);
        }
        rlCheckUpdate.setOnClickListener(onClickListener);
        rlFirmwareVersion.setOnClickListener(onClickListener);
    }

    private void initCheckUpdate() {
        // Type 1 is the firmware check, the same type the firmware row uses; a failed request is
        // ignored here, and a result is posted with arg1 = 1 so only the update icon changes, with
        // no dialog or toast.
        RequestDataFromWeb.doCheckUpdate(1, new RequestDataFromWeb.IUpdateListener() {

            @Override
            public void onRequestUpdateFinish(boolean status, int updateType, UpdateInfo updateInfo) {
                if (status) {
                    // The callback's thread is not known here, so the result is handed to mHandler
                    // to touch views on the main thread.
                    Message message = new Message();
                    message.what = REQUEST_FIRMWARE_UPDATE_FINISH;
                    message.obj = updateInfo;
                    message.arg1 = 1;
                    mHandler.sendMessage(message);
                }
            }
        });

    }

    /**
     * Built with no Looper argument in a field initializer, so it binds to the thread that creates
     * the activity, the main thread; every view update in the flow goes through it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case REQUEST_APP_UPDATE_FINISH:
                    // Kept so a later tap on the row reuses this result.
                    appUpdateInfo = (UpdateInfo) msg.obj;
                    if (appUpdateInfo != null) {
                        showAppUpdateDialog();
                    }
                    break;
                case REQUEST_FIRMWARE_UPDATE_FINISH:
                    firmwareUpdateInfo = (UpdateInfo) msg.obj;
                    // arg1 == 1 marks the silent check made when the screen opens
                    boolean isInit = msg.arg1 == 1;
                    if (firmwareUpdateInfo != null) {
                        showFirmwareUpdateDialog(isInit);
                    }
                    break;
                // With upgradeTime set to 90, the first message shows "(90)", reschedules itself
                // one second later and drops the value to 89; the 91st message finds 0, dismisses
                // the dialog and finishes the activity, about 90 seconds after verify succeeded.
                case UPGRADE_FIRMWARE_TIME:
                    if (upgradeTime == 0) {
                        mUpgradeLoadingDialog.dismiss();
                        finish();
                    } else {
                        mUpgradeLoadingDialog.setMsg(getString(R.string.ui_update_validate_success) + "(" + upgradeTime + ")...");
                        mHandler.sendEmptyMessageDelayed(UPGRADE_FIRMWARE_TIME, 1000);
                    }
                    upgradeTime--;
                    break;
                case UPGRADE_FIRMWARE_PROGRESS:
                    UpgradeEvent event = (UpgradeEvent) msg.obj;
                    MyLog.d(TAG, "event.getEvent() = " + event.getEvent());
                    // The SMB delete and copy do network I/O, so they run on a new thread rather
                    // than on the main thread this handler runs on.
                    if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_DOWNLOAD_SUCCESS) {
                        mUpgradeLoadingDialog.setMsg(getString(R.string.ui_update_copy_ing));
                        new Thread() {
                            public void run() {
                                copyUpgradeFileToFirmware();
                            }
                        }.start();

                    } else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_DOWNLOAD_PROGRESS) {
                        mUpgradeLoadingDialog.setMsg(getString(R.string.ui_update_downloading) + "（" + event.getProgress() + "%）...");
                    } else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_DOWNLOAD_FAIL) {
                        mUpgradeLoadingDialog.dismiss();
                        showToast(getString(R.string.ui_update_fail));
                    } else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_COPY_SUCCESS) {
                        // The pair is now on the device, so doUpgrade asks it over HTTP to check
                        // and apply the firmware; its result comes back as a verify event.
                        mUpgradeLoadingDialog.setMsg(getString(R.string.ui_update_copy_success_to_validate));
                        doUpgrade();
                    } else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_COPY_FAIL) {
                        mUpgradeLoadingDialog.dismiss();
                        showToast(getString(R.string.ui_update_copy_fail));
                    } else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_VERIFY_SUCCESS) {
                        // Resets the countdown so it always starts from the full value, whatever
                        // an earlier run left in upgradeTime.
                        upgradeTime = 90;
                        mHandler.sendEmptyMessage(UPGRADE_FIRMWARE_TIME);
                    } else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_VERIFY_FAIL) {
                        mUpgradeLoadingDialog.dismiss();
                        showToast(getString(R.string.ui_update_validate_fail));
                    }
                    break;
                default:
                    break;
            }
        }

    };

    private void showAppUpdateDialog() {
        MyLog.d(TAG, "versionCode = " + appUpdateInfo.getVersionCode() + " mCurrentVersionCode = " + mCurrentVersionCode);
        // Compares whole version codes: a server "25" against installed 24 shows the update
        // dialog, while "24" or lower gives the already-newest toast.
        if (Integer.parseInt(appUpdateInfo.getVersionCode()) > mCurrentVersionCode) {
            new AlertDialog(this).builder().setCancelable(false).setMsg(getString(R.string.ui_about_has_update) + appUpdateInfo.getVersionName())
                    .setPositiveButton(getString(R.string.ui_update), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Downloading and installing the APK is left to ApkUpdateManager with
                            // the URL from the update info.
                            ApkUpdateManager.getInstance(AboutActivity.this, appUpdateInfo.getUrl()).Update();
                        }

                    }).setNegativeButton(getString(R.string.ui_update_later), new View.OnClickListener() {

                // No action here; appUpdateInfo stays cached, so the next tap shows this dialog
                // again without a request.
                @Override
                public void onClick(View v) {
                }

            }).show();
        } else {
            showToast(getString(R.string.ui_update_newest_tip));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On each resume while connected, the SMB connection is rebuilt if the host changed and
        // the file scan is restarted.
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            resetSmbConnect();
            scanWireless();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 5);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void scanWireless() {
        // Stops any running scan before starting a new one for the device serial and the SMB root
        // path.
        ScanAllFileService.stopService(this);
        ScanAllFileService.startService(this, MyMainActivity.getGlobalConfig().sn, SmbBuilder.getRootPath(),
                new ScanFileReceiver(new Handler()));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_check_update:
                    // The app update row responds only when isCommon is set; otherwise the tap is
                    // ignored.
                    if (!CustomApplication.isCommon) {
                        return;
                    }
                    if (appUpdateInfo != null) {
                        showAppUpdateDialog();
                    } else {
                        // The blocking progress dialog stays until the callback hides it; type 0
                        // asks for the app update rather than firmware.
                        showProgressDialog(getString(R.string.loading), false);
                        RequestDataFromWeb.doCheckUpdate(0,
                                new RequestDataFromWeb.IUpdateListener() {

                                    @Override
                                    public void onRequestUpdateFinish(
                                            boolean status, int updateType,
                                            UpdateInfo updateInfo) {
                                        hideProgressDialog();
                                        MyLog.d(TAG, "status = " + status + " updateType = " + updateType + " updateInfo = " + updateInfo);
                                        if (status) {
                                            Message message = new Message();
                                            message.what = REQUEST_APP_UPDATE_FINISH;
                                            message.obj = updateInfo;
                                            mHandler.sendMessage(message);
                                        } else {
                                            showToast(getString(R.string.ui_update_network_tip));
                                        }
                                    }
                                });
                    }
                    break;
                case R.id.rl_firmware_version:
                    // A firmware check needs a wireless connection to the device and a non-empty
                    // bridgingSSID; the first missing gives a device-unavailable dialog, the
                    // second a toast asking to connect Wi-Fi.
                    boolean isConnect = MyMainActivity.getGlobalConfig().connectedWireless;
                    if (isConnect) {
                        if (TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
                            showToast(getString(R.string.ui_update_connect_wifi_tip));
                        } else {
                            if (firmwareUpdateInfo != null) {
                                // Passing false makes the result visible: a dialog if newer,
                                // otherwise a toast.
                                showFirmwareUpdateDialog(false);
                            } else {
                                showProgressDialog(getString(R.string.loading), false);
                                RequestDataFromWeb.doCheckUpdate(1,
                                        new RequestDataFromWeb.IUpdateListener() {

                                            @Override
                                            public void onRequestUpdateFinish(boolean status, int updateType, UpdateInfo updateInfo) {
                                                hideProgressDialog();
                                                MyLog.d(TAG, "status = " + status + " updateType = " + updateType + " updateInfo = " + updateInfo);
                                                if (status) {
                                                    // arg1 stays 0, so mHandler treats this as a user
                                                    // request and shows a dialog or toast.
                                                    Message message = new Message();
                                                    message.what = REQUEST_FIRMWARE_UPDATE_FINISH;
                                                    message.obj = updateInfo;
                                                    mHandler.sendMessage(message);
                                                } else {
                                                    showToast(getString(R.string.ui_update_network_tip));
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        showMessage(getString(R.string.device_unavailable));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Sends the verify request through HttpConnection.upFirmware and turns its outcome into one
     * UpgradeEvent: AsyncHttpResponseHandler calls onFinish after both success and failure, so an
     * HTTP failure, an unparsable body or a status other than 0 all post FIRMWARE_VERIFY_FAIL. For
     * example, a body of {"status":0} posts success and {"status":1} posts failure. firmwareUrl is
     * read only for the log.
     */
    public void doUpgrade() {
        try {
            String firmwareUrl = GlobalConsts.Firmware.UP_FIRM_WARE_URL;
            MyLog.d(TAG, "checkProductInfo : " + firmwareUrl);
            HttpConnection.upFirmware(this, new AsyncHttpResponseHandler() {
                // Per-request result flag, set in onSuccess and read in onFinish.
                boolean status = false;

                @Override
                public void onStart() {
                    MyLog.d(TAG, "getProductInfo onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The body is decoded with the platform default charset before JSON parsing.
                    String result = new String(responseBody);
                    MyLog.d(TAG, "upFirmware result = " + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        // getInt throws when "status" is missing or not a number; the catch below
                        // leaves status false.
                        int resultInt = object.getInt("status");
                        if (resultInt == 0) {
                            status = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    MyLog.d(TAG, "upFirmware onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "upFirmware onFinish status = " + status);
                    if (status) {
                        EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_VERIFY_SUCCESS));
                    } else {
                        EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_VERIFY_FAIL));
                    }
                }
            });
        } catch (Exception e) {
            // Only logs; no UpgradeEvent is posted from this path.
            MyLog.e(TAG, "upFirmware Exception : " + e.getMessage());
        }
    }

    /**
     * A plain platform dialog with an alert icon and a single button that dismisses it.
     */
    private void showMessage(String message) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(R.string.message);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.confirm_know,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Compares the stored device version with the server version as three numbers, major first.
     * For example, current "1.2.9" against server "V1.3.0": the majors are equal and the minor 3
     * beats 2, so it is newer, while server "V1.2.9" ties on every part and is not. The comparison
     * is numeric, so "1.10.0" counts as newer than "1.9.0". An empty or "0.0.0" stored version
     * returns at once without touching the icon.
     */
    private void showFirmwareUpdateDialog(boolean isInit) {
        boolean hasNewVersion = true;
        String currentFirmwareVersion = SharedPreferencesHelper.getFirmwareVersion(this);
        if (TextUtils.isEmpty(currentFirmwareVersion) || "0.0.0".equals(currentFirmwareVersion)) {
            return;
        }
        if (currentFirmwareVersion != null) {
            String[] cversionNames = currentFirmwareVersion.split("\\.");
            // The server name has its "V" removed so it splits like the stored version, which is
            // kept without it.
            String[] fversionNames = firmwareUpdateInfo.getVersionName().replace("V", "").split("\\.");
            MyLog.d(TAG, "currentFirmwareVersion = " + currentFirmwareVersion + "    " + firmwareUpdateInfo.getVersionName());
            MyLog.d(TAG, "cversionNum = " + cversionNames.length + " /   " + fversionNames.length);
            // If either side does not have exactly three parts, nothing is compared and a user
            // request gets a parse-error toast.
            if (cversionNames.length == fversionNames.length && cversionNames.length == 3) {
                if (Integer.parseInt(fversionNames[0]) > Integer.parseInt(cversionNames[0])) {
                    hasNewVersion = true;
                } else if (Integer.parseInt(fversionNames[0]) == Integer.parseInt(cversionNames[0])) {
                    if (Integer.parseInt(fversionNames[1]) > Integer.parseInt(cversionNames[1])) {
                        hasNewVersion = true;
                    } else if (Integer.parseInt(fversionNames[1]) == Integer.parseInt(cversionNames[1])) {
                        if (Integer.parseInt(fversionNames[2]) > Integer.parseInt(cversionNames[2])) {
                            hasNewVersion = true;
                        } else {
                            hasNewVersion = false;
                        }
                    } else {
                        hasNewVersion = false;
                    }
                } else {
                    hasNewVersion = false;
                }
                MyLog.d(TAG, "hasNewVersion = " + hasNewVersion);
                if (hasNewVersion) {
                    // The icon shows whenever a newer version exists, even on the silent check;
                    // the dialog appears only when the user asked.
                    ivFirmwareUpdate.setVisibility(View.VISIBLE);
                    if (!isInit) {
                        new AlertDialog(this).builder().setCancelable(false).setMsg(getString(R.string.ui_about_has_update) + firmwareUpdateInfo.getVersionName())
                                .setPositiveButton(getString(R.string.ui_update), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Starts the message at 0%; FIRMWARE_DOWNLOAD_PROGRESS
                                        // events replace it as the download advances.
                                        mUpgradeLoadingDialog.setMsg(getString(R.string.ui_update_downloading) + "（0%）...");
                                        mUpgradeLoadingDialog.show();
                                        FirmwareUpdateManager.getInstance(
                                                AboutActivity.this,
                                                firmwareUpdateInfo).Update();
                                    }

                                }).setNegativeButton(getString(R.string.ui_update_later), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            }

                        }).show();
                    }
                } else {
                    // Hides the icon when the device already has this version or a newer one.
                    ivFirmwareUpdate.setVisibility(View.INVISIBLE);
                    if (!isInit) {
                        showToast(getString(R.string.ui_update_newest_tip));
                    }
                }
            } else {
                if (!isInit) {
                    showToast(getString(R.string.ui_update_analysis_error_tip));
                }
            }
        }
    }

    protected FileService fileService;

    /**
     * Runs on the thread started by mHandler. Old remote files are removed and the counter cleared
     * before the copy, and both local files must exist under FileTools.update_cache with the fixed
     * names firmware.bin and firmware.md5, or the flow ends with a toast.
     */
    private void copyUpgradeFileToFirmware() {
        deleteOldFile();
        copyNum = 0;
        File firmwareFile = new File(FileTools.update_cache + "/firmware.bin");
        File firmwareMd5 = new File(FileTools.update_cache + "/firmware.md5");
        MyLog.d(TAG, "firmwareFile = " + firmwareFile.getPath());
        MyLog.d(TAG, "firmwareMd5 = " + firmwareMd5.getPath());
        if (firmwareFile.exists() && firmwareMd5.exists()) {
            ArrayList<File> files = new ArrayList<File>();
            files.add(firmwareFile);
            files.add(firmwareMd5);
            copyToFirmware(files);
        } else {
            showToast(getString(R.string.ui_update_upgrade_fail));
        }
    }

    /**
     * Removes the previous firmware pair from the device folder before the copy; an SMB or URL
     * error is only printed, and the copy still goes ahead.
     */
    private void deleteOldFile() {
        try {
            SmbFile binSmbFile = SmbBuilder.getSmbFile(upgradePath + "/firmware.bin");
            SmbFile md5SmbFile = SmbBuilder.getSmbFile(upgradePath + "/firmware.md5");

            MyLog.d(TAG, "binFile = " + binSmbFile.getPath() + " " + binSmbFile.exists() + " / " + md5SmbFile.exists());
            if (binSmbFile.exists()) {
                binSmbFile.delete();
            }
            if (md5SmbFile.exists()) {
                md5SmbFile.delete();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param path local files to copy into the device's upgrade folder
     */
    private void copyToFirmware(ArrayList<File> path) {
        // Starts one transfer per file, each with its own listener that shares copyNum, so
        // COPY_SUCCESS is posted only once two onFileChanged calls have come in across both
        // transfers, while an onFail from either transfer posts COPY_FAIL.
        for (int i = 0; i < path.size(); i++) {
            File file = path.get(i);
            fileService.transfer(false, file.getPath(), upgradePath, new OnFileListener() {
                @Override
                public void onStart() {
                    MyLog.d(TAG, "---onStart----");
                }

                @Override
                public void onFileChanged(FileInfo item) {
                    // The pre-increment counts this callback before the comparison below, so the
                    // second file to arrive makes copyNum 2.
                    MyLog.d(TAG, "---onFileChanged----" + ++copyNum);
                    // both the .bin and the .md5 file have arrived
                    if (copyNum == 2) {
                        EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_COPY_SUCCESS));
                    }
                }

                @Override
                public void execute(String name, long count, long total) {
                }

                @Override
                public boolean onCancel() {
                    return false;
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "---onFinish----");
                }

                @Override
                public void onFail(String... msg) {
                    MyLog.d(TAG, "---onFail----");
                    EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_COPY_FAIL));
                }

                @Override
                public void onSuccess(String... msg) {
                    MyLog.d(TAG, "---onSuccess----");
                }
            });
        }
    }

    /**
     * Results arrive on the Handler passed in scanWireless, built on the main thread, and are only
     * logged; the lint suppression covers the Parcelable CREATOR that ResultReceiver subclasses
     * would otherwise be asked for.
     */
    @SuppressLint("ParcelCreator")
    class ScanFileReceiver extends ResultReceiver {

        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        public ScanFileReceiver(Handler handler) {
            super(handler);
        }


        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            MyLog.d("ScanFileReceiver", "resultCode = " + resultCode);
        }
    }

    @Subscribe
    public void onEventMainThread(UpgradeEvent event) {
        if (event != null) {
            Message message = new Message();
            message.what = UPGRADE_FIRMWARE_PROGRESS;
            message.obj = event;
            mHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the scan only when connected, the same condition under which onResume starts it;
        // EventBus is unregistered before super.onDestroy so no event reaches a destroyed
        // activity.
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            ScanAllFileService.stopService(this);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
