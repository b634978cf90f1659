/*
 * Checks a server for a newer app version and, if there is one, posts a notification that starts
 * AppDownloadService. onStart launches UpgradeAppThread only when Wi-Fi is connected. The thread
 * reads the whole response into one string and parses it as a JSON object with versionCode and
 * url. It then compares versionCode with the installed version. The notification carries url as
 * the "downloadUrl" extra that AppDownloadService reads.
 */
package com.velrelin.cloud.activity.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velrelin.cloud.R;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.AndroidUtils;
import com.velrelin.cloud.wifi.WifiHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AppUpgradeService extends Service {

	static final String TAG = "AppUpgradeService";
	static final String ACTION = "com.wltx.mycloudclient.AppBaseUpgradeService";
	static final int TIME = 1000 * 20;
	/**
	 * A different id from AppDownloadService's progress notification, so the two do not replace
	 * each other.
	 */
	static final int notificationId = 1001;

	/**
	 * Static helpers that start or stop this service by explicit class.
	 */
	public static void startService(Context context) {
		context.startService(new Intent(context, AppUpgradeService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, AppUpgradeService.class));
	}

	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MyLog.i(TAG, "AppUpgradeService onStart");
		// Without Wi-Fi nothing is checked, and the service stays started.
		if (WifiHelper.getInstance(getApplicationContext()).isWifiConnected(
				getApplicationContext())) {
			new UpgradeAppThread().start();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "AppUpgradeService onDestroy");
	}

	class UpgradeAppThread extends Thread {

		@Override
		public void run() {
			StringBuilder stingBuilder = new StringBuilder();
			HttpClient client = null;
			BufferedReader reader = null;
			try {
				String urlString = "";
				client = new DefaultHttpClient();
				HttpGet get = new HttpGet(urlString);
				HttpResponse response = client.execute(get);

				reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				// Lines are joined with no separator; JSON parsing ignores the lost line breaks.
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					stingBuilder.append(s);
				}

				JSONObject object = new JSONObject(stingBuilder.toString());
				// A missing key or a non-JSON body throws, which the catch below swallows, so no
				// notification is posted.
				int versionCode = object.getInt("versionCode");
				String downloadUrl = object.getString("url");
				// The comparison is strict: a server value of 13 against an installed 12 notifies,
				// but an equal value does nothing.
				if (versionCode > AndroidUtils
						.getVersionCode(getApplicationContext())) {
					showUpgradeNotification(downloadUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, closing the reader and shutting down the
				// client's connections.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}

		}
	}

	private void showUpgradeNotification(String downloadUrl) {
		Context context = getApplicationContext();
		String notificationTitleMessage = context.getResources().getText(
				R.string.app_name).toString();
		String notificationMessage = notificationTitleMessage
				+ context.getResources().getText(R.string.app_upgrade_message)
						.toString();
		String notificationVersionMessage = notificationTitleMessage
				+ context.getResources().getText(R.string.app_upgrade_version)
						.toString();
		notificationTitleMessage = context.getResources()
				.getText(R.string.app_upgrade_click).toString()
				+ notificationTitleMessage;
		Notification notification = new Notification();
		notification.icon = R.mipmap.ic_launcher;
		notification.tickerText = notificationMessage;
		Intent intent = new Intent(context, AppDownloadService.class);
		intent.putExtra("downloadUrl", downloadUrl);
		// A tap starts AppDownloadService as a service with the URL extra rather than opening an
		// activity.
		notification.contentIntent = PendingIntent.getService(context, 0,
				intent, 0);
		notification.defaults = Notification.DEFAULT_SOUND;
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		manager.notify(notificationId, notification);
	}
}
