/*
 * Schedules a relogin 5 seconds after the msg server connection drops, but only if the user has
 * logged in before and was not kicked out. The delayed runnable checks login and socket state
 * again, then marks a reconnect as in progress and calls SHLoginManager.relogin. While that mark
 * is set, SocketEvent results from EventBus decide the next step: a successful connect requests
 * the msg server login, and a failed address query or connect schedules another attempt after the
 * same delay.
 */
package com.velrelin.cloud.shservice.manager;

import android.os.Handler;
import android.os.Looper;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.SocketEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 登录过之后连接断开, 隔一段时间重新登录
 */
public class SHReconnectManager extends SHManager {

    private static final String TAG = SHReconnectManager.class.getSimpleName();

    private static final int RECONNECT_DELAY = 5 * 1000;

    private static SHReconnectManager inst = new SHReconnectManager();

    public static SHReconnectManager instance() {
        return inst;
    }

    /**
     * Bound to the main looper, so the relogin runnable runs on the main thread whichever thread
     * scheduled it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 重连已发出, 等待连上 msg server
    private boolean reconnecting = false;

    /**
     * Checked again at run time, so if the socket reconnected during the delay nothing happens.
     */
    private final Runnable reconnectRunnable = () -> {
        if (SHLoginManager.instance().isEverLogined() && !SHSocketManager.instance().isSocketConnect()) {
            MyLog.d(TAG, "reconnect#relogin");
            reconnecting = true;
            SHLoginManager.instance().relogin();
        }
    };

    public SHReconnectManager() {
        MyLog.d(TAG, "reconnect#creating SHReconnectManager");
    }

    @Override
    public void doOnStart() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void reset() {
        MyLog.d(TAG, "reconnect#reset");
        reconnecting = false;
        handler.removeCallbacks(reconnectRunnable);
    }

    public void onNormalLoginOk() {
        MyLog.d(TAG, "reconnect#onNormalLoginOk");
    }

    public void onLocalLoginOk() {
        MyLog.d(TAG, "reconnect#onLocalLoginOk");
    }

    public void onLocalNetOk() {
        MyLog.d(TAG, "reconnect#onLocalNetOk");
    }

    /**
     * SHSocketManager: 连接断开 (主线程)
     */
    public void onMsgServerDisconn() {
        if (SHLoginManager.instance().isEverLogined() && !SHLoginManager.instance().isKickout()) {
            MyLog.d(TAG, "reconnect#schedule relogin");
            // Dropping any pending post first leaves exactly one relogin queued, even after
            // repeated disconnects.
            handler.removeCallbacks(reconnectRunnable);
            handler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
        }
    }

    @Subscribe
    public void onEvent(SocketEvent event) {
        if (!reconnecting) {
            return;
        }
        switch (event) {
            case CONNECT_MSG_SERVER_SUCCESS:
                reconnecting = false;
                SHLoginManager.instance().reqLoginMsgServer();
                break;
            case REQ_MSG_SERVER_ADDRS_FAILED:
            case CONNECT_MSG_SERVER_FAILED:
                reconnecting = false;
                handler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
                break;
            default:
                break;
        }
    }
}
