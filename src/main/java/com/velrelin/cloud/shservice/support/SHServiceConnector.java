/*
 * Binds to SHService with BIND_AUTO_CREATE. Once the binder arrives, it keeps the SHService the
 * binder returns and calls onSHServiceConnected for the subclass. getIMService returns null before
 * connection, after disconnect and after an unexpected service loss.
 */
package com.velrelin.cloud.shservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.service.SHService;

/**
 * 绑定 SHService, 连上后回调 onSHServiceConnected
 */
public abstract class SHServiceConnector {

    private static final String TAG = SHServiceConnector.class.getSimpleName();

    private SHService imService;

    private ServiceConnection imServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLog.d(TAG, "onServiceConnected");
            // The cast holds only when the bound service hands back its own SHServiceBinder.
            imService = ((SHService.SHServiceBinder) service).getService();
            onSHServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyLog.d(TAG, "onServiceDisconnected");
            imService = null;
            SHServiceConnector.this.onServiceDisconnected();
        }
    };

    public abstract void onSHServiceConnected();

    public abstract void onServiceDisconnected();

    public SHService getIMService() {
        return imService;
    }

    public boolean connect(Context ctx) {
        Intent intent = new Intent(ctx, SHService.class);
        return ctx.bindService(intent, imServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context ctx) {
        MyLog.d(TAG, "disconnect");
        // unbindService does not trigger onServiceDisconnected, so the service is dropped here.
        // Calling this without a successful connect makes Android throw IllegalArgumentException.
        ctx.unbindService(imServiceConnection);
        imService = null;
    }
}
