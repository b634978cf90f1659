/*
 * Owns one HTTPServer: the service's creation starts it and its destruction stops it. The static
 * startService and stopService set a shared flag before asking the system, so isStatus reports the
 * last request made.
 */
package com.velrelin.cloud.stream;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class HTTPService extends Service {

	private HTTPServer server;

	private static boolean status;

	public static boolean isStatus() {
		return status;
	}

	public static void startService(Context c) {
		status = true;
		c.startService(new Intent(c, HTTPService.class));
	}

	public static void stopService(Context c) {
		status = false;
		c.stopService(new Intent(c, HTTPService.class));
	}

	public HTTPService() {
		server = null;
	}

	public void onCreate() {
		super.onCreate();
		server = new HTTPServer();
		server.start();
	}

	public void onDestroy() {
		super.onDestroy();
		server.stopServer();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

}
