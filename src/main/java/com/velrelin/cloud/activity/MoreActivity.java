/*
 * Runs the settings-and-tools screen that shows the connection from MyMainActivity's global config
 * and starts device actions over HTTP and an SMB share. Most handlers first check
 * connectedWireless and either open another activity or show an alert. A mode switch posts
 * setCardwork, then either waits two seconds or polls the mount status until it succeeds, and
 * hands the mode to the global config before finishing. The firmware path runs on a background
 * thread: it copies a locally stored package to the device's update directory, then posts a
 * confirm dialog through mHandler, and that dialog calls upFirmware. Shutdown sends turnOffPower
 * and closes the screen after a fixed delay.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.dao.ProductInfoDao;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ProductInfo;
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

public class MoreActivity extends CustomActivity {
	private static final String TAG = "MoreActivity";
	/**
	 * Set to the newest instance in initData, so other code can reach the live screen through this
	 * static field.
	 */
	public static MoreActivity INSTANCE;
	/**
	 * 更新固件
	 */
	private boolean isFirmare = false;
	/**
	 * One-shot request flag read by onResume. It is cleared before the check starts, so a later
	 * resume does not repeat the copy unless the flag is set again.
	 */
	private boolean checkUpgrade;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_more, true);
		setToolbarTitle(R.string.title_more);
	}

	@Override
	protected void initData() {
		super.initData();
		INSTANCE = this;
		Log.v(TAG, "FirmwareVersion: " + SharedPreferencesHelper.getFirmwareVersion(this));
		// Only the product types that ProduceUtils.isAppleDisk accepts lose the exit button; every
		// other type keeps it.
		if (ProduceUtils.isAppleDisk(MyMainActivity.getGlobalConfig().productType)) {
			findViewById(R.id.exit_button).setVisibility(View.GONE);
		}
		TextView tv = (TextView) findViewById(R.id.wifi_textview);
		// TextUtils.isEmpty also covers null, so a missing SSID and an empty one both show the
		// "none" string.
		if (TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
			tv.setText(R.string.internet_none);
		} else {
			tv.setText(MyMainActivity.getGlobalConfig().bridgingSSID);
		}
		// Mode views change only while connected; if neither isPcMode nor isWirelessMode holds,
		// the layout's default image and text stay.
		if (MyMainActivity.getGlobalConfig().connectedWireless) {
			ImageView modeImage = (ImageView) findViewById(R.id.mode_image);
			TextView modelLabelTextView = (TextView) findViewById(R.id.model_label_textview);
			TextView modelValTextView = (TextView) findViewById(R.id.model_val_textview);
			if (MyMainActivity.getGlobalConfig().isPcMode()) {
				modeImage.setImageResource(R.drawable.icon_usbmode);
				modelLabelTextView.setText(R.string.mode_usb_label);
				modelValTextView.setText(R.string.mode_usb_tips);
			} else if (MyMainActivity.getGlobalConfig().isWirelessMode()) {
				modeImage.setImageResource(R.drawable.icon_wifimode);
				modelLabelTextView.setText(R.string.mode_wifi_label);
				modelValTextView.setText(R.string.mode_wifi_tips);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before the check runs, so a resume during the background copy cannot
		// start a second copy.
		if (checkUpgrade) {
			checkUpgrade = false;
			checkUpgrade();
		}
	}

	public void onCheckUpgrade(View v) {
	}

	/**
	 * This device screen and the ones opened below open only while connectedWireless is true;
	 * otherwise a one-button alert says the device is unavailable.
	 */
	public void onOperationBridgingWifi(View v) {
		if (MyMainActivity.getGlobalConfig().connectedWireless) {
			IntentBuilder.startActivity(this, BridgingWifiActivity.class);
		} else {
			showMessage(getString(R.string.device_unavailable));
		}
	}

	/**
	 * The current mode picks the request: PC mode sends 0, which after success polls the mount
	 * status; wireless mode sends 1, which after success waits 2000 ms. In any other mode nothing
	 * is sent.
	 */
	public void onOperationSwitch(View v) {
		if (MyMainActivity.getGlobalConfig().connectedWireless) {
			if (MyMainActivity.getGlobalConfig().isPcMode()) {
				setCardwork(0);
			} else if (MyMainActivity.getGlobalConfig().isWirelessMode()) {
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

	public void onClean(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.clear_confirm);
		b.setTitle(R.string.message);
		b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doClean();
			}
		});

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}

	/**
	 * The cache clear is submitted to the MyMainActivity.FILE_LIST executor so disc work stays off
	 * the UI thread. An exception from either clear shows the failure toast instead of the success
	 * one.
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

	public void onAppLog(View v) {
		IntentBuilder.startActivity(this, ChangeLogActivity.class);
	}

	public void onDownloadList(View v) {
		if (MyMainActivity.getGlobalConfig().connectedWireless) {
			IntentBuilder.startActivity(this, DownloadListActivity.class);
		} else {
			showMessage(getString(R.string.device_unavailable));
		}
	}

	public void onExit(View v) {
		onSafetyShutdown();
	}

	/**
	 * Shared by the exit button (onExit(View)) and any outside caller; nothing is sent until the
	 * user confirms.
	 */
	public void onSafetyShutdown() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.safety_shutdown_confirm);
		b.setTitle(R.string.message);
		b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				processTurnOffPower();
			}
		});

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}

	/**
	 * The shutdown request is asynchronous and its callbacks only log. The screen therefore closes
	 * after a fixed 3500 ms whether or not the device answered.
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
		}, 3500L);
	}

	private void turnOffPower() {
		try {
			// The try block also covers exceptions thrown while building the request, which are
			// printed rather than passed on.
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
	 * Overload used after a firmware install reports status 2; confirming finishes the activity
	 * and cancelling leaves it open.
	 */
	private void onExit(String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		b.setTitle(R.string.message);
		b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}

	/**
	 * Single-button alert used by the connection-gated handlers; it only dismisses itself.
	 */
	private void showMessage(String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.message);
		b.setMessage(message);
		b.setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}

	private void checkUpgrade() {
		// The check copies over the share, so it runs on its own thread; its prompt is posted to
		// mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkFirmwareUpgrade();
			}
		}).start();
	}

	/**
	 * Runs on the thread started by checkUpgrade. It returns with no prompt when no firmware path
	 * is stored or the local file is missing. It also returns with no prompt when the copy throws.
	 * It prompts when the copy completes, or right away when the target already exists on the
	 * share.
	 */
	private void checkFirmwareUpgrade() {
		String firmware = getFirmware();
		if (firmware == null) {
			return;
		}
		File f = new File(firmware);
		if (f.exists()) {
			SmbFile dstFile = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				// Clear the update directory on the device, then copy the firmware there
				String updatePath = GlobalConsts.Firmware.UPDATE_PATH;
				// deleteFile logs and swallows its own errors. A file that survives the clear is
				// then found by the exists check below and treated as already copied, so no new
				// copy is made.
				deleteFile(SmbBuilder.getSmbFile(updatePath));
				SmbFile dir = SmbBuilder.getSmbFile(updatePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The target keeps the local file's name inside the update directory, e.g. a local
				// path ending in fw.bin becomes UPDATE_PATH/fw.bin.
				dstFile = SmbBuilder.getSmbFile(StringUtils.makePath(updatePath, StringUtils.getNameFromFilepath(firmware)));
				if (dstFile.exists()) {
					onOperationFirmare();
					return;
				}
				in = new BufferedInputStream(new FileInputStream(firmware));
				out = new BufferedOutputStream(new SmbFileOutputStream(dstFile));
				int count;
				// 64 * 1024 gives a 65536-byte buffer. Each loop writes only the count just read,
				// so a last read of 1000 bytes writes 1000 bytes and not stale buffer content;
				// read returns -1 at end of file.
				int len = 64 * 1024;
				byte[] buf = new byte[len];
				while ((count = in.read(buf, 0, len)) != -1) {
					out.write(buf, 0, count);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				// The input is closed before the output. If in.close throws, out.close is skipped
				// because both share one try.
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
			}
			onOperationFirmare();
		}
	}

	/**
	 * isFirmare keeps a second prompt from being queued while one is pending. It is set on the
	 * calling thread and cleared by either dialog button, so the next check can prompt again.
	 */
	private void onOperationFirmare() {
		if (isFirmare) {
			return;
		}
		isFirmare = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(MoreActivity.this);
				b.setMessage(R.string.upgrade_firmware_tip);
				b.setTitle(R.string.message);
				b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateFirmare();
						isFirmare = false;
					}
				});

				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteFirmware();
						isFirmare = false;
					}
				});
				AlertDialog ad = b.create();
				ad.show();
			}
		});
	}

	/**
	 * upFirmware's callbacks share the status field. onSuccess fills it, and onFinish, which
	 * follows either success or failure, picks the message. The status stays 0 on a failed request
	 * or an unparsable body, which leads to the generic error toast.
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
						JSONObject jsonObject = new JSONObject(response);
						// optInt returns the default 0 when "status" is absent or not numeric,
						// which sends onFinish to the default branch.
						status = jsonObject.optInt("status", 0);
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
					// Statuses 2 and 1 delete the stored firmware; 2 also offers to close the
					// screen. Statuses -1, -2 and -3 keep the file and show their own messages,
					// and any other value shows the generic error.
					switch (status) {
						case 2:
							deleteFirmware();
							onExit(getString(R.string.upgrade_firmware_exit_tip));
							break;
						case 1:
							AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_version);
							deleteFirmware();
							break;
						case -1:
							AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_package);
							break;
						case -2:
							AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_package_error);
							break;
						case -3:
							AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_check);
							break;
						default:
							AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_error);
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
	 * Delete firmware file
	 */
	private void deleteFirmware() {
		// Posted to mHandler, so callers on any thread can use it. It removes the product's
		// database row and the local package file.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ProductInfo currentProduct = SharedPreferencesHelper.getCurrentProduct(MoreActivity.this.getApplication());
				if (currentProduct == null) {
					return;
				}
				if (currentProduct.type == null) {
					return;
				}
				ProductInfoDao productInfoDao = null;
				try {
					productInfoDao = new ProductInfoDao(MoreActivity.this.getApplication());
					// The URL is read before the row is deleted, because the path to the file on
					// disk would be lost once the row is gone.
					String url = productInfoDao.getUrl(currentProduct.type);
					productInfoDao.delete(currentProduct.type);
					if (url != null) {
						File file = new File(url);
						// file is never null after new File, so only the exists check decides
						// whether delete runs.
						if (file != null && file.exists()) {
							file.delete();
						}
					}
					MyLog.i(TAG, "deleteFirmware >> success");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (productInfoDao != null) {
						productInfoDao.closeDb();
					}
				}
			}
		});
	}

	/**
	 * Deletes depth first: each child of a directory is removed before the directory itself. A
	 * null or missing file is logged and skipped. Any exception ends that branch, leaving a partly
	 * cleared tree with no error passed up.
	 */
	private void deleteFile(SmbFile file) {
		try {
			if (file == null || !file.exists()) {
				MyLog.e(TAG, "DeleteFile: null parameter");
				return;
			}
			if (file.isDirectory()) {
				SmbFile[] files = file.listFiles();
				for (SmbFile f : files) {
					deleteFile(f);
				}
			}
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "DeleteFile Error >>> " + e.getMessage());
		}
	}

	/**
	 * Returns null when no current product is stored, when its type is null or when the DB lookup
	 * throws. The DB is closed in finally on every path that opened it.
	 */
	private String getFirmware() {
		ProductInfo currentProduct = SharedPreferencesHelper.getCurrentProduct(getApplication());
		if (currentProduct == null) {
			return null;
		}
		if (currentProduct.type == null) {
			return null;
		}
		String url = null;
		ProductInfoDao productInfoDao = null;
		try {
			productInfoDao = new ProductInfoDao(getApplication());
			url = productInfoDao.getUrl(currentProduct.type);
			MyLog.i(TAG, "getFirmwareUrl >> url: " + url);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (productInfoDao != null) {
				productInfoDao.closeDb();
			}
		}
		return url;
	}

	/**
	 * When the config marks a TF card but none is present, a centered toast is shown and no
	 * request is sent.
	 */
	private void setCardwork(final int switchStatus) {
		MyLog.d(TAG, "switchStatus = " + switchStatus + "   isTfcard = " + MyMainActivity.getGlobalConfig().isTfcard + " existTfcard =" + MyMainActivity.getGlobalConfig().existTfcard);
		if (MyMainActivity.getGlobalConfig().isTfcard && !MyMainActivity.getGlobalConfig().existTfcard) {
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
					MyLog.d(TAG, "setCardwork onSuccess response" + response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						// getInt throws when "status" is absent. The catch then leaves isSuccess
						// false, so onFinish shows switch_fail.
						int status = jsonObject.getInt("status");
						if (status == 0) {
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
					// For mode 1 the progress dialog stays up 2000 ms longer before the mode
					// change. For mode 0 it stays up while checkMountStatus polls.
					if (isSuccess) {
						if (switchStatus == 1) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									hideProgressDialog();
									onSwitchMode(1);
								}
							}, 2000L);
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
	 * Polls the mount status every 2000 ms through mHandler and only stops when a response reports
	 * status 0. Failures, missing keys and non-zero statuses all schedule another attempt. For
	 * example, three failed replies mean about six seconds before the fourth request.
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
					MyLog.d(TAG, "getMountStatus onSuccess response" + response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if (status == 0) {
							isSuccess = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getMountStatus onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

				@Override
				public void onFinish() {
					if (isSuccess) {
						onSwitchMode(0);
					} else {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								checkMountStatus();
							}
						}, 2000L);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, "getMountStatus exception " + e.getMessage());
		}
	}

	/**
	 * The global config receives the new mode before this screen closes, so the screen the user
	 * returns to can see the change.
	 */
	private void onSwitchMode(int putMode) {
		MyMainActivity.getGlobalConfig().switchMode(putMode);
		finish();
	}
}
