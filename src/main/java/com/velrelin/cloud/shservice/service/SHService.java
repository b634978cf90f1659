/*
 * Android background service that drives the session lifecycle. onStartCommand initialises the
 * LoginSp and starts each manager singleton with the application context. LoginEvent posts
 * received over EventBus then open the per-user configuration and database for the current login
 * id and tell the managers which kind of login succeeded. A logout event or the service's
 * destruction resets the managers and drops the per-user config; destruction also closes the
 * database and cancels notifications. Bound clients reach the managers through SHServiceBinder.
 */
package com.velrelin.cloud.shservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velrelin.cloud.DB.DBInterface;
import com.velrelin.cloud.DB.sp.ConfigurationSp;
import com.velrelin.cloud.DB.sp.LoginSp;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.LoginEvent;
import com.velrelin.cloud.shservice.manager.SHDeviceManager;
import com.velrelin.cloud.shservice.manager.SHGatewayManager;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.manager.SHNotificationManager;
import com.velrelin.cloud.shservice.manager.SHOtherManager;
import com.velrelin.cloud.shservice.manager.SHReconnectManager;
import com.velrelin.cloud.shservice.manager.SHSceneModeManager;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.shservice.manager.SHUserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SHService extends Service {

	private static final String TAG = SHService.class.getSimpleName();
	private SHServiceBinder binder = new SHServiceBinder();
	/**
	 * Set in onCreate and cleared in onDestroy, so the static startService and stopService reach
	 * the running copy only while one exists.
	 */
	private static SHService instance;

	/* Managers */
	private SHSocketManager socketMgr = SHSocketManager.instance();
	/**
	 * Each manager field is filled once from its instance() call, when the service object is
	 * constructed.
	 */
	private SHLoginManager loginMgr = SHLoginManager.instance();
	private SHReconnectManager reconnectMgr = SHReconnectManager.instance();
	private SHNotificationManager notificationMgr = SHNotificationManager.instance();
	private SHUserManager userMgr = SHUserManager.instance();
	private SHOtherManager otherMgr = SHOtherManager.instance();
	private SHDeviceManager deviceManager = SHDeviceManager.instance();
	private SHGatewayManager gatewayManager = SHGatewayManager.instance();
	private SHSceneModeManager sceneModeManager = SHSceneModeManager.instance();

	/* sp */
	private LoginSp loginSp = LoginSp.instance();
	/**
	 * Per-user configuration built from the login id after a login event and set to null by the
	 * logout reset, so getConfigSp returns null before the first login and after logout.
	 */
	private ConfigurationSp configSp;

	/* DB interface */
	private DBInterface dbInterface = DBInterface.instance();

	@Override
	public IBinder onBind(Intent intent) {
		MyLog.d(TAG, "SHService onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		MyLog.d(TAG, "SHService onCreate");
		super.onCreate();
		instance = this;
		// Registration lets onEvent receive LoginEvent posts until onDestroy unregisters.
		EventBus.getDefault().register(this);
	}

	/**
	 * Asks any running copy to stop before sending a new start intent built from the caller's
	 * context.
	 */
	public static void startService(Context ctx) {
		if (instance != null) {
			instance.stopSelf();
		}
		Intent it = new Intent();
		it.setClass(ctx, SHService.class);
		ctx.startService(it);
	}

	public static void stopService() {
		if (instance != null) {
			instance.stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "SHService onDestroy");
		instance = null;
		EventBus.getDefault().unregister(this);
		// Runs the same reset as a LOGIN_OUT event, before the database is closed and
		// notifications are cancelled.
		handleLoginout();
		dbInterface.close();
		SHNotificationManager.instance().cancelAllNotifications();
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(LoginEvent event) {
		// Any LoginEvent value not listed here falls to default and is ignored.
		switch (event) {
		case LOGIN_OK:
			onNormalLoginOk();
			break;
		case LOCAL_LOGIN_SUCCESS:
			onLocalLoginOk();
			break;
		case LOCAL_LOGIN_MSG_SERVICE:
			onLocalNetOk();
			break;
		case LOGIN_OUT:
			handleLoginout();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every start request, so each manager's onStartIMManager is called again on each
	 * start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.d(TAG, "SHService onStartCommand");
		Context ctx = getApplicationContext();
		loginSp.init(ctx);
		socketMgr.onStartIMManager(ctx);
		loginMgr.onStartIMManager(ctx);
		notificationMgr.onStartIMManager(ctx);
		reconnectMgr.onStartIMManager(ctx);
		userMgr.onStartIMManager(ctx);
		otherMgr.onStartIMManager(ctx);
		deviceManager.onStartIMManager(ctx);
		gatewayManager.onStartIMManager(ctx);
		sceneModeManager.onStartIMManager(ctx);
		// START_STICKY asks Android to recreate the service after its process is killed, which
		// calls this method again; the intent argument is never read here.
		return START_STICKY;
	}

	/**
	 * Handles LOGIN_OK: the login id from loginMgr selects the per-user config and database, which
	 * are opened before any manager is notified.
	 */
	private void onNormalLoginOk() {
		MyLog.d(TAG, "onLogin Successful");
		Context ctx = getApplicationContext();
		final long loginId = loginMgr.getLoginId();
		configSp = ConfigurationSp.instance(ctx, loginId);
		dbInterface.initDbHelp(ctx, loginId);
		reconnectMgr.onNormalLoginOk();
		notificationMgr.onLoginSuccess();
		userMgr.onNormalLoginOk();
		otherMgr.onNormalLoginOk();
		deviceManager.onNormalLoginOk();
		gatewayManager.onNormalLoginOk();
	}

	/**
	 * Same setup as onNormalLoginOk for LOCAL_LOGIN_SUCCESS, but calling the managers' local-login
	 * callbacks.
	 */
	private void onLocalLoginOk() {
		Context ctx = getApplicationContext();
		final long loginId = loginMgr.getLoginId();
		configSp = ConfigurationSp.instance(ctx, loginId);
		dbInterface.initDbHelp(ctx, loginId);
		reconnectMgr.onLocalLoginOk();
		notificationMgr.onLoginSuccess();
		userMgr.onLocalLoginOk();
		otherMgr.onLocalLoginOk();
		deviceManager.onLocalLoginOk();
		gatewayManager.onLocalLoginOk();
	}

	/**
	 * For LOCAL_LOGIN_MSG_SERVICE it reopens config and database for the login id, then notifies
	 * the managers; notificationMgr gets no call here.
	 */
	private void onLocalNetOk() {
		Context ctx = getApplicationContext();
		final long loginId = loginMgr.getLoginId();
		configSp = ConfigurationSp.instance(ctx, loginId);
		dbInterface.initDbHelp(ctx, loginId);
		reconnectMgr.onLocalNetOk();
		userMgr.onLocalNetOk();
		otherMgr.onLocalNetOk();
		deviceManager.onLocalNetOk();
		gatewayManager.onLocalNetOk();
	}

	/**
	 * Shared by the LOGIN_OUT event and onDestroy. Removing all sticky events keeps a later
	 * subscriber from receiving state posted during this session.
	 */
	private void handleLoginout() {
		MyLog.d(TAG, "handleLoginout");
		socketMgr.reset();
		loginMgr.reset();
		notificationMgr.reset();
		reconnectMgr.reset();
		userMgr.reset();
		otherMgr.reset();
		deviceManager.reset();
		gatewayManager.reset();
		configSp = null;
		EventBus.getDefault().removeAllStickyEvents();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		MyLog.d(TAG, "onTaskRemoved");
		stopSelf();
	}

	public SHLoginManager getLoginManager() {
		return loginMgr;
	}

	public SHReconnectManager getReconnectManager() {
		return reconnectMgr;
	}

	public SHNotificationManager getNotificationManager() {
		return notificationMgr;
	}

	public DBInterface getDbInterface() {
		return dbInterface;
	}

	public ConfigurationSp getConfigSp() {
		return configSp;
	}

	public LoginSp getLoginSp() {
		return loginSp;
	}

	public SHUserManager getUserManager() {
		return userMgr;
	}

	public SHOtherManager getOtherManager() {
		return otherMgr;
	}

	public SHDeviceManager getDeviceManager() {
		return deviceManager;
	}

	public SHGatewayManager getGatewayManager() {
		return gatewayManager;
	}

	/**
	 * Local binder returned by onBind; getService hands bound clients in the same process the
	 * running service object so they can call its getters directly.
	 */
	public class SHServiceBinder extends Binder {
		public SHService getService() {
			return SHService.this;
		}
	}
}
