/*
 * Android service whose lifetime brackets the shared NanoStreamer: creating it starts the loopback
 * server, destroying it closes the server's connections, and it offers no binding.
 */
package com.velrelin.cloud.httpd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StreamService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        NanoStreamer.INSTANCE().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NanoStreamer.INSTANCE().stopStream();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
