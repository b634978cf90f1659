package com.velrelin.cloud.hosts;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (not app code): starts the stand-ins once per JVM (Samba, the device, the msg server,
 * the web hosts) and puts Robolectric's phone on a Wi-Fi network in 127.0.0.x, where a broadcast to 127.0.0.255
 * reaches the device stand-in. Used by the start command (StartApp) and the tests.
 */
public final class Hosts {

    /** The phone's Wi-Fi address; the device stand-in answers from 127.0.0.1. */
    public static final String PHONE_IP = "127.0.0.2";

    public static final DeviceStandIn DEVICE = new DeviceStandIn();
    public static final MsgServerStandIn MSG = new MsgServerStandIn();
    public static final WebStandIn WEB = new WebStandIn();

    private static boolean started;

    private Hosts() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        DeviceStandIn.startSamba();
        DEVICE.start(DeviceStandIn.SHARE_DIR);
        MSG.start();
        WEB.start();
        started = true;
    }

    /** Wi-Fi on and connected, with the address PHONE_IP. */
    public static void wifi(Application app) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        shadowOf(info).setSSID("\"" + DEVICE.ssid + "\"");
        shadowOf(info).setBSSID(DEVICE.mac.toLowerCase());
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
    }
}
