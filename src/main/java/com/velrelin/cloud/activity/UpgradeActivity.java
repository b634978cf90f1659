/*
 * Runs a transparent, screen-on activity that checks for app and device-firmware updates,
 * downloads them and offers to install them. On start it makes sure Wi-Fi is up and probes
 * internet reachability on a background thread. Success posts CHECK_UPGRADE to the main-thread
 * handler; failure posts NETWORK_ERROR, which lists the available Wi-Fi networks and tries them in
 * turn, or the one the user taps, until the probe passes. CHECK_UPGRADE starts worker threads that
 * fetch version JSON and, when an update applies, download the APK and the firmware into a
 * download folder on external storage, reporting progress and outcome back through the handler.
 * Once the started downloads reach 100%, the APK goes to the package installer and cancelRunnable
 * reconnects to the saved SSID, copies the firmware to an SMB share and asks the user to apply it.
 * The fields isCancel, autoConnection and connectNetwork are shared between the UI thread and the
 * workers and decide when retries stop.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.cloud.R;
import com.velrelin.cloud.dao.ProductInfoDao;
import com.velrelin.cloud.http.HttpConnection;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ProductInfo;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.util.DownloadUtils;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.value.AppInfo;
import com.velrelin.cloud.wifi.Wifi;
import com.velrelin.cloud.wifi.WifiHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UpgradeActivity extends Activity {

	static final String TAG = "UpgradeActivity";

	/**
	 * Message codes for handler; worker threads send these so that all UI work happens on the main
	 * thread.
	 */
	static final int NETWORK_ERROR = 102;

	static final int CHECK_UPGRADE = 103;

	static final int APP_DOWNLOAD_FAIL = 104;

	static final int APP_DOWNLOAD_SUCCESS = 105;

	static final int FIRMWARE_DOWNLOAD_FAIL = 106;

	static final int FIRMWARE_DOWNLOAD_SUCCESS = 107;

	/**
	 * Inflated once in onCreate and reused by every upgrade dialog; all view lookups in this
	 * activity go through it.
	 */
	private View dialogView;

	private AlertDialog upgradeDialog;

	private View firmwareUupgradeView;

	private ProgressBar firmwareProgressbar;

	private TextView firmwareProgresstext;

	private View appUupgradeView;

	private ProgressBar appProgressBar;

	private TextView appProgresstext;

	private TextView appVersion;

	private TextView appVersionTip;

	private TextView firmwareVersion;

	private TextView firmwareVersionTip;

	/**
	 * Set when a download of this kind starts and cleared when it fails; onDownloaded uses both
	 * flags to decide which progress bars must reach 100.
	 */
	private boolean isDownloadApp;

	private boolean isDownloadFirmware;

	private ProgressDialog progressDialog;

	/**
	 * Taken from the launching intent; when false, only the app is checked and firmware is left
	 * alone.
	 */
	private boolean upgradeFirmware = true;

	/**
	 * Set when the user leaves; the Wi-Fi runnables, the download listeners and the SMB copy loop
	 * check it so that background work stops.
	 */
	private boolean isCancel;

	/**
	 * Network being tried right now; its state field drives the row icon in the list (0 failed, 1
	 * connecting, 2 connected).
	 */
	private Wifi connectWifi;

	private WifiAdapter wifiAdapter;

	private ArrayList<Wifi> wifis;

	/**
	 * Built lazily on the first network error, so later errors keep the same position in the scan
	 * list instead of starting over.
	 */
	private SsidModel ssidModel;

	/**
	 * Main-thread dispatcher for the message codes. A download failure also clears the matching
	 * isDownload flag and re-runs onDownloaded, so the other download can still complete the
	 * process on its own.
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case APP_DOWNLOAD_FAIL:
				updateAppVersionTip(getString(R.string.upgrade_app_download_fail));
				isDownloadApp = false;
				onDownloaded();
				break;
			case APP_DOWNLOAD_SUCCESS:
				updateAppVersionTip(getString(R.string.upgrade_app_download_success));
				break;
			case FIRMWARE_DOWNLOAD_FAIL:
				updateFirmwareVersionTip(getString(R.string.upgrade_firmware_download_fail));
				isDownloadFirmware = false;
				onDownloaded();
				break;
			case FIRMWARE_DOWNLOAD_SUCCESS:
				updateFirmwareVersionTip(getString(R.string.upgrade_firmware_download_success));
				break;
			case CHECK_UPGRADE:
				onUpgrade();
				break;
			case NETWORK_ERROR:
				// No internet after the probe: show the networks and start trying them.
				showWifiList();
				break;
			}
		}

	};

	/**
	 * True while networks are tried in scan order; tapping a row switches to manual mode, which
	 * stops autoConnectRunnable and lets selectConnectRunnable run instead.
	 */
	private boolean autoConnection = true;

	/**
	 * Set once the reachability probe succeeds; later calls to checkInternetConnection then return
	 * at once, so the upgrade check starts only once.
	 */
	private boolean connectNetwork = false;

	/**
	 * Forward-only cursor over the scanned networks. next() returns the entry at index and then
	 * advances, while getCurrentWifi only peeks; both return null past the end, so with 3 entries
	 * the fourth next() returns null.
	 */
	class SsidModel {
		private ArrayList<Wifi> wifis = new ArrayList<Wifi>();
		private int index = 0;

		public SsidModel(ArrayList<Wifi> wifis) {
			this.wifis = wifis;
		}

		public Wifi next() {

			if (hasNext()) {

				Wifi wifi = wifis.get(index);

				index++;

				return wifi;

			}

			return null;
		}

		public boolean hasNext() {
			return wifis.size() > index;
		}

		public Wifi getCurrentWifi() {

			if (wifis.size() > index) {
				return wifis.get(index);

			}

			return null;
		}

		public ArrayList<Wifi> getWifis() {
			return wifis;
		}

		/**
		 * Linear search by SSID; the first match wins and -1 means no match.
		 */
		public int getNetworkId(String ssid) {

			for (Wifi wifi : wifis) {

				if (wifi.ssid.equals(ssid)) {

					return wifi.networkId;
				}
			}

			return -1;
		}

	}

	/**
	 * Connect attempts left for the current network; doConnect resets it to 5 before each new
	 * network.
	 */
	private int retryCount = 5;

	/**
	 * Polled every 5 seconds while a network is tried automatically. Each poll without Wi-Fi
	 * decrements retryCount and re-issues the connect: starting from 5, polls at 4, 3, 2 and 1
	 * reconnect, and the fifth poll reaches 0 and calls doConnect to move on. Once Wi-Fi is up it
	 * hands over to the internet probe.
	 */
	private Runnable autoConnectRunnable = new Runnable() {

		public void run() {

			// A manual selection or a cancel ends this loop.
			if (!autoConnection || isCancel) {
				return;
			}

			if (!AndroidUtils.checkWifiConnect(getApplicationContext())) {

				retryCount--;

				if (retryCount > 0) {

					connectionWifi();
					MyLog.i(TAG, "connect >>> retryCount: " + retryCount);

					handler.postDelayed(this, 5 * 1000);

				} else {

					doConnect();
				}

			} else {

				checkInternetConnection();
			}

		}
	};

	/**
	 * Manual counterpart of autoConnectRunnable: retries the tapped network every 5 seconds with
	 * no retry limit, until Wi-Fi connects or the user cancels.
	 */
	private Runnable selectConnectRunnable = new Runnable() {

		public void run() {

			// Exits unless manual mode is active.
			if (autoConnection || isCancel) {
				return;
			}

			if (!AndroidUtils.checkWifiConnect(getApplicationContext())) {

				connectionWifi();
				MyLog.i(TAG, "selectConnect >>> connectNetworkId: ");

				handler.postDelayed(this, 5 * 1000);

			} else {

				checkInternetConnection();
			}

		}
	};

	/**
	 * The window itself is fully transparent and kept awake, and all visible UI comes from
	 * dialogs; assigning flags replaces any window flags that were set before.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		layoutParams.alpha = 0;

		window.setAttributes(layoutParams);

		dialogView = LayoutInflater.from(this).inflate(R.layout.upgrade, null);

		// Defaults to true when the extra is missing.
		upgradeFirmware = getIntent().getBooleanExtra("upgradeFirmware", true);
	}

	/**
	 * Without Wi-Fi the user is warned first. Confirming still goes on to the internet probe,
	 * whose failure leads into the Wi-Fi list; cancel leaves through onBack.
	 */
	private void init() {

		if (AndroidUtils.checkWifiConnect(this)) {
			showDialog();
			checkInternetConnection();

		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.upgrade_wifi_warning_message);
			builder.setTitle(R.string.message);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							showDialog();
							checkInternetConnection();
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onBack();
						}
					});

			builder.create().show();

		}
	}

	/**
	 * init runs on every start, so coming back rebuilds the dialog; the probe itself returns early
	 * once connectNetwork is set.
	 */
	protected void onStart() {
		super.onStart();

		init();
	}

	/**
	 * Removes a pending cancelRunnable so its reconnect and firmware step do not run after the
	 * activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();

		isCancel = true;
		handler.removeCallbacks(cancelRunnable);
	}

	public void onBackPressed() {
		super.onBackPressed();
		
		isCancel = true;
		
		hideDialog();
	}

	/**
	 * Unlike onBackPressed, this queues cancelRunnable before finishing, which steers the device
	 * back to the saved SSID; the firmware copy it would start returns early because isCancel is
	 * already set.
	 */
	private void onBack() {
		
		isCancel = true;
		
		handler.post(cancelRunnable);

		hideDialog();

		finish();
	}

	/**
	 * Posted to the handler so it can be called from any thread; reuses one non-cancelable,
	 * indeterminate dialog and only changes its message.
	 */
	public void showProgressDialog(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(
								UpgradeActivity.this);
					}

					progressDialog.setMessage(message);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Also drops the reference, so the next showProgressDialog builds a fresh dialog.
	 */
	public void hideProgressDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the visibility of the checking panel 300 ms later on the main thread; callers pass
	 * View.GONE once the probe ends.
	 */
	private void updateCheckView(final int gone) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				dialogView.findViewById(R.id.checking_view).setVisibility(gone);

			}
		}, 300);
	}

	/**
	 * Replaces any open upgrade dialog. Both buttons leave through onBack; cancel also clears the
	 * stored app info and deletes the stored firmware so they are not offered again. The confirm
	 * button stays disabled until cancelRunnable has finished reconnecting.
	 */
	private void showDialog() {

		if (upgradeDialog != null) {

			hideDialog();
		}

		try {

			// A view can have only one parent, so the reused dialogView must be detached from an
			// earlier dialog before setView attaches it again.
			if (dialogView.getParent() != null) {
				((ViewGroup) dialogView.getParent()).removeView(dialogView);
			}

			upgradeDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upgrade_check_update).setView(dialogView)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							onBack();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBack();
							SharedPreferencesHelper.clearAppInfo(UpgradeActivity.this);
							deleteFirmware();
							dialog.dismiss();
						}
					}).create();

			upgradeDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

		positiveButton = upgradeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setEnabled(false);
		}
	}

	private void hideDialog() {

		if (upgradeDialog != null) {

			try {
				upgradeDialog.dismiss();

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows the scanned networks inside the upgrade dialog and starts automatic attempts. Tapping
	 * a row switches to manual mode: the previous target is marked failed, the tapped one
	 * connecting, and selectConnectRunnable starts 3 seconds later.
	 */
	private void showWifiList() {

		if (ssidModel == null) {

			ssidModel = new SsidModel(
					WifiHelper.getInstance(getApplicationContext())
							.getAvailableWifi());
		}

		ListView wifiListView = (ListView) dialogView
				.findViewById(R.id.wifi_listview);

		wifiListView.setVisibility(View.VISIBLE);

		// The model and the adapter share this list, so state changes on its entries show up after
		// notifyDataSetChanged.
		wifis = ssidModel.getWifis();

		wifiAdapter = new WifiAdapter(this, wifis);
		wifiListView.setAdapter(wifiAdapter);

		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {

				autoConnection = false;

				if (connectWifi != null) {
					connectWifi.state = 0;
				}

				updateAdapter();

				connectWifi = wifis.get(position);
				connectWifi.state = 1;

				updateAdapter();

				handler.postDelayed(selectConnectRunnable, 3 * 1000);
			}
		});

		doConnect();

	}

	/**
	 * Each row shows the SSID, a spinner while state is 1, and a fail or success icon for state 0
	 * or 2; row views are recycled through ItemHolder tags.
	 */
	class WifiAdapter extends BaseAdapter {

		private ArrayList<Wifi> wifis = new ArrayList<Wifi>();
		private Context context;

		public WifiAdapter(Context context, ArrayList<Wifi> wifis) {
			this.context = context;
			this.wifis = wifis;
		}

		public int getCount() {
			return wifis.size();
		}

		public Object getItem(int position) {
			return wifis.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.connect_wifi_item, null);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);

			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			Wifi wifi = (Wifi) getItem(position);

			// state 0: failed, 1: connecting, 2: connected
			holder.load.setVisibility(wifi.state == 1 ? View.VISIBLE
					: View.GONE);
			holder.wifiText.setText(wifi.ssid);

			if (wifi.state == 0) {
				holder.wifiState.setVisibility(View.VISIBLE);
				holder.wifiState.setImageResource(R.drawable.connect_fail);

			} else if (wifi.state == 2) {

				holder.wifiState.setVisibility(View.VISIBLE);
				holder.wifiState.setImageResource(R.drawable.connect_success);

			} else {
				holder.wifiState.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ItemHolder {
			private ProgressBar load;
			private TextView wifiText;
			private ImageView wifiState;

			public ItemHolder(View v) {
				load = (ProgressBar) v.findViewById(R.id.wifi_loading);
				wifiText = (TextView) v.findViewById(R.id.wifi_text);
				wifiState = (ImageView) v.findViewById(R.id.wifi_state_view);
			}
		}
	}

	/**
	 * Called on the first network error and whenever a network runs out of retries; in manual mode
	 * it only resets the counter.
	 */
	private void doConnect() {

		retryCount = 5;

		if (autoConnection) {

			connectionNextWifi();
		}

	}

	/**
	 * Walks the scan list, skipping the SSID stored as current and any network whose connect
	 * request is refused, recursing until one is accepted or the list ends. An accepted network is
	 * marked connecting and autoConnectRunnable checks it 3 seconds later; reaching the end stops
	 * automatic attempts.
	 */
	private void connectionNextWifi() {

		MyLog.i(TAG, "connectionNextWifi>>>");

		Wifi curWifi = null;

		curWifi = ssidModel.next();

		if (curWifi == null) {

			return;
		}

		String savedSsid = SharedPreferencesHelper.getCurrentSsid(this);

		if (!curWifi.ssid.equals(savedSsid)) {

			if (connectWifi != null) {
				// The previous target is shown as failed before the next one is tried.
				connectWifi.state = 0;
			}

			connectWifi = curWifi;

			if (connectionWifi()) {

				connectWifi.state = 1;

				updateAdapter();

				handler.postDelayed(autoConnectRunnable, 3 * 1000);

			} else {
				connectionNextWifi();
			}

		} else {
			connectionNextWifi();
		}

	}

	/**
	 * False when no network is selected; otherwise whatever WifiHelper returns for joining by
	 * network id.
	 */
	private boolean connectionWifi() {

		if (connectWifi == null) {
			return false;
		}

		return WifiHelper.getInstance(UpgradeActivity.this).connectionWifi(
				connectWifi.networkId);
	}

	/**
	 * Refreshes the list on the UI thread; nothing happens until both a target network and the
	 * list exist.
	 */
	private void updateAdapter() {

		runOnUiThread(new Runnable() {

			public void run() {

				if (connectWifi != null && wifis != null) {

					int index = wifis.indexOf(connectWifi);

					if (index != -1) {

						wifis.set(index, connectWifi);
					}

					wifiAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Starts the APK download, then reveals its progress section. Progress updates reach the bar
	 * through handler.post on this same main thread, so they run only after this runnable has
	 * looked up the progress views.
	 */
	private void onUpgradeApp(final String url, final String versionName,
			final int versionCode) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AppDownload(url, versionName, versionCode).download();

				appUupgradeView = dialogView.findViewById(R.id.app_upgrade_view);
				appVersion = (TextView) dialogView.findViewById(R.id.app_version);
				appVersionTip = (TextView) dialogView.findViewById(R.id.app_version_tip);
				appProgressBar = (ProgressBar) dialogView.findViewById(R.id.app_upgrade_progressbar);
				appProgresstext = (TextView) dialogView.findViewById(R.id.app_upgrade_progresstext);
				appUupgradeView.setVisibility(View.VISIBLE);
				
				updateAppVersion();
				
				// onDownloaded counts the app download only while this flag is set.
				isDownloadApp = true;

			}
		});

	}

	/**
	 * Looks up the tip view lazily, for example when the check fails before onUpgradeApp ran, and
	 * makes it visible on that first lookup.
	 */
	private void updateAppVersionTip(final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (appVersionTip == null) {
					appVersionTip = (TextView) dialogView.findViewById(R.id.app_version_tip);
					appVersionTip.setVisibility(View.VISIBLE);
				}
				appVersionTip.setText(message);

			}
		});
	}

	private void updateAppVersion() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (appVersion == null) {
					appVersion = (TextView) dialogView.findViewById(R.id.app_version);
				}
				appVersion.setVisibility(View.VISIBLE);
				appVersion.setText(R.string.upgrade_download_apps);
			}
		});
		
	}

	/**
	 * Runs on the main thread through handler; relies on onUpgradeApp having looked up the
	 * progress views.
	 */
	private void updateAppProcess(final int progress) {

		handler.post(new Runnable() {
			@Override
			public void run() {

				appProgressBar.setProgress(progress);
				appProgresstext.setText(progress + "%");

			}
		});

	}

	private void updateFirmwareVersion() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (firmwareVersion == null) {
					firmwareVersion = (TextView) dialogView.findViewById(R.id.firmware_version);
					firmwareVersion.setVisibility(View.VISIBLE);
				}
				firmwareVersion.setText(R.string.upgrade_download_firmware);
			}
		});
		
	}

	private void updateFirmwareVersionTip(final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (firmwareVersionTip == null) {
					firmwareVersionTip = (TextView) dialogView.findViewById(R.id.firmware_version_tip);
					firmwareVersionTip.setVisibility(View.VISIBLE);
				}
				firmwareVersionTip.setText(message);

			}
		});
	}

	/**
	 * Firmware counterpart of onUpgradeApp: starts the download, reveals the progress section and
	 * marks the firmware download as started.
	 */
	private void onUpgradeFirmware(final String url) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new FirmwareDownload(url).download();

				firmwareUupgradeView = dialogView.findViewById(R.id.firmware_upgrade_view);
				firmwareProgressbar = (ProgressBar) dialogView.findViewById(R.id.firmware_upgrade_progressbar);
				firmwareProgresstext = (TextView) dialogView.findViewById(R.id.firmware_upgrade_progresstext);
				
				firmwareUupgradeView.setVisibility(View.VISIBLE);
				
				updateFirmwareVersion();
				
				isDownloadFirmware = true;

			}
		});

	}

	private void updateFirmwareProcess(final int progress) {

		handler.post(new Runnable() {
			@Override
			public void run() {

				firmwareProgressbar.setProgress(progress);
				firmwareProgresstext.setText(progress + "%");

			}
		});

	}

	/**
	 * Saves firmware into a download folder on primary external storage or, when that is not
	 * ready, on the first external card path, naming the file after the last URL path segment. A
	 * copy with that name is deleted before the worker thread starts, so the thread normally
	 * downloads afresh.
	 */
	class FirmwareDownload {

		private String mDownloadPath = "/download";
		private File destDir = null;
		private File destFile = null;
		private String downloadUrl = null;

		public FirmwareDownload(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		public void download() {

			if (AndroidUtils.isSDCardReady()) {

				destDir = new File(Environment.getExternalStorageDirectory()
						.getPath() + mDownloadPath);

				if (destDir.exists()) { // delete before file

					File beforeFile = new File(destDir.getPath() + File.separator + getFileNameFromUrl());

					if (beforeFile.exists() && beforeFile.isFile()) {

						beforeFile.delete();
					}
				}

			} else {

				String[] extSDCardPaths = AndroidUtils.getExtSDCardPaths();

				if (extSDCardPaths != null && extSDCardPaths.length > 0) {

					String extSDCardPath = extSDCardPaths[0];

					destDir = new File(extSDCardPath + mDownloadPath);

					if (destDir.exists()) { // delete before file

						File beforeFile = new File(destDir.getPath()
								+ File.separator + getFileNameFromUrl());

						if (beforeFile.exists() && beforeFile.isFile()) {

							beforeFile.delete();
						}
					}

				} else {
					// No storage location available: nothing is started.
					return;
				}
			}

			new FirmwareUpgradeThread().start();
		}

		/**
		 * Creates the folder when needed, sending FIRMWARE_DOWNLOAD_FAIL if that fails, then
		 * either reuses an existing file or downloads it, reporting through downloadListener; a
		 * download exception also sends FIRMWARE_DOWNLOAD_FAIL.
		 */
		class FirmwareUpgradeThread extends Thread {

			public void run() {

				if (destDir == null && AndroidUtils.isSDCardReady()) {
					destDir = new File(Environment.getExternalStorageDirectory()
							.getPath() + mDownloadPath);
				}

				if (!destDir.exists()) {
					if (!destDir.mkdirs()) {

						handler.sendEmptyMessage(FIRMWARE_DOWNLOAD_FAIL);
						return;
					}
				}

				destFile = new File(destDir.getPath() + File.separator
						+ getFileNameFromUrl());

				// An existing file is recorded as the firmware path at once, without downloading.
				if (destFile.exists() && destFile.isFile()) {
					updateFirmware(destFile.getPath());

				} else {
					try {
						DownloadUtils.download(downloadUrl, destFile, false, downloadListener);
					} catch (Exception e) {
						handler.sendEmptyMessage(FIRMWARE_DOWNLOAD_FAIL);
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Progress feeds the firmware bar, completion reports success and records the file, and
		 * isCancel lets DownloadUtils stop when the user leaves.
		 */
		private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {

			public void downloading(int progress) {

				updateFirmwareProcess(progress);
			}

			public void downloaded() {

				if (destFile.exists() && destFile.isFile()) {

					handler.sendEmptyMessage(FIRMWARE_DOWNLOAD_SUCCESS);
					updateFirmware(destFile.getPath());
				}

			}

			public boolean isCancel() {

				return isCancel;
			}
		};

		/**
		 * Stores the file path under the current product's type in ProductInfoDao, where
		 * getFirmware reads it later, then lets onDownloaded check whether every download is done;
		 * the database is closed even if storing fails.
		 */
		private void updateFirmware(final String filePath) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					ProductInfo productInfo = SharedPreferencesHelper
							.getCurrentProduct(getApplication());

					ProductInfoDao dao = null;

					try {

						dao = new ProductInfoDao(getApplication());
						dao.storeUrl(productInfo.type, filePath);

						MyLog.i(TAG, "storeUrl >> success");

					} catch (Exception e) {
						e.printStackTrace();
					} finally {

						if (dao != null) {

							dao.closeDb();
						}
					}

					onDownloaded();
				}
			});
		}

		/**
		 * Text after the last '/', so a/b/fw.bin gives fw.bin; the whole URL is used when it has
		 * no slash.
		 */
		private String getFileNameFromUrl() {

			int start = downloadUrl.lastIndexOf('/');

			if (start != -1) {
				return downloadUrl.substring(start + 1);

			}

			return downloadUrl;
		}
	}

	/**
	 * Same flow as FirmwareDownload for the APK, but the file name is the URL-encoded download
	 * URL, so each distinct URL gets its own file. On completion the version name, code and path
	 * are saved as AppInfo for checkAppUpgrade.
	 */
	class AppDownload {

		private String mDownloadPath = "/download";
		private File destDir = null;
		private File destFile = null;
		private String downloadUrl = null;
		private int versionCode;
		private String versionName;

		public AppDownload(String downloadUrl, String versionName,
				int versionCode) {

			this.downloadUrl = downloadUrl;
			this.versionName = versionName;
			this.versionCode = versionCode;
		}

		public void download() {

			if (AndroidUtils.isSDCardReady()) {

				destDir = new File(Environment.getExternalStorageDirectory()
						.getPath() + mDownloadPath);

				if (destDir.exists()) { // delete before file

					File beforeFile = new File(destDir.getPath()
							+ File.separator + URLEncoder.encode(downloadUrl));

					if (beforeFile.exists() && beforeFile.isFile()) {

						beforeFile.delete();
					}
				}

			} else {

				String[] extSDCardPaths = AndroidUtils.getExtSDCardPaths();

				if (extSDCardPaths != null && extSDCardPaths.length > 0) {

					String extSDCardPath = extSDCardPaths[0];

					destDir = new File(extSDCardPath + mDownloadPath);

					if (destDir.exists()) { // delete before file

						File beforeFile = new File(destDir.getPath()
								+ File.separator + URLEncoder.encode(downloadUrl));

						if (beforeFile.exists() && beforeFile.isFile()) {

							beforeFile.delete();
						}
					}

				} else {
					return;
				}
			}

			new AppUpgradeThread().start();
		}

		class AppUpgradeThread extends Thread {

			public void run() {

				if (destDir == null && AndroidUtils.isSDCardReady()) {
					destDir = new File(Environment.getExternalStorageDirectory().getPath() + mDownloadPath);
				}

				if (!destDir.exists()) {
					if (!destDir.mkdirs()) {

						handler.sendEmptyMessage(APP_DOWNLOAD_FAIL);
						return;
					}
				}

				// URL encoding turns every '/' into %2F, so the whole URL fits into one file name
				// inside destDir.
				destFile = new File(destDir.getPath() + File.separator + URLEncoder.encode(downloadUrl));

				if (destFile.exists() && destFile.isFile()) {

					storeAppInfo(destFile);

				} else {

					try {
						DownloadUtils.download(downloadUrl, destFile, false, downloadListener);
					} catch (Exception e) {
						handler.sendEmptyMessage(APP_DOWNLOAD_FAIL);
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Null is ignored. Saves the path with the version reported by the server, which
		 * checkAppUpgrade later compares with the installed version.
		 */
		private void storeAppInfo(File apkFile) {

			if (apkFile == null) {
				return;
			}

			AppInfo appInfo = new AppInfo();

			appInfo.url = apkFile.getPath();
			appInfo.versionCode = versionCode;
			appInfo.versionName = versionName;

			SharedPreferencesHelper.storeAppInfo(getApplication(), appInfo);

			onDownloaded();
		}

		private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {

			public void downloading(int progress) {

				updateAppProcess(progress);
			}

			public void downloaded() {

				if (destFile.exists() && destFile.isFile()) {

					handler.sendEmptyMessage(APP_DOWNLOAD_SUCCESS);
					storeAppInfo(destFile);
				}

			}

			public boolean isCancel() {

				return isCancel;
			}
		};
	}



	/**
	 * Fetches version JSON for the device class, tablet or phone, with versionCode, versionName
	 * and url. A versionCode above the installed one starts the download; otherwise the tip
	 * reports the latest version. Any failure in the request or parsing, including a missing
	 * field, shows the no-link tip, and the client is shut down in every case.
	 */
	class UpgradeAppThread extends Thread {
		public void run() {

			StringBuilder respData = new StringBuilder();

			HttpClient client = new DefaultHttpClient();

			try {

				String upUrl = AndroidUtils.isTablet(getApplicationContext()) ? "pad" : "phone";
				String url = "" + upUrl;

				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = in.readLine();

				while (line != null) {

					respData.append(line);
					line = in.readLine();
				}

				in.close();

				JSONObject json = new JSONObject(respData.toString());

				int versionCode = json.getInt("versionCode");
				final String versionName = json.getString("versionName");
				String url_ = json.getString("url");

				// Equal version codes count as up to date.
				if (versionCode > AndroidUtils.getVersionCode(getApplicationContext())) {

					onUpgradeApp(url_, versionName, versionCode);

				} else {

					updateAppVersion();
					updateAppVersionTip(getString(R.string.upgrade_app_last_version));
				}

			} catch (Exception e) {
				e.printStackTrace();

				updateAppVersion();
				updateAppVersionTip(getString(R.string.upgrade_app_not_link));
			} finally {
				client.getConnectionManager().shutdown();
			}

		}

	}

	/**
	 * Asks for firmware info for the current product type. The download starts only when the
	 * reply's deviceType equals that type exactly; a missing or different deviceType shows the
	 * latest-version tip. A missing url or any request error shows the no-link tip.
	 */
	class UpgradeFirmwareThread extends Thread {
		public void run() {

			StringBuilder respData = new StringBuilder();

			HttpClient client = new DefaultHttpClient();

			try {

				ProductInfo productInfo = SharedPreferencesHelper.getCurrentProduct(getApplication());

				HttpGet get = new HttpGet("&device=" + productInfo.type);
				HttpResponse response = client.execute(get);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));

				String line = in.readLine();

				while (line != null) {

					respData.append(line);
					line = in.readLine();
				}

				in.close();

				JSONObject json = new JSONObject(respData.toString());

				String deviceType = json.optString("deviceType", null);
				String versionName = json.optString("versionName", "0.0.0");
				String url_ = json.getString("url");

				if (deviceType != null && deviceType.equals(productInfo.type)) {

					onUpgradeFirmware(url_);

				} else {

					updateFirmwareVersion();
					updateFirmwareVersionTip(getString(R.string.upgrade_firmware_last_version));
				}

			} catch (Exception e) {
				e.printStackTrace();

				updateFirmwareVersion();
				updateFirmwareVersionTip(getString(R.string.upgrade_firmware_no_link));
			} finally {
				client.getConnectionManager().shutdown();
			}

		}

	}

	/**
	 * Marks the connected network in the list and starts the app check, plus the firmware check
	 * when requested; both threads run at the same time and report separately.
	 */
	private void onUpgrade() {

		MyLog.i(TAG, "====onUpgrade====");

		if (connectWifi != null) {
			connectWifi.state = 2;
			updateAdapter();
		}

		new UpgradeAppThread().start();

		if (upgradeFirmware) {
			new UpgradeFirmwareThread().start();
		}
	}

	/**
	 * Decides on the UI thread whether every started download is finished: with both started, both
	 * bars must read 100; with one, that one must. For example, app at 100 and firmware at 40
	 * gives false, but after the firmware fails its flag is cleared and the app alone decides.
	 * When finished, cancelRunnable runs 300 ms later and the APK install is offered.
	 */
	private void onDownloaded() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				boolean downloaded = false;

				if (isDownloadFirmware && isDownloadApp) {

					if (firmwareProgressbar.getProgress() == 100
							&& appProgressBar.getProgress() == 100) {

						downloaded = true;
					}

				} else {

					if ((isDownloadApp && appProgressBar.getProgress() == 100)
							|| (isDownloadFirmware && firmwareProgressbar.getProgress() == 100)) {

						downloaded = true;
					}
				}

				if (downloaded) {
					handler.postDelayed(cancelRunnable, 300);
					checkUpgrade();
				}
			}
		});

	}

	/**
	 * Opens the installer only when a stored APK is newer than the installed app and parses as a
	 * package.
	 */
	private void checkUpgrade() {

		runOnUiThread(new Runnable() {

			public void run() {

				File apkPath = checkAppUpgrade();

				if (apkPath != null) {
					install(apkPath);
				}

			}
		});

	}

	/**
	 * Confirm button of the upgrade dialog; disabled in showDialog and enabled by cancelRunnable
	 * once the device is back on the saved network.
	 */
	private Button positiveButton;
	/**
	 * Returns to the Wi-Fi network saved as current before the firmware step: while the current
	 * SSID differs from a non-empty saved one, it asks to join it and checks again every 3
	 * seconds. Once there, the SMB copy runs on a new thread because it does network I/O, and the
	 * confirm button is enabled.
	 */
	private Runnable cancelRunnable = new Runnable() {

		public void run() {

			String savedSsid = SharedPreferencesHelper.getCurrentSsid(UpgradeActivity.this);

			if (!savedSsid.equals("") && !savedSsid.equals(WifiHelper.getInstance(UpgradeActivity.this).getCurrentSsid())) {

				WifiHelper.getInstance(UpgradeActivity.this).connectionWifi(savedSsid);

				handler.postDelayed(this, 3 * 1000);

			} else {

				new Thread(new Runnable() {
					public void run() {
						checkFirmwareUpgrade();
					}
				}).start();

				if (positiveButton != null) {
					positiveButton.setEnabled(true);
				}
			}

		}
	};

	/**
	 * Keeps a second firmware prompt from opening while one is shown; either prompt button resets
	 * it.
	 */
	private boolean isFirmare = false;

	/**
	 * Copies the stored firmware file to the update folder on the SMB share. The folder is first
	 * deleted recursively and recreated, clearing older files; the apply prompt follows a
	 * completed copy, or comes at once if the target file still exists. Returns quietly when
	 * cancelled, when no path is stored, when the file is gone, or on an I/O error.
	 */
	private void checkFirmwareUpgrade() {

		if (isCancel) {
			return;
		}

		String firmwareUrl = getFirmware();

		if (firmwareUrl == null) {

			return;
		}

		File file = new File(firmwareUrl);

		if (!file.exists()) {

			return;
		}

		InputStream is = null;
		OutputStream os = null;

		try {

			String updatePath = GlobalConsts.Firmware.UPDATE_PATH;

			deleteFile(SmbBuilder.getSmbFile(updatePath));

			SmbFile updatePathSmbFile = SmbBuilder.getSmbFile(updatePath);

			if (!updatePathSmbFile.exists()) {

				updatePathSmbFile.mkdirs();
			}

			SmbFile smbFile = SmbBuilder.getSmbFile(StringUtils.makePath(
					updatePath, StringUtils.getNameFromFilepath(firmwareUrl)));

			if (smbFile.exists()) {

				onOperationFirmare();
				return;
			}

			is = new BufferedInputStream(new FileInputStream(firmwareUrl));
			os = new BufferedOutputStream(new SmbFileOutputStream(smbFile));

			// Copies in 64 KiB chunks so a cancel takes effect between chunks; onOperationFirmare
			// then shows nothing because isCancel is set.
			byte buf[] = new byte[64 * 1024];

			while (true) {

				int numread = is.read(buf, 0, buf.length);

				if (numread == -1) {
					break;
				}

				if (isCancel) {
					break;
				}

				os.write(buf, 0, numread);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {

			try {
				if (is != null) {

					is.close();
				}

				if (os != null) {

					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		onOperationFirmare();

	}

	/**
	 * Shows the apply prompt once, on the main thread. Confirm sends the request through
	 * updateFirmare; cancel deletes the local firmware and its record.
	 */
	private void onOperationFirmare() {

		if (!isFirmare && !isCancel) {

			isFirmare = true;

			handler.post(new Runnable() {

				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							UpgradeActivity.this);
					builder.setMessage(R.string.upgrade_firmware_tip);
					builder.setTitle(R.string.message);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									updateFirmare();
									isFirmare = false;
								}
							});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									deleteFirmware();
									isFirmare = false;
								}
							});

					builder.create().show();
				}
			});

		}
	}

	/**
	 * Sends the apply request; onFinish turns the JSON status into feedback. -3, -2 and -1 each
	 * show their own message, 1 shows the version message and drops the local firmware, 2 drops it
	 * and offers to exit, and anything else shows the generic error, including 0 when the reply
	 * failed or had no status.
	 */
	private void updateFirmare() {

		try {

			HttpConnection.upFirmware(this, new AsyncHttpResponseHandler() {

				int status = 0;

				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = new String(responseBody);

					MyLog.d(TAG, "upFirmWare onSuccess response" + response);

					try {
						JSONObject json = new JSONObject(response);
						status = json.optInt("status", 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onStart() {
					super.onStart();
					showProgressDialog(getString(R.string.upgrade_firmware_start));
					MyLog.d(TAG, "upFirmWare onStart");
				}

				public void onFinish() {

					switch (status) {

					case -3:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_check);

						break;

					case -2:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_package_error);
						break;

					case -1:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_package);
						break;

					case 1:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_version);
						deleteFirmware();
						break;

					case 2:
						deleteFirmware();
						onExit();
						break;

					default:

						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_error);
						break;
					}

					hideProgressDialog();
				}

				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {

					MyLog.d(TAG, "upFirmWare onFailure, statusCode:"
							+ statusCode + " " + error.getMessage());
				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Confirm finishes the activity; cancel only closes the prompt.
	 */
	private void onExit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.upgrade_firmware_exit_tip);
		builder.setTitle(R.string.message);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						finish();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Looks up the stored path for the product type, deletes the record, then the file if it still
	 * exists; does nothing without a product type. Runs through the handler, and the database is
	 * closed in every case.
	 */
	private void deleteFirmware() {

		handler.post(new Runnable() {
			public void run() {

				ProductInfo productInfo = SharedPreferencesHelper
						.getCurrentProduct(getApplication());

				ProductInfoDao dao = null;
				String url = null;

				if (productInfo == null || productInfo.type == null) {
					return;
				}

				try {

					dao = new ProductInfoDao(getApplication());

					url = dao.getUrl(productInfo.type);
					dao.delete(productInfo.type);

					if (url != null) {

						File firmwareFile = new File(url);

						if (firmwareFile != null && firmwareFile.exists()) {

							firmwareFile.delete();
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
	 * Recursive delete of an SMB file or folder: children first, then the entry itself. A missing
	 * target is logged and skipped, and an error is logged and ends only that branch.
	 */
	private void deleteFile(SmbFile smbFile) {

		try {

			if (smbFile == null || !smbFile.exists()) {

				MyLog.e(TAG, "DeleteFile: null parameter");
				return;
			}

			if (smbFile.isDirectory()) {

				for (SmbFile childFile : smbFile.listFiles()) {

					deleteFile(childFile);
				}

			}

			smbFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "DeleteFile Error >>> " + e.getMessage());
		}
	}

	/**
	 * Firmware path stored for the current product type; null when no type is set, nothing is
	 * stored or the lookup throws.
	 */
	private String getFirmware() {

		ProductInfo productInfo = SharedPreferencesHelper.getCurrentProduct(getApplication());

		ProductInfoDao dao = null;
		String url = null;

		if (productInfo == null || productInfo.type == null) {

			return null;
		}

		try {

			dao = new ProductInfoDao(getApplication());

			url = dao.getUrl(productInfo.type);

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
	 * Returns the saved APK only when its version code is above the installed one, the package
	 * manager can parse it and it is still a regular file; null otherwise.
	 */
	private File checkAppUpgrade() {

		AppInfo appInfo = SharedPreferencesHelper.getAppInfo(getApplicationContext());
		int versionCode = AndroidUtils.getVersionCode(getApplicationContext());

		if (appInfo != null && versionCode < appInfo.versionCode) {

			if (checkApkFile(appInfo.url)) {

				File apkPath = new File(appInfo.url);

				if (apkPath.exists() && apkPath.isFile()) {

					return apkPath;
				}
			}
		}

		return null;
	}

	/**
	 * A file counts as a valid APK when getPackageArchiveInfo returns info for it; a null path or
	 * an exception gives false.
	 */
	private boolean checkApkFile(String apkFilePath) {
		boolean result = false;
		if (apkFilePath == null) {
			return result;
		}
		try {
			PackageManager pManager = getPackageManager();
			PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath,
					PackageManager.GET_ACTIVITIES);
			if (pInfo != null) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Hands the file to the system package installer through a file URI, in a new task.
	 */
	private void install(File apkPath) {
		Uri uri = Uri.fromFile(apkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 检查网络
	private void checkInternetConnection() {

		// Once the device has been seen online the probe never runs again, which keeps onUpgrade
		// from starting twice.
		if (connectNetwork) {
			return;
		}

		// The probe runs on its own thread because network I/O is not allowed on the main thread.
		// Only HTTP 200 within the 3-second connect timeout counts as online; any exception counts
		// as offline. Online sends CHECK_UPGRADE; offline sends NETWORK_ERROR after 3 × 500 = 1500
		// ms, which shows the Wi-Fi list. The checking panel is hidden either way.
		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean aval = false;
				HttpURLConnection urlc = null;

				try {
					urlc = (HttpURLConnection) new URL("http://www.baidu.com/")
							.openConnection();
					urlc.setRequestMethod("GET");
					urlc.setDoOutput(true);
					urlc.setDoInput(true);
					urlc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
					urlc.setRequestProperty("Content-type", "text/html; charset=utf-8");
					urlc.setConnectTimeout(3000);
					urlc.connect();

					int code = urlc.getResponseCode();
					aval = (code == 200);

				} catch (Exception e) {
					// no connection; handled below
				} finally {

					if (urlc != null) {
						urlc.disconnect();
					}

					if (aval) {

						connectNetwork = true;

						handler.sendEmptyMessage(CHECK_UPGRADE);
						updateCheckView(View.GONE);

					} else {

						connectNetwork = false;

						handler.sendEmptyMessageDelayed(NETWORK_ERROR, 3 * 500);
						updateCheckView(View.GONE);
					}
				}
			}
		}).start();
	}

}
